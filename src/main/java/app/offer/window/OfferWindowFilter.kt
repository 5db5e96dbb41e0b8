/*
 * Decides whether offers are available at a moment by turning the timestamp into a minute of the
 * day in a time zone, Africa/Nairobi unless one is given, and testing each offer's start and end
 * minutes with OfferWindowValidator. isActiveAt treats offers without a window as always available
 * and drives mapActiveOffers, while resolve picks only among price-matched offers that have
 * windows.
 */
package app.offer.window

import com.quabevel.bingwanext.data.local.entity.OfferEntity
import java.util.Calendar
import java.util.TimeZone

object OfferWindowFilter {

    private val nairobiZone: TimeZone = TimeZone.getTimeZone("Africa/Nairobi")

    sealed class OfferWindowResult {
        data class AmbiguousActiveWindows(val offers: List<OfferEntity>) : OfferWindowResult()

        data class Matched(val offer: OfferEntity) : OfferWindowResult()

        object NoMatch : OfferWindowResult()

        object NoWindows : OfferWindowResult()
    }

    /**
     * Seconds are dropped, so the result runs from 0 to 1439; 14:35:59 local time gives 14 * 60 +
     * 35 = 875.
     */
    fun minutesOfDay(timeMillis: Long, zone: TimeZone): Int {
        val calendar = Calendar.getInstance(zone).apply { this.timeInMillis = timeMillis }
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
    }

    fun isActiveAt(offer: OfferEntity, timeMillis: Long, zone: TimeZone = nairobiZone): Boolean {
        val start = offer.windowStartMinutes
        val end = offer.windowEndMinutes
        // An offer without a window counts as active at every time; past this check, the !! below
        // relies on hasWindow having found both bounds non-null.
        if (!OfferWindowValidator.hasWindow(start, end)) return true
        val minuteOfDay = minutesOfDay(timeMillis, zone)
        return OfferWindowValidator.isInWindow(start!!, end!!, minuteOfDay)
    }

    /** Pairs each offer active at [timeMillis] with its 1-based position in [offers]. */
    fun mapActiveOffers(
        offers: List<OfferEntity>,
        timeMillis: Long,
        zone: TimeZone = nairobiZone,
    ): List<Pair<Int, OfferEntity>> =
        offers.mapIndexedNotNull { index, offer ->
            if (isActiveAt(offer, timeMillis, zone)) (index + 1) to offer else null
        }

    fun resolve(
        activeOffers: List<OfferEntity>,
        priceCents: Long,
        timeMillis: Long,
        zone: TimeZone = nairobiZone,
    ): OfferWindowResult {
        // Unlike isActiveAt, offers without a window are dropped here rather than treated as
        // always active.
        val candidates = activeOffers
            .filter { it.isActive && it.priceCents == priceCents }
            .filter { OfferWindowValidator.hasWindow(it.windowStartMinutes, it.windowEndMinutes) }

        // Also returned when no offer has the active flag and the exact price, not only when the
        // matching offers lack windows.
        if (candidates.isEmpty()) return OfferWindowResult.NoWindows

        val minuteOfDay = minutesOfDay(timeMillis, zone)
        val matches = candidates.filter { offer ->
            OfferWindowValidator.isInWindow(offer.windowStartMinutes!!, offer.windowEndMinutes!!, minuteOfDay)
        }

        // Two candidates whose windows both hold minute 875 give AmbiguousActiveWindows with both,
        // in input order.
        return when (matches.size) {
            1 -> OfferWindowResult.Matched(matches.first())
            0 -> OfferWindowResult.NoMatch
            else -> OfferWindowResult.AmbiguousActiveWindows(matches)
        }
    }
}

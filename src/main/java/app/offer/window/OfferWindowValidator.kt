/*
 * Checks offer time windows, given as minutes after midnight, and finds clashes between offers at
 * one price. checkConflicts first validates the candidate's window, then compares it with each
 * other offer sharing its price and returns the first clash it meets. Two timed offers clash only
 * when rangesOverlap finds shared minutes, and a timed offer beside an always-on one clashes every
 * time. Windows are half-open, and a start later than the end wraps past midnight.
 */
package app.offer.window

/** Validates offer time windows (minutes after midnight) and detects clashes between offers at the same price. */
object OfferWindowValidator {
    private const val DAY_MINUTES = 24 * 60

    data class Spec(
        val id: Long,
        val name: String,
        val priceCents: Long,
        val windowStartMinutes: Int?,
        val windowEndMinutes: Int?,
    )

    sealed class ValidationResult {
        object ValidResult : ValidationResult()
        data class Conflict(val conflictingOfferName: String, val message: String) : ValidationResult()
        data class Invalid(val message: String) : ValidationResult()
    }

    fun isInWindow(startMin: Int, endMin: Int, minute: Int): Boolean {
        // Kotlin's % keeps the dividend's sign, so the double modulo maps any minute into 0..1439:
        // -30 becomes 1410 and 1500 becomes 60.
        val m = ((minute % DAY_MINUTES) + DAY_MINUTES) % DAY_MINUTES
        return if (startMin < endMin) {
            m >= startMin && m < endMin
        } else {
            // A wrapping window such as 1320–360 (10 PM–6 AM) contains 1400 and 100 but not 720.
            m >= startMin || m < endMin
        }
    }

    fun isWindowValid(start: Int?, end: Int?): Boolean {
        // Both bounds null means always-on; exactly one null fails the checks below.
        if (start == null && end == null) return true
        val range = 0 until DAY_MINUTES
        val okStart = start != null && start in range
        val okEnd = end != null && end in range
        if (!okStart || !okEnd) return false
        // Equal bounds are rejected, since isInWindow would treat them as covering every minute.
        if (start == end) return false
        return true
    }

    fun hasWindow(start: Int?, end: Int?): Boolean = start != null && end != null

    fun checkConflicts(candidate: Spec, samePriceOffers: List<Spec>): ValidationResult {
        if (!isWindowValid(candidate.windowStartMinutes, candidate.windowEndMinutes)) {
            return ValidationResult.Invalid(
                "Set both a start and end time (or leave both blank for always-on), " +
                    "with different values.",
            )
        }

        // Integer division drops the cents, so 12345 shows as KES 123; the result only feeds
        // messages.
        val priceKes = candidate.priceCents / 100
        // Skipping the candidate's own id keeps an edited offer from clashing with its stored
        // copy.
        val others = samePriceOffers.filter { it.id != candidate.id && it.priceCents == candidate.priceCents }
        val candHasWin = hasWindow(candidate.windowStartMinutes, candidate.windowEndMinutes)

        for (other in others) {
            val otherHasWin = hasWindow(other.windowStartMinutes, other.windowEndMinutes)
            // Two always-on offers at the same price are not reported here.
            if (!candHasWin && !otherHasWin) continue
            if (candHasWin && otherHasWin) {
                // hasWindow has already confirmed that all four bounds are non-null.
                val a1 = candidate.windowStartMinutes!!
                val b1 = candidate.windowEndMinutes!!
                val a2 = other.windowStartMinutes!!
                val b2 = other.windowEndMinutes!!
                if (rangesOverlap(a1, b1, a2, b2)) {
                    return ValidationResult.Conflict(
                        conflictingOfferName = other.name,
                        message = "Window ${formatTime(a1)}–${formatTime(b1)} overlaps '${other.name}' (${formatTime(a2)}–${formatTime(b2)}) at KES $priceKes. Offers at the same price cannot have overlapping windows.",
                    )
                }
                continue
            }
            // A timed candidate beside an always-on offer.
            if (candHasWin) {
                return ValidationResult.Conflict(
                    conflictingOfferName = other.name,
                    message = "KES $priceKes already has an always-on offer '${other.name}'. A timed offer at the same price would be ambiguous — give '${other.name}' a window too, or use a different price.",
                )
            }
            // An always-on candidate beside a timed offer.
            return ValidationResult.Conflict(
                conflictingOfferName = other.name,
                message = "KES $priceKes already has a timed offer '${other.name}' (${formatTime(other.windowStartMinutes!!)}–${formatTime(other.windowEndMinutes!!)}). An always-on offer at the same price would be ambiguous — give this offer a window too, or use a different price.",
            )
        }
        return ValidationResult.ValidResult
    }

    fun formatTime(minutes: Int): String {
        val m = ((minutes % DAY_MINUTES) + DAY_MINUTES) % DAY_MINUTES
        val h = m / 60
        val mm = m % 60
        val ampm = if (h < 12) "AM" else "PM"
        val displayHour = when {
            // Hour 0 shows as 12 AM and hour 12 as 12 PM, so 750 formats as "12:30 PM".
            h == 0 -> 12
            h > 12 -> h - 12
            else -> h
        }
        return String.format("%d:%02d %s", displayHour, mm, ampm)
    }

    fun rangesOverlap(a1: Int, b1: Int, a2: Int, b2: Int): Boolean {
        val seg1 = minuteRanges(a1, b1)
        val seg2 = minuteRanges(a2, b2)
        for (r1 in seg1) {
            for (r2 in seg2) {
                // Half-open test: 60–120 and 120–180 share no minute, because 120 < 120 is false.
                if (r1.first < r2.second && r2.first < r1.second) return true
            }
        }
        return false
    }

    /** Splits a window that wraps past midnight into two same-day segments. */
    private fun minuteRanges(a: Int, b: Int): List<Pair<Int, Int>> =
        if (a < b) {
            listOf(a to b)
        } else {
            // 1320 to 360 splits into [1320, 1440) and [0, 360).
            listOf(a to DAY_MINUTES, 0 to b)
        }
}

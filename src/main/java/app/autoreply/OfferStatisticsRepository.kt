/*
 * Builds per-offer transaction statistics from parsed messages within a time range and rolls them
 * up into one overall summary. Both public methods run on the IO dispatcher and share
 * statisticsInRange, which joins the messages to offers by id and sorts the results by transaction
 * count. fetchStatistics numbers the entries in that order. summarize adds up the same figures and
 * picks the leading offers.
 */
package app.autoreply

import android.content.Context
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.OfferStatistics
import com.quabevel.bingwanext.data.local.entity.OverallOfferStatistics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OfferStatisticsRepository(context: Context) {

    private val database = DatabaseProvider.get(context)
    private val offerDao = database.offerDao()
    private val parsedMessageDao = database.parsedMessageDao()

    /**
     * Fetches per-offer statistics for the selected date range.
     * The 'rank' property follows the order of statisticsInRange (most transactions first).
     */
    suspend fun fetchStatistics(startDate: Long, endDate: Long): List<OfferStatistics> = withContext(Dispatchers.IO) {
        // Ranks follow the sorted order: counts 10, 5 and 2 get ranks 1, 2 and 3. The sort is
        // stable, so offers with equal counts keep the order they came in.
        val statsList = statisticsInRange(startDate, endDate)
        // Add rank to the results
        statsList.mapIndexed { index, stats ->
            stats.copy(rank = index + 1)
        }
    }

    /**
     * Summarizes the overall performance of all offers within the selected date range.
     */
    suspend fun summarize(startDate: Long,  endDate: Long): OverallOfferStatistics = withContext(Dispatchers.IO) {
        // The offer counts include offers with no messages in the range, while the totals below
        // come only from offers that have messages.
        val allOffers = offerDao.getAll()
        val allStats = statisticsInRange(startDate, endDate)

        // Calculate high-level stats from the range statistics
        val totalTx = allStats.sumOf { it.totalTransactions }
        val successfulTx = allStats.sumOf { it.successfulTransactions }
        val failedTx = allStats.sumOf { it.failedTransactions }
        val totalRevenue = allStats.sumOf { it.totalRevenueCents }
        val totalCommission = allStats.sumOf { it.totalCommissionCents }
        // Multiplying by a float avoids integer division: 45 successful out of 60 gives 75.0.
        val avgSuccessRate = if (totalTx > 0) successfulTx * 100.0f / totalTx else 0f
        
        // Find top performers
        val topVolume = allStats.maxByOrNull { it.totalTransactions }?.offerName
        val topSuccess = allStats
            .filter { it.totalTransactions >= 3 }
            .maxByOrNull { it.successRate }?.offerName
        val topRevenue = allStats.maxByOrNull { it.totalRevenueCents }?.offerName

        OverallOfferStatistics(
            totalOffers = allOffers.size,
            activeOffers = allOffers.count { it.isActive },
            totalTransactions = totalTx,
            totalSuccessful = successfulTx,
            totalFailed = failedTx,
            averageSuccessRate = avgSuccessRate,
            totalRevenueCents = totalRevenue,
            totalCommissionCents = totalCommission,
            topPerformingOfferByVolume = topVolume,
            topPerformingOfferBySuccessRate = topSuccess,
            topPerformingOfferByRevenue = topRevenue
        )
    }

    /** Groups the range's parsed messages by offer; messages without an offer are left out. */
    private suspend fun statisticsInRange(startDate: Long, endDate: Long): List<OfferStatistics> {
        // Offers that are no longer in the table are missing from this map, so the fields below
        // fall back to other values.
        val offers = offerDao.getAll().associateBy { it.id }
        return parsedMessageDao.getAllTransactionsBetween(startDate, endDate)
            .filter { it.offerId != null }
            .groupBy { it.offerId!! }
            .map { (offerId, rows) ->
                val offer = offers[offerId]
                // Rows whose status is neither SUCCESS nor FAILED count toward the total only, so
                // successful plus failed can be less than the total.
                val successful = rows.filter { it.status == "SUCCESS" }
                // Only rows with both timestamps yield a duration: dialed at 1000 and completed at
                // 4500 gives 3500.
                val timed = rows.mapNotNull { r -> r.ussdCompletedAt?.let { c -> r.ussdDialedAt?.let { c - it } } }
                OfferStatistics(
                    offerId = offerId,
                    offerName = offer?.name ?: rows.first().offerName ?: "Offer $offerId",
                    category = offer?.category?.name ?: "",
                    priceCents = offer?.priceCents ?: 0L,
                    totalTransactions = rows.size,
                    successfulTransactions = successful.size,
                    failedTransactions = rows.count { it.status == "FAILED" },
                    totalRevenueCents = successful.sumOf { it.amountCents ?: 0L },
                    totalCommissionCents = successful.sumOf { it.commissionCents },
                    averageProcessingTimeMillis = if (timed.isEmpty()) 0L else timed.sum() / timed.size,
                    lastUsedAt = rows.maxOf { it.receivedAt }
                )
            }
            .sortedByDescending { it.totalTransactions }
    }
}

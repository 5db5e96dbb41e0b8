/*
 * Gives Room access to the offers table and reads per-offer order statistics aggregated from
 * parsed_messages. Statistics come for all offers, for one offer or for messages received in a
 * time range, and also as a Flow that emits again when parsed_messages changes. replaceAllAtomic
 * clears the table and then upserts the new list inside one transaction, so a failure part way
 * rolls back the clear as well.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface OfferDao {

    @Query("DELETE FROM offers")
    suspend fun clearAll()

    /**
     * Runs the same statement as clearAll.
     */
    @Query("DELETE FROM offers")
    suspend fun deleteAll()

    @Query("DELETE FROM offers WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Room stores Boolean columns as integers, so 1 selects the active offers.
     */
    @Query("SELECT * FROM offers WHERE isActive = 1")
    suspend fun getActive(): List<OfferEntity>

    /**
     * The price must match exactly, and several active offers at the same price all come back.
     */
    @Query("SELECT * FROM offers WHERE isActive = 1 AND priceCents = :priceCents")
    suspend fun getActiveByPriceCents(priceCents: Long): List<OfferEntity>

    @Query("SELECT * FROM offers")
    suspend fun getAll(): List<OfferEntity>

    /**
     * Only SUCCESS and FAILED messages are counted; other statuses add to neither count. A null
     * amountCents counts as 0: two successful messages at 500 and one with no amount give
     * successCount 3 and revenueCents 1000.
     */
    @Query("SELECT offerId, SUM(CASE WHEN status = 'SUCCESS' THEN 1 ELSE 0 END) AS successCount, SUM(CASE WHEN status = 'FAILED' THEN 1 ELSE 0 END) AS failedCount, SUM(CASE WHEN status = 'SUCCESS' THEN COALESCE(amountCents, 0) ELSE 0 END) AS revenueCents FROM parsed_messages GROUP BY offerId")
    suspend fun getAllOfferStatistics(): List<OfferSyncStats>

    @Query("SELECT * FROM offers")
    suspend fun getAllOffersSync(): List<OfferEntity>

    /**
     * Returns null when no offer has this id.
     */
    @Query("SELECT * FROM offers WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): OfferEntity?

    @Query("SELECT * FROM offers WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<Long>): List<OfferEntity>

    @Query("SELECT * FROM offers WHERE isChatVisible = 1")
    suspend fun getChatVisible(): List<OfferEntity>

    /**
     * Returns null when the table is empty.
     */
    @Query("SELECT MAX(updatedAt) FROM offers")
    suspend fun getMaxUpdatedAt(): Long?

    @Query("SELECT offerId, SUM(CASE WHEN status = 'SUCCESS' THEN 1 ELSE 0 END) AS successCount, SUM(CASE WHEN status = 'FAILED' THEN 1 ELSE 0 END) AS failedCount, SUM(CASE WHEN status = 'SUCCESS' THEN COALESCE(amountCents, 0) ELSE 0 END) AS revenueCents FROM parsed_messages WHERE offerId = :offerId GROUP BY offerId")
    suspend fun getOfferStatistics(offerId: Long): OfferSyncStats?

    @Query("SELECT offerId, SUM(CASE WHEN status = 'SUCCESS' THEN 1 ELSE 0 END) AS successCount, SUM(CASE WHEN status = 'FAILED' THEN 1 ELSE 0 END) AS failedCount, SUM(CASE WHEN status = 'SUCCESS' THEN COALESCE(amountCents, 0) ELSE 0 END) AS revenueCents FROM parsed_messages WHERE receivedAt BETWEEN :startTime AND :endTime GROUP BY offerId")
    suspend fun getOfferStatisticsInRange(startTime: Long, endTime: Long): List<OfferSyncStats>

    /**
     * An id with no row updates nothing and raises no error, and the same holds for
     * incrementSuccessCount.
     */
    @Query("UPDATE offers SET failureCount = failureCount + 1 WHERE id = :id")
    suspend fun incrementFailureCount(id: Long)

    @Query("UPDATE offers SET successCount = successCount + 1 WHERE id = :id")
    suspend fun incrementSuccessCount(id: Long)

    @Query("SELECT * FROM offers")
    fun observeAll(): Flow<List<OfferEntity>>

    /**
     * Room emits a new list each time parsed_messages changes, and an offer with no messages has
     * no entry in it.
     */
    @Query("SELECT offerId, SUM(CASE WHEN status = 'SUCCESS' THEN 1 ELSE 0 END) AS successCount, SUM(CASE WHEN status = 'FAILED' THEN 1 ELSE 0 END) AS failedCount, SUM(CASE WHEN status = 'SUCCESS' THEN COALESCE(amountCents, 0) ELSE 0 END) AS revenueCents FROM parsed_messages GROUP BY offerId")
    fun observeAllOfferStatistics(): Flow<List<OfferSyncStats>>

    /** Replaces all stored offers with [offers] in one transaction. */
    @Transaction
    suspend fun replaceAllAtomic(offers: List<OfferEntity>) {
        // The table is cleared first, so offers missing from the new list are removed rather than
        // kept.
        clearAll()
        // An empty list leaves the table empty, and the transaction still commits the clear.
        if (offers.isEmpty()) return
        // REPLACE resolves any key clash among the incoming offers, with the later row winning.
        upsertAll(offers)
    }

    @Query("UPDATE offers SET isChatVisible = :isVisible WHERE id = :offerId")
    suspend fun setChatVisibility(offerId: Long, isVisible: Boolean)

    /**
     * An empty ids list matches no rows.
     */
    @Query("UPDATE offers SET isOnlineVisible = :isVisible WHERE id IN (:ids)")
    suspend fun setOnlineVisibility(ids: List<Long>, isVisible: Boolean)

    @Query("UPDATE offers SET ussdTemplate = :template WHERE id = :id")
    suspend fun updateUssdTemplate(id: Long, template: String)

    /**
     * Returns the row id of the inserted row, and on a conflict the old row is deleted and
     * replaced by this one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(offer: OfferEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(offers: List<OfferEntity>)
}

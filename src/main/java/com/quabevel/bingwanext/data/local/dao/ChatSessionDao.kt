/*
 * Tracks chat sessions per customer msisdn as they move through string states, storing the chosen
 * offer and recipient as the conversation advances. getActiveSession and expireStaleSessions both
 * treat COMPLETED and EXPIRED as final. A session whose expiresAt equals the current time is not
 * active, yet it is not expired until a later call. Each targeted update stamps updatedAt, which
 * defaults to the current time.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.quabevel.bingwanext.data.local.entity.ChatSessionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatSessionDao {

    /** Most recently created sessions, newest first. */
    @Query("SELECT * FROM chat_sessions ORDER BY createdAt DESC LIMIT 100")
    fun observeRecentSessions(): Flow<List<ChatSessionEntity>>

    /** Full session list, up to [limit] rows, newest first. */
    @Query("SELECT * FROM chat_sessions ORDER BY createdAt DESC LIMIT :limit")
    suspend fun getAll(limit: Int = 5000): List<ChatSessionEntity>

    /**
     * A session counts as active while it is neither COMPLETED nor EXPIRED and expiresAt is still
     * in the future.
     */
    @Query("SELECT * FROM chat_sessions WHERE customerMsisdn = :msisdn AND state NOT IN ('COMPLETED', 'EXPIRED') AND expiresAt > :currentTime ORDER BY createdAt DESC LIMIT 1")
    suspend fun getActiveSession(msisdn: String, currentTime: Long = System.currentTimeMillis()): ChatSessionEntity?

    /**
     * Most-recent session for a customer, whatever its [state].
     */
    @Query("SELECT * FROM chat_sessions WHERE customerMsisdn = :msisdn ORDER BY createdAt DESC LIMIT 1")
    suspend fun getAnySession(msisdn: String): ChatSessionEntity?

    @Query("SELECT * FROM chat_sessions WHERE id = :sessionId")
    suspend fun getById(sessionId: Long): ChatSessionEntity?

    @Insert
    suspend fun insert(session: ChatSessionEntity): Long

    /**
     * Writes every column by primary key, so updatedAt changes only if the caller set it on the
     * entity.
     */
    @Update
    suspend fun update(session: ChatSessionEntity)

    /**
     * Changes only state and updatedAt; the offer and recipient fields are kept.
     */
    @Query("UPDATE chat_sessions SET state = :state, updatedAt = :updatedAt WHERE id = :sessionId")
    suspend fun updateState(sessionId: Long, state: String, updatedAt: Long = System.currentTimeMillis())

    /**
     * Writes the chosen offer's id, name and price in cents together with the new state in one
     * statement, so a reader never sees the new state without its offer.
     */
    @Query("UPDATE chat_sessions SET state = :state, selectedOfferId = :offerId, selectedOfferName = :offerName, selectedOfferPriceCents = :priceCents, updatedAt = :updatedAt WHERE id = :sessionId")
    suspend fun updateWithOffer(
        sessionId: Long,
        state: String,
        offerId: Long,
        offerName: String,
        priceCents: Long,
        updatedAt: Long = System.currentTimeMillis()
    )

    /**
     * Sets the recipient and the state together. The previously chosen offer fields stay as they
     * were.
     */
    @Query("UPDATE chat_sessions SET state = :state, recipientMsisdn = :recipientMsisdn, updatedAt = :updatedAt WHERE id = :sessionId")
    suspend fun updateWithRecipient(sessionId: Long, state: String, recipientMsisdn: String, updatedAt: Long = System.currentTimeMillis())

    /**
     * Marks overdue sessions EXPIRED, so getActiveSession never returns them again. Returns the
     * number expired.
     */
    @Query("UPDATE chat_sessions SET state = 'EXPIRED', updatedAt = :currentTime WHERE state NOT IN ('COMPLETED', 'EXPIRED') AND expiresAt < :currentTime")
    suspend fun expireStaleSessions(currentTime: Long = System.currentTimeMillis()): Int

    /**
     * Removes sessions in any state created before the cutoff. A session created exactly at
     * cutoffTime stays.
     */
    @Query("DELETE FROM chat_sessions WHERE createdAt < :cutoffTime")
    suspend fun deleteOldSessions(cutoffTime: Long)

    @Query("DELETE FROM chat_sessions")
    suspend fun deleteAll()

    /**
     * Counts sessions in every state.
     */
    @Query("SELECT COUNT(*) FROM chat_sessions")
    suspend fun count(): Int
}

package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quabevel.bingwanext.data.local.entity.CustomerEntity

@Dao
interface CustomerDao {

    /**
     * Exact match only, so the number must use the stored form.
     */
    @Query("SELECT * FROM customer WHERE phoneNumber = :phone LIMIT 1")
    suspend fun getByPhone(phone: String): CustomerEntity?

    @Query("""
        SELECT * FROM customer
        WHERE phoneNumber LIKE :pattern
        LIMIT 1
    """)
    /**
     * The caller supplies the wildcards. With no ORDER BY, an unspecified row is returned when
     * several match.
     */
    suspend fun findByLocalPattern(pattern: String): CustomerEntity?

    @Query("""
        SELECT * FROM customer
        WHERE phoneNumber LIKE :pattern
          AND customerName = :name
        LIMIT 1
    """)
    /**
     * The name must match exactly; the phone is matched by pattern.
     */
    suspend fun findByLocalPatternAndName(pattern: String, name: String): CustomerEntity?

    @Query("""
        SELECT * FROM customer
        WHERE phoneNumber LIKE :pattern
        LIMIT 1
    """)
    /**
     * Same query as findByLocalPattern; the caller supplies the wildcards.
     */
    suspend fun findByPattern(pattern: String): CustomerEntity?

    @Query("""
        SELECT * FROM customer
        WHERE phoneNumber LIKE :pattern
          AND customerName = :name
        LIMIT 1
    """)
    /**
     * Same query as findByLocalPatternAndName.
     */
    suspend fun findByPatternAndName(pattern: String, name: String): CustomerEntity?

    @Query("""
        SELECT * FROM customer
        WHERE customerName LIKE '%' || :name || '%'
        LIMIT 1
    """)
    /**
     * Substring match; a % or _ inside name also acts as a wildcard. Returns an unspecified row
     * when several match.
     */
    suspend fun findByName(name: String): CustomerEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(customer: CustomerEntity)

    /**
     * Replaces any row whose key conflicts, overwriting every counter.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(customers: List<CustomerEntity>)

    /**
     * Updates nothing when no row has this phone, so the customer must be inserted first. A null
     * name keeps the stored name.
     */
    @Query("UPDATE customer SET totalTransactions = totalTransactions + 1, totalAmountCents = totalAmountCents + :amountCents, lastSeen = :timestamp, customerName = COALESCE(:name, customerName) WHERE phoneNumber = :phone")
    suspend fun incrementStats(phone: String, amountCents: Long, timestamp: Long, name: String?)

    /**
     * Bumps different counters from incrementStats; both can run for the same phone.
     */
    @Query("UPDATE customer SET totalSpentCents = totalSpentCents + :amountCents, transactionCount = transactionCount + 1, lastSeen = :timestamp, customerName = COALESCE(:name, customerName) WHERE phoneNumber = :phone")
    suspend fun incrementSpent(phone: String, amountCents: Long, timestamp: Long, name: String?)

    @Query("UPDATE customer SET lastSeen = :timestamp, customerName = COALESCE(:name, customerName) WHERE phoneNumber = :phone")
    suspend fun touchLastSeen(phone: String, timestamp: Long, name: String?)

    @Query("""
        UPDATE customer
        SET totalTransactions = totalTransactions + 1,
            firstSeen         = COALESCE(firstSeen, :timestamp),
            lastSeen          = :timestamp,
            customerName      = COALESCE(:name, customerName)
        WHERE phoneNumber = :phone
    """)
    /**
     * firstSeen is set only while it is null, so later sightings never move it.
     */
    suspend fun incrementSighting(phone: String, timestamp: Long, name: String?)

    // Keyset-paginated search: phone queries match the number exactly, name queries use LIKE.
    @Query(
        """
        SELECT * FROM customer
        WHERE
            CASE WHEN CAST(:isPhone AS INTEGER) = 1
                 THEN phoneNumber = :searchQuery
                 ELSE customerName LIKE :searchQuery
            END
            AND (
                :afterLastSeen IS NULL
                OR (
                    lastSeen < :afterLastSeen
                    OR (
                        lastSeen = :afterLastSeen
                        AND CASE WHEN CAST(:isPhone AS INTEGER) = 1
                                 THEN phoneNumber <= :afterPhone
                                 ELSE phoneNumber < :afterPhone
                        END
                    )
                )
            )
        ORDER BY
            CASE WHEN CAST(:isPhone AS INTEGER) = 1
                 THEN CASE WHEN phoneNumber LIKE :intlPrefix THEN 0 WHEN phoneNumber LIKE :localPrefix THEN 1 ELSE 2 END
                 ELSE CASE WHEN customerName = :searchQuery THEN 0 WHEN customerName LIKE :searchQuery || '%' THEN 1 ELSE 2 END
            END ASC,
            lastSeen DESC,
            phoneNumber DESC
        LIMIT :limit
        """
    )
    /**
     * Results rank intlPrefix matches before localPrefix matches for phone searches, and exact
     * names before prefix matches for name searches, then newest lastSeen first. The cursor admits
     * rows with older lastSeen, or equal lastSeen and a phone at or below afterPhone.
     */
    suspend fun searchKeyset(
        searchQuery: String,
        isPhone: Int,
        intlPrefix: String?,
        localPrefix: String?,
        afterLastSeen: Long,
        afterPhone: String?,
        limit: Int,
    ): List<CustomerEntity>

    /**
     * phoneNumber breaks ties on equal lastSeen, so the order is stable.
     */
    @Query("SELECT * FROM customer ORDER BY lastSeen DESC, phoneNumber DESC LIMIT :limit")
    suspend fun getAll(limit: Int = 10000): List<CustomerEntity>

    /**
     * Strictly after since, so rows stamped exactly at since are excluded.
     */
    @Query("SELECT * FROM customer WHERE updatedAt > :since ORDER BY updatedAt ASC")
    suspend fun getUpdatedSince(since: Long): List<CustomerEntity>

    /**
     * Descending order with a limit returns the newest changes, not the oldest.
     */
    @Query("SELECT * FROM customer WHERE updatedAt > :since ORDER BY updatedAt DESC LIMIT :limit")
    suspend fun getUpdatedSincePaged(since: Long, limit: Int): List<CustomerEntity>

    // Keyset page ordered by (updatedAt ASC, phoneNumber DESC); the cursor row itself is excluded.
    @Query(
        """
        SELECT * FROM customer
        WHERE (
            updatedAt > :sinceTs
            OR (updatedAt = :sinceTs AND phoneNumber < :sincePhone)
        )
        ORDER BY updatedAt ASC, phoneNumber DESC
        LIMIT :limit
        """
    )
    /**
     * Example: with cursor (1000, "0722"), the next page holds (1000, "0711") and every row with
     * updatedAt 1001 or later.
     */
    suspend fun getUpdatedSinceKeyset(sinceTs: Long, sincePhone: String, limit: Int): List<CustomerEntity>

    // Phone numbers stored in local form ("07xxxxxxxx").
    @Query("SELECT phoneNumber FROM customer WHERE phoneNumber LIKE '07%'")
    suspend fun phonesWithLocalKey(): List<String>

    // Page of local-form customer rows strictly after [afterPhone] ('' for the first call), ordered by phone.
    @Query("SELECT * FROM customer WHERE phoneNumber LIKE '07%' AND phoneNumber > :afterPhone ORDER BY phoneNumber ASC LIMIT :limit")
    suspend fun localKeyPage(afterPhone: String, limit: Int): List<CustomerEntity>

    @Query("SELECT COUNT(*) FROM customer")
    suspend fun count(): Int

    /**
     * Inclusive: a customer seen exactly at activeSince counts.
     */
    @Query("SELECT COUNT(*) FROM customer WHERE lastSeen >= :activeSince")
    suspend fun countActive(activeSince: Long): Int

    /**
     * Null when the table is empty.
     */
    @Query("SELECT SUM(transactionCount) FROM customer")
    suspend fun sumTransactionCount(): Int?

    @Query("DELETE FROM customer WHERE phoneNumber = :phone")
    suspend fun deleteByPhone(phone: String)

    @Query("DELETE FROM customer")
    suspend fun deleteAll()

    /**
     * Exact phone match.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM customer WHERE phoneNumber = :phone)")
    suspend fun exists(phone: String): Boolean

    /**
     * Null when the table is empty.
     */
    @Query("SELECT MAX(lastSeen) FROM customer")
    suspend fun getMaxLastSeen(): Long?
}

/*
 * Maintains the customers table keyed by phone. It offers lookups by exact phone, LIKE pattern or
 * name, counter updates for transactions, and two keyset paginations: a ranked search, and an
 * incremental read ordered by lastSeen. The increment and touch queries change only existing rows,
 * so an unknown phone is left alone and upsert must create the row first. Pattern queries use LIKE
 * with the caller's own wildcards, except findByName, which wraps the name in %.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quabevel.bingwanext.data.local.entity.CustomerEntity

@Dao
interface CustomerDao {

    /**
     * Exact match on the stored phone string; returns null when there is no such customer.
     */
    @Query("SELECT * FROM customers WHERE phone = :phone LIMIT 1")
    suspend fun getByPhone(phone: String): CustomerEntity?

    @Query("""
        SELECT * FROM customers
        WHERE phone LIKE :pattern
        LIMIT 1
    """)
    /**
     * Uses the pattern as given and returns one match. There is no ORDER BY, so the row chosen
     * among several matches is not fixed.
     */
    suspend fun findByLocalPattern(pattern: String): CustomerEntity?

    @Query("""
        SELECT * FROM customers
        WHERE phone LIKE :pattern
          AND name = :name
        LIMIT 1
    """)
    /**
     * The exact name narrows the choice when several phones fit the pattern.
     */
    suspend fun findByLocalPatternAndName(pattern: String, name: String): CustomerEntity?

    @Query("""
        SELECT * FROM customers
        WHERE phone LIKE :pattern
        LIMIT 1
    """)
    /**
     * Runs the same SQL as findByLocalPattern.
     */
    suspend fun findByPattern(pattern: String): CustomerEntity?

    @Query("""
        SELECT * FROM customers
        WHERE phone LIKE :pattern
          AND name = :name
        LIMIT 1
    """)
    /**
     * Runs the same SQL as findByLocalPatternAndName.
     */
    suspend fun findByPatternAndName(pattern: String, name: String): CustomerEntity?

    @Query("""
        SELECT * FROM customers
        WHERE name LIKE '%' || :name || '%'
        LIMIT 1
    """)
    /**
     * Substring match, so 'Ann' also finds 'Joanne'. SQLite LIKE ignores case for ASCII letters.
     */
    suspend fun findByName(name: String): CustomerEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(customer: CustomerEntity)

    /**
     * REPLACE deletes and reinserts rows with a clashing key, so each listed customer's counters
     * are overwritten by the values in the list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(customers: List<CustomerEntity>)

    /**
     * Adds one transaction and the amount, and keeps the stored name when name is null. For
     * example, count 3 and total 1000 with amount 500 become 4 and 1500.
     */
    @Query("UPDATE customers SET transactionCount = transactionCount + 1, totalSpentCents = totalSpentCents + :amountCents, lastSeen = :timestamp, name = COALESCE(:name, name) WHERE phone = :phone")
    suspend fun incrementStats(phone: String, amountCents: Long, timestamp: Long, name: String?)

    /**
     * Same effect as incrementStats; only the order of the SET clauses differs.
     */
    @Query("UPDATE customers SET totalSpentCents = totalSpentCents + :amountCents, transactionCount = transactionCount + 1, lastSeen = :timestamp, name = COALESCE(:name, name) WHERE phone = :phone")
    suspend fun incrementSpent(phone: String, amountCents: Long, timestamp: Long, name: String?)

    /**
     * Refreshes lastSeen and, if given, the name, without changing any counter.
     */
    @Query("UPDATE customers SET lastSeen = :timestamp, name = COALESCE(:name, name) WHERE phone = :phone")
    suspend fun touchLastSeen(phone: String, timestamp: Long, name: String?)

    @Query("""
        UPDATE customers
        SET transactionCount = transactionCount + 1,
            lastSeen          = :timestamp,
            name      = COALESCE(:name, name)
        WHERE phone = :phone
    """)
    /**
     * Adds one to transactionCount but leaves totalSpentCents alone, for a sighting that carries
     * no amount.
     */
    suspend fun incrementSighting(phone: String, timestamp: Long, name: String?)

    // Keyset-paginated search: phone queries match the number exactly, name queries use LIKE.
    @Query(
        """
        SELECT * FROM customers
        WHERE
            CASE WHEN CAST(:isPhone AS INTEGER) = 1
                 THEN phone = :searchQuery
                 ELSE name LIKE :searchQuery
            END
            AND (
                :afterLastSeen IS NULL
                OR CASE WHEN CAST(:isPhone AS INTEGER) = 1
                        THEN CASE WHEN phone LIKE :intlPrefix THEN 0 WHEN phone LIKE :localPrefix THEN 1 ELSE 2 END
                        ELSE CASE WHEN name = :searchQuery THEN 0 WHEN name LIKE :searchQuery || '%' THEN 1 ELSE 2 END
                   END > :afterRank
                OR (
                    CASE WHEN CAST(:isPhone AS INTEGER) = 1
                         THEN CASE WHEN phone LIKE :intlPrefix THEN 0 WHEN phone LIKE :localPrefix THEN 1 ELSE 2 END
                         ELSE CASE WHEN name = :searchQuery THEN 0 WHEN name LIKE :searchQuery || '%' THEN 1 ELSE 2 END
                    END = :afterRank
                    AND (
                    lastSeen < :afterLastSeen
                    OR (
                        lastSeen = :afterLastSeen
                        AND CASE WHEN CAST(:isPhone AS INTEGER) = 1
                                 THEN phone < :afterPhone
                                 ELSE phone < :afterPhone
                        END
                    ))
                )
            )
        ORDER BY
            CASE WHEN CAST(:isPhone AS INTEGER) = 1
                 THEN CASE WHEN phone LIKE :intlPrefix THEN 0 WHEN phone LIKE :localPrefix THEN 1 ELSE 2 END
                 ELSE CASE WHEN name = :searchQuery THEN 0 WHEN name LIKE :searchQuery || '%' THEN 1 ELSE 2 END
            END ASC,
            lastSeen DESC,
            phone DESC
        LIMIT :limit
        """
    )
    /**
     * Results rank intlPrefix matches before localPrefix matches for phone searches, and exact
     * names before prefix matches for name searches, then newest lastSeen first. The cursor admits
     * rows of a later rank than afterRank (the last row's rank, 0 for the first page), or of the
     * same rank with older lastSeen, or equal lastSeen and a phone below afterPhone.
     */
    suspend fun searchKeyset(
        searchQuery: String,
        isPhone: Int,
        intlPrefix: String?,
        localPrefix: String?,
        afterRank: Int,
        afterLastSeen: Long,
        afterPhone: String?,
        limit: Int,
    ): List<CustomerEntity>

    /**
     * phone breaks ties on equal lastSeen, so the order is stable.
     */
    @Query("SELECT * FROM customers ORDER BY lastSeen DESC, phone DESC LIMIT :limit")
    suspend fun getAll(limit: Int = 10000): List<CustomerEntity>

    /**
     * Strictly after since, oldest first and unbounded. getUpdatedSinceKeyset pages the same kind
     * of set in bounded chunks.
     */
    @Query("SELECT * FROM customers WHERE lastSeen > :since ORDER BY lastSeen ASC")
    suspend fun getUpdatedSince(since: Long): List<CustomerEntity>

    /**
     * Newest first, so the limit keeps the most recent changes. For example, limit 10 gives the
     * latest 10 rows with lastSeen after since, not the oldest.
     */
    @Query("SELECT * FROM customers WHERE lastSeen > :since ORDER BY lastSeen DESC LIMIT :limit")
    suspend fun getUpdatedSincePaged(since: Long, limit: Int): List<CustomerEntity>

    // Keyset page ordered by (lastSeen ASC, phone DESC); the cursor row itself is excluded.
    @Query(
        """
        SELECT * FROM customers
        WHERE (
            lastSeen > :sinceTs
            OR (lastSeen = :sinceTs AND phone < :sincePhone)
        )
        ORDER BY lastSeen ASC, phone DESC
        LIMIT :limit
        """
    )
    /**
     * Example: with cursor (1000, "0722"), the next page holds (1000, "0711") and every row with
     * lastSeen 1001 or later.
     */
    suspend fun getUpdatedSinceKeyset(sinceTs: Long, sincePhone: String, limit: Int): List<CustomerEntity>

    // Phone numbers stored in local form ("07xxxxxxxx").
    @Query("SELECT phone FROM customers WHERE phone LIKE '07%'")
    suspend fun phonesWithLocalKey(): List<String>

    // Page of local-form customer rows strictly after [afterPhone] ('' for the first call), ordered by phone.
    @Query("SELECT * FROM customers WHERE phone LIKE '07%' AND phone > :afterPhone ORDER BY phone ASC LIMIT :limit")
    suspend fun localKeyPage(afterPhone: String, limit: Int): List<CustomerEntity>

    /**
     * Counts every customer, seen recently or not.
     */
    @Query("SELECT COUNT(*) FROM customers")
    suspend fun count(): Int

    /**
     * The bound is inclusive: a customer seen exactly at activeSince counts.
     */
    @Query("SELECT COUNT(*) FROM customers WHERE lastSeen >= :activeSince")
    suspend fun countActive(activeSince: Long): Int

    /**
     * Null when the table is empty, because SUM over no rows is NULL.
     */
    @Query("SELECT SUM(transactionCount) FROM customers")
    suspend fun sumTransactionCount(): Int?

    @Query("DELETE FROM customers WHERE phone = :phone")
    suspend fun deleteByPhone(phone: String)

    /**
     * Also wipes every customer's counters; upserts and increments then start from a fresh table.
     */
    @Query("DELETE FROM customers")
    suspend fun deleteAll()

    /**
     * EXISTS yields 0 or 1, which Room maps to the Boolean.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM customers WHERE phone = :phone)")
    suspend fun exists(phone: String): Boolean

    /**
     * Null on an empty table. Otherwise it returns the newest lastSeen, the same column that
     * getUpdatedSince and getUpdatedSinceKeyset filter on.
     */
    @Query("SELECT MAX(lastSeen) FROM customers")
    suspend fun getMaxLastSeen(): Long?
}

package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quabevel.bingwanext.data.local.entity.ImportedCustomerEntity

/**
 * Room DAO for imported customer rows. These rows are matched to transactions either by exact
 * phone or by the 9-character normalized suffix.
 */
@Dao
interface ImportedCustomerDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(customer: ImportedCustomerEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(customers: List<ImportedCustomerEntity>)

    /**
     * This is an exact match on the phone's last nine characters. If several imported rows share a
     * suffix, LIMIT 1 returns one of them in no set order.
     */
    @Query("SELECT * FROM imported_customers WHERE SUBSTR(phone, -9) = :pattern LIMIT 1")
    suspend fun findByPattern(pattern: String): ImportedCustomerEntity?

    @Query("""
        SELECT * FROM imported_customers
        WHERE SUBSTR(phone, -9) = :pattern
        AND name = :name
        AND phone NOT IN (SELECT phone FROM customers WHERE name IS NOT NULL AND name != '')
        LIMIT 1
    """)
    suspend fun findByPatternAndName(pattern: String, name: String): ImportedCustomerEntity?

    @Query("SELECT * FROM imported_customers WHERE phone = :phone LIMIT 1")
    suspend fun getByPhone(phone: String): ImportedCustomerEntity?

    @Query("SELECT COUNT(*) FROM imported_customers")
    suspend fun count(): Int

    @Query("""
        SELECT COUNT(*) FROM imported_customers ic
        WHERE ic.phone NOT IN (
            SELECT phone FROM (
                SELECT msisdn AS phone, MAX(receivedAt) as lp
                FROM parsed_messages
                GROUP BY msisdn
            ) t WHERE t.lp > :activeSince
        )
    """)
    /**
     * Counts imported customers who have no transaction received strictly after activeSince.
     * Customers with no transactions at all are also counted.
     */
    suspend fun countImportedOnlyActive(activeSince: Long): Int

    @Query("""
        SELECT COUNT(*) FROM imported_customers ic
        WHERE ic.phone NOT IN (
            SELECT DISTINCT msisdn FROM parsed_messages
        )
    """)
    suspend fun countImportedOnly(): Int

    // Compute total transaction count for imported-only customers
    // Uses suffix-based matching: parsed_messages.msisdn ends with the 9-digit pattern
    @Query("""
        SELECT SUM(tx_count) FROM (
            SELECT COUNT(*) as tx_count FROM parsed_messages t
            WHERE SUBSTR(t.msisdn, -9) IN (
                SELECT SUBSTR(ic.phone, -9) FROM imported_customers ic
                WHERE ic.phone NOT IN (SELECT DISTINCT msisdn FROM parsed_messages)
            ) GROUP BY t.msisdn, SUBSTR(t.msisdn, -9)
        ) WHERE tx_count IS NOT NULL
    """)
    /**
     * SUBSTR(phone, -9) keeps the last nine characters, so "254712345678" matches "712345678". SUM
     * over no rows yields NULL, hence the nullable return.
     */
    suspend fun sumImportedOnlyTransactionCount(): Int?

    // Get imported-only customers (those with no parsed message)
    @Query("""
        SELECT ic.* FROM imported_customers ic
        WHERE ic.phone NOT IN (SELECT DISTINCT msisdn FROM parsed_messages)
        AND (:searchQuery IS NULL OR ic.phone LIKE '%' || :searchQuery || '%'
             OR ic.name LIKE '%' || :searchQuery || '%')
        ORDER BY ic.importedAt DESC
        LIMIT :limit OFFSET :offset
    """)
    /**
     * A null searchQuery disables the filter. Otherwise it is a substring match on phone or name.
     * Rows are paged newest import first.
     */
    suspend fun getImportedOnlyCustomers(searchQuery: String?, limit: Int, offset: Int): List<ImportedCustomerEntity>

    @Query("DELETE FROM imported_customers")
    suspend fun deleteAll()

    @Query("DELETE FROM imported_customers WHERE phone = :phone")
    suspend fun deleteByPhone(phone: String)
}

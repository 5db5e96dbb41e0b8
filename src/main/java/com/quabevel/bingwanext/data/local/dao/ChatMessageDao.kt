/*
 * Stores chat messages per customer msisdn and derives live views from them: each customer's
 * thread in time order, per-conversation summaries and counts. Summaries look up the customers
 * table by phone through correlated subqueries, so a conversation whose msisdn has no customer row
 * gets a null name.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.quabevel.bingwanext.data.local.entity.ChatMessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatMessageDao {
    /**
     * Returns the generated row id. With no conflict strategy, a clashing key aborts the insert.
     */
    @Insert
    suspend fun insert(message: ChatMessageEntity): Long

    /**
     * Oldest first, so new messages appear at the end of each emitted list.
     */
    @Query("SELECT * FROM chat_messages WHERE customerMsisdn = :msisdn ORDER BY timestamp ASC")
    fun observeMessages(msisdn: String): Flow<List<ChatMessageEntity>>

    /**
     * unreadCount counts the incoming messages; customerName is the stored customer's name.
     */
    @Query("""
        SELECT customerMsisdn, (SELECT name FROM customers WHERE phone = customerMsisdn) AS customerName,
               COUNT(*) AS messageCount,
               SUM(CASE WHEN direction = 'INCOMING' THEN 1 ELSE 0 END) AS unreadCount,
               MAX(timestamp) AS lastMessageAt
        FROM chat_messages
        GROUP BY customerMsisdn
        ORDER BY lastMessageAt DESC
    """)
    /**
     * ORDER BY uses the lastMessageAt alias, so the conversation with the latest message comes
     * first.
     */
    fun observeConversationSummaries(): Flow<List<ConversationSummary>>

    /** One row per msisdn that ever placed an order, newest order first. */
    @Query("""
        SELECT customerMsisdn AS msisdn, (SELECT name FROM customers WHERE phone = customerMsisdn) AS name,
               COUNT(*) AS orderCount, MAX(createdAt) AS lastOrderAt
        FROM chat_orders
        GROUP BY customerMsisdn
        ORDER BY lastOrderAt DESC
    """)
    /**
     * Reads chat_orders, not chat_messages; name is the stored customer's name.
     */
    fun observeOrderConversationSummaries(): Flow<List<OrderConversationSummary>>

    /** Total inbound messages across every conversation. */
    @Query("SELECT COUNT(*) FROM chat_messages WHERE direction = 'INCOMING'")
    fun getUnreadCounts(): Flow<Int>

    /**
     * Clears one conversation's messages only. The chat_orders table read by
     * observeOrderConversationSummaries is a separate table and is left as it is.
     */
    @Query("DELETE FROM chat_messages WHERE customerMsisdn = :msisdn")
    suspend fun deleteMessagesForCustomer(msisdn: String)

    /**
     * The cutoff is exclusive: a message stamped exactly at cutoffTime stays.
     */
    @Query("DELETE FROM chat_messages WHERE timestamp < :cutoffTime")
    suspend fun deleteOldMessages(cutoffTime: Long)

    @Query("SELECT COUNT(*) FROM chat_messages")
    suspend fun count(): Int

    /**
     * Returns 0 for a msisdn with no messages.
     */
    @Query("SELECT COUNT(*) FROM chat_messages WHERE customerMsisdn = :msisdn")
    suspend fun getMessageCount(msisdn: String): Int

    @Query("DELETE FROM chat_messages")
    suspend fun deleteAll()
}

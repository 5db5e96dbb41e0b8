/*
 * Room entity for one chat message, tied to a customer number and optionally to a session, with
 * indexes on customer, session and time.
 */
package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One chat message; direction is "INCOMING" or "OUTGOING" (table created by migration 45→46).
 */
@Entity(
    tableName = "chat_messages",
    indices = [Index("customerMsisdn"), Index("sessionId"), Index("timestamp")]
)
/**
 * timestamp defaults to the moment the object is built, not the moment it is stored.
 */
data class ChatMessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long? = null,
    val customerMsisdn: String,
    val direction: String,
    val body: String,
    val isAgentReply: Boolean = false,
    val workerDeviceId: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)

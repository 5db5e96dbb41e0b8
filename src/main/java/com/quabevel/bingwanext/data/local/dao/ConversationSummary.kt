package com.quabevel.bingwanext.data.local.dao

/** One chat conversation: message counts and the time of the last message. */
data class ConversationSummary(
    val customerMsisdn: String,
    val customerName: String?,
    val messageCount: Int,
    val unreadCount: Int,
    val lastMessageAt: Long
)

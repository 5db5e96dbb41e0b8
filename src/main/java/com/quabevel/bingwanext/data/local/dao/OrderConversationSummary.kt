package com.quabevel.bingwanext.data.local.dao

/** One customer who placed shop orders, with the order count and the time of the last one. */
data class OrderConversationSummary(
    val msisdn: String,
    val name: String?,
    val orderCount: Int,
    val lastOrderAt: Long
)

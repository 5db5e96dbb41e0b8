package com.quabevel.bingwanext.data.local.dao

/**
 * Number of orders with a given status.
 */
data class OrderStatusCount(val status: String, val count: Int)

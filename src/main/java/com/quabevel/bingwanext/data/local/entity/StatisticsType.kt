package com.quabevel.bingwanext.data.local.entity

/**
 * Kind of a statistics row; stored by name in statistics.type.
 */
enum class StatisticsType { AIRTIME_USAGE }

package com.quabevel.bingwanext.data.local.entity

/**
 * Area an anomaly belongs to; stored by name in AnomalyEntity.category.
 */
enum class AnomalyCategory {
    JOB,
    NETWORK,
    PARSE,
    SYNC
}

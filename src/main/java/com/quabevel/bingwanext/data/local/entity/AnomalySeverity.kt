package com.quabevel.bingwanext.data.local.entity

/**
 * Severity of an anomaly; stored by name in AnomalyEntity.severity.
 */
enum class AnomalySeverity {
    INFO,
    WARNING,
    ERROR
}

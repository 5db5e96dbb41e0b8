package com.quabevel.bingwanext.notification

/**
 * Decides whether an incoming data message should be HANDLED (most types) or DROPPED.
 *
 * Dropped in WORKER mode:
 *  - ONLINE_ORDER_PAID / ONLINE_ORDER_SETTLEMENT_FAILED, REFUND_*, WITHDRAWAL_*
 *
 * Dropped regardless of mode:
 *  - ONLINE_ORDER_SETTLED
 *  - messages without body and title whose type is not a known one
 */
internal object NotificationRouter {
    /**
     * These also appear in handledTypes, so in other modes they are handled even without a title
     * or body.
     */
    private val workerDropTypes = setOf("ONLINE_ORDER_PAID", "ONLINE_ORDER_SETTLEMENT_FAILED")
    private val settledTypes = setOf("ONLINE_ORDER_SETTLED")

    // Known types that are handled even when the payload has no title or body.
    private val handledTypes = setOf(
        "alert",
        "subscription_expiring",
        "low_tokens",
        "new_feature",
        "promotion",
        "ONLINE_ORDER_PAID",
        "ONLINE_ORDER_SETTLEMENT_FAILED",
        "fleet_shop_settings_updated",
        "fleet_subscription",
        "silent_sync",
        "command",
    )

    enum class NotificationRoute {
        HANDLE,
        DROP
    }

    /**
     * Order matters. The worker check runs before the empty-payload check, so ONLINE_ORDER_PAID is
     * dropped in WORKER mode even though it is a known type.
     */
    fun route(type: String, appMode: String, body: String?, title: String?): NotificationRoute {
        return when {
            type in settledTypes -> NotificationRoute.DROP
            // The mode match is exact and case-sensitive. REFUND_ and WITHDRAWAL_ match any type
            // with that prefix.
            appMode == "WORKER" && (type in workerDropTypes || type.startsWith("REFUND_") || type.startsWith("WITHDRAWAL_")) -> NotificationRoute.DROP
            // Safety net: a payload with no body, no title and an unrecognized type has
            // nothing to display. A known type is not dropped here even without them.
            (body.isNullOrBlank() && title.isNullOrBlank() && type !in handledTypes) -> NotificationRoute.DROP
            else -> NotificationRoute.HANDLE
        }
    }
}

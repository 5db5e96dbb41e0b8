package com.quabevel.bingwanext.data.local.entity

/**
 * Kind of auto-reply template; stored by name in auto_reply_templates.type.
 */
enum class TemplateType {
    SUCCESS,
    FAILURE,
    RETRY,
    OFFER_UNAVAILABLE,
    ALREADY_RECOMMENDED,
    APP_PAUSED,
    BLACKLISTED,
    OFFER_SPECIFIC,
    TOPUP_SUGGESTION,
    UNMATCHED_TOPUP_SUGGESTION,
    RESCHEDULE_NOTIFICATION,
    RESCHEDULE_SUCCESS,
    RESCHEDULE_FINAL_FAILURE,
    RESCHEDULE_EXECUTED,
    FALLBACK_NOTIFICATION
}

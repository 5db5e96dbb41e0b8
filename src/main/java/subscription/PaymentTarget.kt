/*
 * Models what a payment applies to: nothing, a subscription by numeric id, or a promo by id.
 */
package subscription

// ─── State ────────────────────────────────────────────────────────────────────

sealed class PaymentTarget {
    object NoneTarget : PaymentTarget()
    data class SubscriptionTarget(val subscriptionId: Long) : PaymentTarget()
    data class PromoTarget(val promoId: String) : PaymentTarget()
}

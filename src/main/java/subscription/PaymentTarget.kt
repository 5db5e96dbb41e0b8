package subscription

// ─── State ────────────────────────────────────────────────────────────────────

sealed class PaymentTarget {
    object NoneTarget : PaymentTarget()
    /**
     * Subscription targets use a Long id, while promo targets use a String id.
     */
    data class Subscription(val id: Long) : PaymentTarget()
    data class Promo(val id: String) : PaymentTarget()
}

package app.settings

/**
 * The fleet's shop settings as the back office keeps them for the agent: the SMS shop
 * ([settings]) and the offers shown in the online shop ([pushTargets]).
 */
data class ShopSettings(
    val settings: Settings = Settings(),
    val pushTargets: PushTargets = PushTargets()
) {
    /** paymentType is "buy_goods", "mpesa_phone" or "none"; activeOffers are the offers in the menu. */
    data class Settings(
        val enabled: Boolean = false,
        val offerListVisible: Boolean = true,
        val keyword: String = "offers",
        val flagEnabled: Boolean = true,
        val paymentType: String = "none",
        val paymentTarget: String = "",
        val supportContact: String = "",
        val expiryMinutes: Int = 30,
        val activeOffers: List<Long> = emptyList()
    )

    data class PushTargets(val ids: List<Long> = emptyList()) {
        fun withIds(ids: List<Long>) = copy(ids = ids)
    }
}

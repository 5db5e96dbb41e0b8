/*
 * Builds one merged view of the SMS shop settings. load reads app_mode from the app_settings
 * SharedPreferences. In SERVER or WORKER mode it copies the fields of the settings cached by
 * ShopSettingsStore and sets isFleetManaged to true. In any other mode, or when that cache yields
 * nothing, it reads each field from AppSettings and leaves visibleOfferIds empty.
 * getPaymentOptionLabel then turns the two payment fields into a display line.
 */
package app.settings

import android.content.Context
import app.autoreply.ShopSettingsStore

/**
 * Normalized SMS shop settings.
 * Source of truth:
 * - SERVER / WORKER mode -> cached shop settings, when present
 * - otherwise -> local AppSettings
 */
data class EffectiveSmsShopSettings(
    val isFleetManaged: Boolean,
    val enabled: Boolean,
    val menuKeywordEnabled: Boolean,
    val menuKeyword: String,
    val directOrderEnabled: Boolean,
    val paymentOptionType: String,
    val paymentOptionNumber: String,
    val supportContact: String,
    val orderExpiryMinutes: Int,
    val visibleOfferIds: List<Long>
) {
    /**
     * A blank number gives an empty label whatever the type, and so does an unrecognised type. For
     * example, type buy_goods with number 12345 gives "Buy goods till: 12345".
     */
    fun getPaymentOptionLabel(): String = when {
        paymentOptionNumber.isBlank() -> ""
        paymentOptionType == "buy_goods" -> "Buy goods till: $paymentOptionNumber"
        paymentOptionType == "mpesa_phone" -> "Mpesa Phone: $paymentOptionNumber"
        else -> ""
    }

    companion object {
        fun load(context: Context): EffectiveSmsShopSettings {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            // A missing key defaults to STANDALONE, and the elvis also covers a null return. Any
            // mode other than SERVER or WORKER goes straight to the local settings.
            val appMode = prefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"

            if (appMode == "SERVER" || appMode == "WORKER") {
                // If there is no cache or no settings, even SERVER and WORKER fall through to
                // local settings with isFleetManaged false.
                ShopSettingsStore.loadCachedSettings(appContext)?.settings?.let { config ->
                    return EffectiveSmsShopSettings(
                        isFleetManaged = true,
                        enabled = config.enabled,
                        menuKeywordEnabled = config.offerListVisible,
                        menuKeyword = config.keyword,
                        directOrderEnabled = config.flagEnabled,
                        paymentOptionType = config.paymentType,
                        paymentOptionNumber = config.paymentTarget,
                        supportContact = config.supportContact,
                        orderExpiryMinutes = config.expiryMinutes,
                        visibleOfferIds = config.activeOffers
                    )
                }
            }

            // The local fallback has no offer list, so visibleOfferIds is always empty here. Every
            // other field is read from AppSettings through the application context.
            return EffectiveSmsShopSettings(
                isFleetManaged = false,
                enabled = AppSettings.isChatOrderingEnabled(appContext),
                menuKeywordEnabled = AppSettings.isMenuKeywordEnabled(appContext),
                menuKeyword = AppSettings.getOfferKeyword(appContext),
                directOrderEnabled = AppSettings.isDirectOrderEnabled(appContext),
                paymentOptionType = AppSettings.getPaymentOptionType(appContext),
                paymentOptionNumber = AppSettings.getPaymentOptionNumber(appContext),
                supportContact = AppSettings.getSupportContact(appContext),
                orderExpiryMinutes = AppSettings.getOrderExpiryMinutes(appContext),
                visibleOfferIds = emptyList()
            )
        }
    }
}

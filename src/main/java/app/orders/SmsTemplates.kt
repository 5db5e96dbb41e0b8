/*
 * Keeps the SMS shop's message texts. Each Key carries a title, description, placeholder hint,
 * channels and a default text. A saved override and an enabled flag are stored per key in
 * SharedPreferences, under "message_" and "enabled_" plus the enum name. currentMessage returns
 * the override if there is one, otherwise the default, and render fills in the placeholders.
 * Neither of them consults isEnabled. Pairs are applied in order, so render("KES {price}", "price"
 * to "50") gives "KES 50", while a placeholder with no matching pair stays as written.
 */
package app.orders

import android.content.Context

/**
 * The SMS-shop messages: each [Key] has a default text that the seller may replace, reset or
 * switch off (SharedPreferences "sms_shop_templates"). Placeholders are written {name}.
 */
object SmsTemplates {

    enum class Channel { SMS, ONLINE }

    /**
     * Keys are stored by enum name, so renaming a constant loses its saved text and enabled flag.
     */
    enum class Key(
        val title: String,
        val description: String,
        val placeholders: String?,
        val channels: Set<Channel>,
        val defaultMessage: String
    ) {
        /**
         * All ten keys list only the SMS channel. None of them uses ONLINE.
         */
        OFFER_MENU_HEADER("Offer menu header", "First line of the offer menu", null, setOf(Channel.SMS),
            "Reply with the number of the offer you want:"),
        OFFER_MENU_FOOTER("Offer menu footer", "Last line of the offer menu", null, setOf(Channel.SMS),
            "Reply with a number, e.g. 1"),
        OFFER_SELECTED("Offer selected", "Asks for the number to receive the chosen offer", "{offerName}, {price}", setOf(Channel.SMS),
            "You chose {offerName} (KES {price}). Reply with the phone number to receive it."),
        INVALID_SELECTION("Invalid selection", "The reply is not a menu number", null, setOf(Channel.SMS),
            "Invalid selection. Please reply with a number from the menu."),
        INVALID_PHONE("Invalid phone number", "The recipient number is not a valid phone number", null, setOf(Channel.SMS),
            "Invalid phone number. Please send a number like 0712345678."),
        /**
         * The placeholders field only names the fields available in this text. render does not
         * read it.
         */
        ORDER_CONFIRMATION("Order confirmation", "Order placed, asks for payment",
            "{offerName}, {recipientPhone}, {price}, {paymentOption}, {orderExpiry}", setOf(Channel.SMS),
            "Order placed!\n{offerName} to {recipientPhone}\n\nSend KES {price} to complete your order. {paymentOption}\n\nOrder will expire in {orderExpiry} minutes if payment is not received."),
        NO_MATCHING_OFFER("No matching offer", "A direct order names a price no offer has", "{price}, {availablePrices}", setOf(Channel.SMS),
            "No offer costs KES {price}. Available prices: {availablePrices}"),
        NO_OFFERS_AVAILABLE("No offers available", "The menu keyword when no offer is active", null, setOf(Channel.SMS),
            "No offers are available right now. Please try again later."),
        ORDER_DELIVERED("Order delivered", "The paid order was sent", "{offerName}, {recipientPhone}", setOf(Channel.SMS),
            "Your order has been delivered! {offerName} sent to {recipientPhone}. Thank you!"),
        ORDER_FAILED("Order failed", "The paid order could not be sent", "{offerName}, {errorMessage}, {contactSupport}", setOf(Channel.SMS),
            "Sorry, we couldn't complete your order for {offerName}. Please contact {contactSupport}. Error: {errorMessage}")
    }

    private fun prefs(context: Context) = context.getSharedPreferences("sms_shop_templates", Context.MODE_PRIVATE)

    /**
     * Any saved string replaces the default, even an empty one. Only a key with no saved string
     * falls back to the default.
     */
    fun currentMessage(context: Context, key: Key): String =
        prefs(context).getString("message_${key.name}", null) ?: key.defaultMessage

    /**
     * Returns true from the first save until a reset, even if the saved text equals the default.
     */
    fun isCustomized(context: Context, key: Key): Boolean = prefs(context).contains("message_${key.name}")

    /**
     * A key whose flag was never set counts as enabled.
     */
    fun isEnabled(context: Context, key: Key): Boolean = prefs(context).getBoolean("enabled_${key.name}", true)

    fun setEnabled(context: Context, key: Key, enabled: Boolean) =
        prefs(context).edit().putBoolean("enabled_${key.name}", enabled).apply()

    fun save(context: Context, key: Key, message: String) =
        prefs(context).edit().putString("message_${key.name}", message).apply()

    /**
     * Removes only the saved text. The enabled flag is kept, so a switched-off message stays off.
     */
    fun reset(context: Context, key: Key) = prefs(context).edit().remove("message_${key.name}").apply()

    /**
     * All removals go through one editor and are applied together. Enabled flags are left as they
     * are.
     */
    fun resetAll(context: Context) =
        prefs(context).edit().apply { Key.values().forEach { remove("message_${it.name}") } }.apply()

    /** Fills each {name} in [template] with its value. */
    fun render(template: String, vararg values: Pair<String, String>): String =
        values.fold(template) { text, (name, value) -> text.replace("{$name}", value) }
}

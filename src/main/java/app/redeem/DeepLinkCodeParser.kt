/*
 * Extracts a promo code from a redeem deep link and normalizes it. parseUri splits a Uri into
 * scheme, host, path and the code query parameter for parseDeepLink. parseDeepLink accepts the
 * custom promo scheme or an https redeem path, then defers to normalizeCode.
 */
package app.redeem

import android.net.Uri

/**
 * Parsing helpers that extract and normalize promo codes from redeem deep links.
 */
object DeepLinkCodeParser {

    /**
     * A null scheme or host never equals these literals, so such links yield null.
     */
    fun parseDeepLink(scheme: String?, host: String?, path: String?, code: String?): String? {
        val isCustomSchemePromoLink =
            scheme.equals("promoapp", ignoreCase = true) &&
            host.equals("promo", ignoreCase = true)
        val isHttpsRedeemLink =
            scheme.equals("https", ignoreCase = true) &&
            host.equals("promoapp.example", ignoreCase = true) &&
            (path == "/redeem" || path?.startsWith("/redeem/") == true)

        return if (isCustomSchemePromoLink || isHttpsRedeemLink) {
            normalizeCode(code)
        } else null
    }

    fun parseUri(uri: Uri?): String? {
        uri ?: return null
        return parseDeepLink(uri.scheme, uri.host, uri.path, uri.getQueryParameter("code"))
    }

    /**
     * Example: " ab-12 " becomes "AB-12" and passes. "abc" becomes "ABC", which has only three
     * characters, so the result is null.
     */
    fun normalizeCode(code: String?): String? {
        val trimmed = code?.trim()?.uppercase() ?: return null
        return if (CODE_PATTERN.matches(trimmed)) trimmed else null
    }

    private val CODE_PATTERN = Regex("^[A-Z0-9-]{4,32}$")
}

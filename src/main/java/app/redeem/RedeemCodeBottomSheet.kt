/*
 * Shows a bottom sheet where the user types a promo code or receives a prefilled one. The code is
 * validated locally, then posted with agent and device identifiers to the redeem-code edge
 * function on the IO dispatcher. On success the sheet syncs promotions, shows a toast, fires
 * onRedeemed and dismisses itself. On failure it shows inline text taken from the server's error
 * or mapped from its reason. The binding exists only between onCreateView and onDestroyView, so
 * coroutine-driven UI updates null-check it.
 */
package app.redeem

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.cloud.DeviceInfoProvider
import app.cloud.SubscriptionNotifier
import app.cloud.SupabaseClient
import com.quabevel.bingwanext.databinding.BottomSheetRedeemCodeBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Bottom sheet for redeeming a promo code. Sends the code to the redeem-code
 * function and surfaces errors inline.
 */
class RedeemCodeBottomSheet : BottomSheetDialogFragment() {

    private var binding: BottomSheetRedeemCodeBinding? = null
    /**
     * Throws if called before onCreateView or after onDestroyView. setLoading and showError use
     * the null-checked field instead.
     */
    private fun getBinding() = binding!!

    /** Fires once a code is redeemed successfully, with the promotion name. */
    var onRedeemed: ((String) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = BottomSheetRedeemCodeBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The prefill is normalized first, so an invalid prefilled code leaves the field empty.
        arguments?.getString(ARG_PREFILL_CODE)?.let { prefill ->
            DeepLinkCodeParser.normalizeCode(prefill)?.let { getBinding().codeInput.setText(it) }
        }

        getBinding().redeemButton.setOnClickListener { submitCode() }
        // The keyboard action also submits, and returning true marks the action as handled.
        getBinding().codeInput.setOnEditorActionListener { _, _, _ -> submitCode(); true }
    }

    private fun submitCode() {
        // Rejects malformed input before any network call is made.
        val code = DeepLinkCodeParser.normalizeCode(getBinding().codeInput.text?.toString())
        if (code == null) {
            showError("Enter a valid code (letters, numbers and dashes)")
            return
        }

        getBinding().statusText.visibility = View.GONE
        setLoading(true)
        // The scope belongs to the view lifecycle, so the request coroutine is cancelled when the
        // view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val context = requireContext()
                // A missing agent contact falls back to a fixed placeholder, so the request body
                // always carries an agentId.
                val agentId = DeviceInfoProvider.getAgentContactId(context) ?: "unknown_agent"
                val deviceId = DeviceInfoProvider.getAndroidId(context)

                // requestRedeem converts its own errors into a result. This outer catch therefore
                // sees failures from the context and device lookups, from cancellation, or from
                // the success branch.
                val result = withContext(Dispatchers.IO) {
                    requestRedeem(code, agentId, deviceId)
                }

                if (result.success) {
                    val name = result.promotionName
                    try {
                        SubscriptionNotifier(context).syncPromotions2()
                    } catch (notifyError: Exception) {
                        // best effort; a failure here does not undo the redemption
                    }
                    Toast.makeText(context, "Redeemed: ${name ?: "Promotion"}", Toast.LENGTH_LONG).show()
                    // A missing promotion name falls back to the generic label for both the toast
                    // and the callback.
                    onRedeemed?.invoke(name ?: "Promotion")
                    // Allowing state loss lets the dismissal proceed even if the fragment's state
                    // was already saved.
                    dismissAllowingStateLoss()
                } else {
                    showError(result.message ?: "Redemption failed")
                }
            } catch (e: Exception) {
                showError("Network error: ${e.message ?: "unknown"}")
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Ordinary exceptions do not escape this method. A null response, an unparsable body and any
     * thrown error each become a failed result.
     */
    private suspend fun requestRedeem(code: String, agentId: String, deviceId: String): RedeemResult {
        return try {
            val body = JSONObject().apply {
                put("code", code)
                put("agentId", agentId)
                put("deviceId", deviceId)
                put("appVersionCode", 430)
            }
            val response = SupabaseClient.invokeEdgeFunction("redeem-code", body)
                ?: return RedeemResult(success = false, promotionName = null, message = "Network error: no response", reason = null)
            val responseBody = response.body ?: ""

            // A non-JSON body is wrapped as the error text, so its raw content reaches the user. A
            // blank body becomes "Unknown error".
            val parsed = try {
                JSONObject(responseBody)
            } catch (e: Exception) {
                JSONObject().apply { put("error", responseBody.ifBlank { "Unknown error" }) }
            }

            // Success needs both HTTP 200 and a true success flag. A 200 response without the flag
            // is treated as a failure.
            if (response.code == 200 && parsed.optBoolean("success", false)) {
                val redemption = parsed.optJSONObject("redemption")
                RedeemResult(
                    success = true,
                    promotionName = redemption?.optString("promotionName")?.takeIf { it.isNotBlank() },
                    message = parsed.optString("message"),
                )
            } else {
                val reason = parsed.optString("reason", "")
                // A non-blank server error string takes priority. Otherwise the reason is
                // translated; for example, reason "expired" with no error gives "This code has
                // expired."
                val userMessage = parsed.optString("error", "").ifBlank { mapReasonToMessage(reason) }
                RedeemResult(success = false, promotionName = null, message = userMessage, reason = reason)
            }
        } catch (e: Exception) {
            RedeemResult(success = false, promotionName = null, message = "Network error: ${e.message ?: "unknown"}")
        }
    }

    /**
     * An unknown or empty reason falls through to the generic retry message.
     */
    private fun mapReasonToMessage(reason: String): String = when (reason) {
        "not_found" -> "That code is not valid."
        "expired" -> "This code has expired."
        "not_started" -> "This code is not yet active."
        "inactive" -> "This code is no longer active."
        "promotion_inactive" -> "The promotion linked to this code is no longer active."
        "cap_reached" -> "This code has reached its redemption limit."
        "per_device_cap_reached" -> "This code's per-device limit has been reached."
        "already_redeemed_on_device", "race_conflict" -> "This code has already been redeemed on this device."
        "version_too_old" -> "Update the app to v4.0.0 or later to redeem this code."
        "missing_params" -> "Something went wrong. Please try again."
        else -> "Could not redeem the code. Please try again."
    }

    private fun setLoading(loading: Boolean) {
        // Null-checked because this may run from the coroutine after the view is gone.
        val current = binding ?: return
        current.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        current.redeemButton.isEnabled = !loading
    }

    private fun showError(message: String) {
        val current = binding ?: return
        current.statusText.text = message
        current.statusText.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    companion object {
        private const val ARG_PREFILL_CODE = "prefill_code"

        /**
         * A null or blank prefill leaves arguments unset, so onViewCreated has nothing to prefill.
         */
        fun newInstance(prefillCode: String?): RedeemCodeBottomSheet {
            return RedeemCodeBottomSheet().apply {
                if (!prefillCode.isNullOrBlank()) {
                    arguments = Bundle().apply { putString(ARG_PREFILL_CODE, prefillCode) }
                }
            }
        }
    }

    /**
     * Outcome of one redeem request, built on every return path of requestRedeem.
     */
    private data class RedeemResult(
        val success: Boolean,
        val promotionName: String? = null,
        val message: String? = null,
        val reason: String? = null,
    )
}

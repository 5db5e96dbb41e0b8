/*
 * Shows a promotion passed in through intent extras and lets the user redeem it through the
 * "redeem-promotion" edge function, then switches the screen to a result state. onCreate reads
 * promotionId, title and message into fields, rejects a missing id, fills the header and wires the
 * buttons. A tap on cancelButton runs startRedeem. startRedeem locks the button, awaits
 * requestRedemption on the IO dispatcher, then on the main thread either shows the redeemed or
 * already-redeemed view or restores the button and shows a toast. The fields must be set in
 * onCreate before any click handler reads them.
 */
package com.quabevel.bingwanext.notification

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.cloud.DeviceInfoProvider
import app.cloud.SubscriptionNotifier
import app.cloud.SupabaseClient
import app.res.AppColors
import app.res.AppDrawables
import com.quabevel.bingwanext.databinding.ActivityPromotionRedemptionBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PromotionRedemptionActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPromotionRedemptionBinding
    /**
     * Set only in onCreate; a null or blank value finishes the activity before listeners exist, so
     * startRedeem only ever sees a non-blank id.
     */
    private var promotionId: String? = null
    private var title: String? = null
    private var message: String? = null

    companion object {
    }

    /**
     * success is also true for a 409 response, so an already-redeemed promotion takes the success
     * UI path and alreadyRedeemed picks its look.
     */
    private data class RedeemResult(
        val success: Boolean,
        val message: String,
        val alreadyRedeemed: Boolean = false
    )

    // Calls the redeem-promotion endpoint and maps the response to a result
    private suspend fun requestRedemption(promotionId: String, agentId: String): RedeemResult {
        /**
         * Any exception thrown inside, while building the body or calling the network, becomes a
         * failed RedeemResult, so callers get a result instead of an exception.
         */
        return withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().apply {
                    put("promotionId", promotionId)
                    put("agentId", agentId)
                    put("deviceId", DeviceInfoProvider.getAndroidId(this@PromotionRedemptionActivity))
                }

                val response = SupabaseClient.invokeEdgeFunction("redeem-promotion", body)
                    ?: return@withContext RedeemResult(false, "Network error: no response")

                val (code, responseBody) = response
                // A missing body is replaced with a JSON error object so the parse below still
                // yields an "error" field.
                val bodyText = responseBody ?: "{\"error\":\"Unknown error\"}"
                val json = try {
                    JSONObject(bodyText)
                } catch (_: Exception) {
                    // A body that is not JSON becomes the error text itself; for example a 502
                    // with body "Bad gateway" ends as a failure with message "Bad gateway", and a
                    // blank body gives "Unknown error".
                    JSONObject().apply { put("error", if (bodyText.isBlank()) "Unknown error" else bodyText) }
                }

                when {
                    // Both the 200 status and a true "success" flag are needed; a 200 with success
                    // false falls through to the failure branch.
                    code == 200 && json.optBoolean("success", false) -> {
                        val redemption = json.optJSONObject("redemption")
                        val value = redemption?.optInt("value") ?: 0
                        // A missing or blank type counts as tokens, and any type other than
                        // "tokens" is labelled Free Minutes, so {"value":5,"type":"minutes"} gives
                        // "You received 5 Free Minutes!".
                        val type = redemption?.optString("type")?.takeIf { it.isNotBlank() } ?: "tokens"
                        val unitLabel = if (type == "tokens") "USSD Tokens" else "Free Minutes"
                        RedeemResult(true, "You received $value $unitLabel!")
                    }
                    // Any 409 counts as already redeemed, whatever its body holds; the body's
                    // error text only changes the message.
                    code == 409 -> {
                        val msg = json.optString("error", "You have already redeemed this promotion")
                        RedeemResult(true, msg, alreadyRedeemed = true)
                    }
                    else -> {
                        val msg = json.optString("error", "Redemption failed")
                        RedeemResult(false, msg)
                    }
                }
            } catch (e: Exception) {
                RedeemResult(false, "Network error: ${e.message}")
            }
        }
    }

    private fun startRedeem() {
        val id = promotionId ?: return
        binding.progressBar.visibility = View.VISIBLE
        // Disabling the button blocks repeat taps while the request is in flight.
        binding.cancelButton.isEnabled = false
        binding.cancelButton.text = "Redeeming..."

        lifecycleScope.launch {
            try {
                // Falls back to a fixed agent id when none is stored, so the request is still
                // sent.
                val agentId = DeviceInfoProvider.getAgentContactId(this@PromotionRedemptionActivity)
                    ?: "unknown_agent"

                val result = requestRedemption(id, agentId)

                withContext(Dispatchers.Main) {
                    binding.progressBar.visibility = View.GONE
                    if (result.success) {
                        // Show success UI
                        binding.detailsLayout.visibility = View.GONE
                        binding.actionsLayout.visibility = View.VISIBLE

                        // Refresh the subscription in the background (fire-and-forget)
                        lifecycleScope.launch(Dispatchers.IO) {
                            try { SubscriptionNotifier(this@PromotionRedemptionActivity).syncPromotions2() }
                            catch (_: Exception) { }
                        }

                        if (result.alreadyRedeemed) {
                            binding.promotionImage.setImageResource(AppDrawables.alreadyRedeemedIcon)
                            binding.promotionImage.setColorFilter(ContextCompat.getColor(this@PromotionRedemptionActivity, AppColors.alreadyRedeemedColor))
                            binding.statusText.text = "Already Redeemed"
                            binding.statusText.setTextColor(ContextCompat.getColor(this@PromotionRedemptionActivity, AppColors.alreadyRedeemedColor))
                        } else {
                            binding.promotionImage.setImageResource(AppDrawables.redeemedIcon)
                            binding.promotionImage.setColorFilter(ContextCompat.getColor(this@PromotionRedemptionActivity, AppColors.successIconColor))
                            binding.statusText.text = "🎉 Redeemed Successfully!"
                            binding.statusText.setTextColor(ContextCompat.getColor(this@PromotionRedemptionActivity, AppColors.successTextColor))
                        }
                        binding.descriptionText.text = result.message
                        // After success cancelButton stays disabled, and redeemButton only closes
                        // the screen, so the same promotion cannot be sent again from here.
                        binding.redeemButton.setOnClickListener { finish() }
                    } else {
                        // Show error and re-enable button
                        binding.cancelButton.isEnabled = true
                        binding.cancelButton.text = "Redeem Now"
                        Toast.makeText(
                            this@PromotionRedemptionActivity,
                            result.message,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: Exception) {
                // Catches exceptions raised outside requestRedemption, such as from
                // getAgentContactId, and restores the button the same way the failure branch does.
                withContext(Dispatchers.Main) {
                    binding.progressBar.visibility = View.GONE
                    binding.cancelButton.isEnabled = true
                    binding.cancelButton.text = "Redeem Now"
                    Toast.makeText(
                        this@PromotionRedemptionActivity,
                        "Failed to redeem: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun bindClickListeners() {
        binding.backButton.setOnClickListener {
            finish()
        }

        // cancelButton is the control that starts redemption; its restored label is "Redeem Now".
        binding.cancelButton.setOnClickListener {
            startRedeem()
        }
    }

    private fun showPromotionDetails() {
        // Fallback texts cover intents that carry an id but no title or message.
        binding.headerText.text = title ?: "🎉 Promotion Reward"
        binding.titleText.text = message ?: "You've been awarded a special promotion!"
        binding.progressBar.visibility = View.GONE
        binding.cancelButton.isEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPromotionRedemptionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Parse promotion data from intent
        promotionId = intent.getStringExtra("promotion_id")
        title = intent.getStringExtra("title")
        message = intent.getStringExtra("message")

        // finish() alone does not stop onCreate, so the return keeps the views from being filled
        // and the listeners from being bound.
        if (promotionId.isNullOrBlank()) {
            Toast.makeText(this, "Invalid promotion", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Initialize views
        showPromotionDetails()
        bindClickListeners()
    }
}

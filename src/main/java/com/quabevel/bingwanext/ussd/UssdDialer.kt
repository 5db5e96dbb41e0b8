package com.quabevel.bingwanext.ussd

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import app.diagnostics.AppLogger
import subscription.NotificationTypes

/**
 * USSD dialer.
 *
 * The subscription is resolved through the [SubscriptionManager], and both slot extras and a
 * resolved [PhoneAccountHandle] are attached, because different dialers honour different
 * SIM-selection cues: some read the bare extras, some need the handle on the
 * `android.telecom.extra.PHONE_ACCOUNT_HANDLE` key.
 */
class UssdDialer(private val context: Context) {

    private val logTag = "UssdDialer"

    /**
     * errorMessage is null on success and always set on failure.
     */
    data class DialResult(val success: Boolean, val errorMessage: String? = null)

    /**
     * Everything needed to place a USSD call.
     *
     * @param phoneAccountHandle the resolved phone account, null when none was resolved.
     * @param slotExtras slot extras covering the various dialers.
     * @param simSlotIndex the resolved 0-based SIM slot, null when no subscription is selected.
     * @param subscriptionId the resolved subscription, null when no subscription is selected.
     */
    private data class DialRouting(
        val phoneAccountHandle: PhoneAccountHandle?,
        val slotExtras: Bundle,
        val simSlotIndex: Int?,
        val subscriptionId: Int?
    )

    /**
     * Checks run in order and the first failure is returned: server mode, then CALL_PHONE, then
     * the USSD preconditions.
     */
    fun dial(ussdCode: String, subscriptionId: Int?): DialResult {
        // A SERVER phone never sends orders, so it refuses to dial even if a dial job
        // somehow reached this code.
        if (NotificationTypes.isServerMode(context)) {
            AppLogger.error(logTag, "SERVER_NEVER_DIALS: refused a dial on a SERVER phone", null, "USSD")
            return DialResult(success = false, errorMessage = "Server phone does not dial orders — a worker must run this job")
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return DialResult(success = false, errorMessage = "CALL_PHONE permission not granted.")
        }
        val precheck = UssdPreconditions.check(context)
        if (!precheck.ok) {
            return DialResult(success = false, errorMessage = precheck.reason ?: "USSD preconditions failed.")
        }

        /**
         * A bare '#' in a tel: URI would begin the fragment and be cut from the number, so it is
         * sent encoded: "*544#" becomes "tel:*544%23".
         */
        val uri = Uri.parse("tel:" + ussdCode.replace("#", Uri.encode("#")))
        val routing = resolveRouting(subscriptionId)

        // Preferred path: TelecomManager.placeCall with the PhoneAccountHandle + OUTGOING_CALL_EXTRAS.
        val placed = placeCallWithManager(uri, routing)
        /**
         * Null only means the TelecomManager path failed or is unavailable. A non-null result is
         * always a success and ends the dial here.
         */
        if (placed != null) return placed

        // Fallback: intent-based dial when TelecomManager is unavailable or placeCall failed.
        return dialWithIntent(uri, routing)
    }

    private fun resolveRouting(subscriptionId: Int?): DialRouting {
        val slotExtras = Bundle()
        return try {
            val subscriptionManager =
                context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            val activeInfos = subscriptionManager.activeSubscriptionInfoList
            // A null subscriptionId deliberately leaves SIM choice to the system default and
            // attaches no extras.
            if (activeInfos.isNullOrEmpty() || subscriptionId == null) {
                // No active SIMs or no explicit subscription: leave the dial on Android default.
                return DialRouting(null, slotExtras, simSlotIndex = null, subscriptionId = null)
            }
            // A requested subscription that is no longer active falls back to default routing
            // rather than failing the dial.
            val target = activeInfos.firstOrNull { it.subscriptionId == subscriptionId }
            if (target == null) {
                return DialRouting(null, slotExtras, simSlotIndex = null, subscriptionId = null)
            }
            putSlotExtras(slotExtras, target)
            val phoneAccountHandle = findPhoneAccount(target)
            DialRouting(
                phoneAccountHandle = phoneAccountHandle,
                slotExtras = slotExtras,
                simSlotIndex = target.simSlotIndex,
                subscriptionId = target.subscriptionId
            )
        } catch (e: SecurityException) {
            // Any failure while reading subscriptions degrades to default routing. The dial still
            // goes ahead.
            DialRouting(null, slotExtras, simSlotIndex = null, subscriptionId = null)
        } catch (e: Exception) {
            DialRouting(null, slotExtras, simSlotIndex = null, subscriptionId = null)
        }
    }

    /** Slot extras. The dialers' keys differ from one another — attach them all. */
    private fun putSlotExtras(extras: Bundle, subscriptionInfo: SubscriptionInfo) {
        val slotIndex = subscriptionInfo.simSlotIndex
        val subscriptionId = subscriptionInfo.subscriptionId
        // Every key gets the same slot or subscription value, because each dialer reads only the
        // keys it knows.
        extras.putInt("com.android.phone.extra.slot", slotIndex)
        extras.putInt("com.android.phone.extra.slot2", slotIndex)
        extras.putInt("slot", slotIndex)
        extras.putInt("simSlot", slotIndex)
        extras.putInt("simSlotIndex", slotIndex)
        extras.putInt("subscription", subscriptionId)
        extras.putInt("subId", subscriptionId)
        // Android 10+: the standard slot index extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            extras.putInt("android.telephony.extra.SLOT_INDEX", slotIndex)
        }
    }

    /**
     * Find a [PhoneAccountHandle] that matches [subscriptionInfo]. Strategy:
     *   1. Try to match by subscriptionId (id string).
     *   2. Fall back to positional index by SIM slot.
     *   3. Null if neither resolves; other dial paths still work.
     */
    private fun findPhoneAccount(subscriptionInfo: SubscriptionInfo): PhoneAccountHandle? {
        return try {
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE)
                as? TelecomManager ?: return null
            // Reading call-capable accounts needs READ_PHONE_STATE. Without it the handle is null,
            // and the slot extras alone steer the SIM.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return null
            }
            val accounts = telecomManager.callCapablePhoneAccounts
            if (accounts.isNullOrEmpty()) return null

            val subId = subscriptionInfo.subscriptionId
            val slotIdx = subscriptionInfo.simSlotIndex

            // Preferred: match by subscription-id string.
            val byId = accounts.firstOrNull { it.id == subId.toString() }
            if (byId != null) return byId

            // Fallback: positional match by SIM slot order.
            val byIndex = if (slotIdx < accounts.size) accounts[slotIdx] else null
            if (byIndex != null) return byIndex

            null
        } catch (e: SecurityException) {
            null
        } catch (e: Exception) {
            null
        }
    }

    /** Dial through [TelecomManager] with a populated handle + slot extras. Null on failure. */
    private fun placeCallWithManager(uri: Uri, routing: DialRouting): DialResult? {
        val telecomManager = context.getSystemService(Context.TELECOM_SERVICE)
            as? TelecomManager ?: return null
        return try {
            val extras = Bundle()
            routing.phoneAccountHandle?.let {
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it)
            }
            if (!routing.slotExtras.isEmpty) {
                // When no subscription was resolved, the slot extras are empty and the call
                // carries no outgoing extras. Otherwise it gets its own copy of the extras.
                extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, Bundle(routing.slotExtras))
            }
            // Success means placeCall accepted the request, not that the USSD session finished.
            telecomManager.placeCall(uri, extras)
            DialResult(success = true)
        } catch (e: SecurityException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: Exception) {
            null
        }
    }

    /** Last-resort: fire a plain ACTION_CALL intent with the same routing extras. */
    private fun dialWithIntent(uri: Uri, routing: DialRouting): DialResult {
        val intent = Intent(Intent.ACTION_CALL, uri).apply {
            // Starting an activity from a context that is not an Activity requires a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtras(routing.slotExtras)
            routing.phoneAccountHandle?.let {
                putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it)
            }
        }
        return try {
            context.startActivity(intent)
            DialResult(success = true)
        } catch (e: Exception) {
            DialResult(success = false, errorMessage = "Failed to dial USSD: ${e.message}")
        }
    }
}

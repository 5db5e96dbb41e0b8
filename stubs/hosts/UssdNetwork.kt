// Stand-in for the mobile network's USSD service and the phone app's USSD dialog. A dialled code
// (TelecomManager.placeCall, as UssdDialer dials) opens a session that shows the menu text of the
// menu table as a USSD dialog: the node tree of the accessibility service's active window (a
// message, a reply field with Cancel/Send, or just OK at the end), announced by a window-state
// event. Text typed into the field and Send move to the next menu. A whole code ("*544*1*07..#")
// walks the table in one go; TelephonyManager.sendUssdRequest gets that reply by its callback.
// Menus are keyed by the code and the replies so far ("*544#", "*544#>1", "*544#>1>0712345678");
// a menu no key extends is a final reply; a code or reply the table lacks gets an MMI error.
// connect() switches the app's accessibility service on and binds it as the system would.
// Register the two shadows with @Config(shadows = [UssdNetwork.Telecom::class, UssdNetwork.Telephony::class]).
package stubs.hosts

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.ShadowTelephonyManager

class UssdNetwork(private val menus: Map<String, String>) {

    /** Every code dialled and every reply sent, in order. */
    val log = mutableListOf<String>()
    private var service: AccessibilityService? = null
    private var path: String? = null
    private var typed = ""

    init {
        current = this
    }

    /** Switches the app's accessibility service on in the system settings and binds it. */
    fun connect(context: Context): AccessibilityService {
        val info = context.packageManager.queryIntentServices(
            Intent("android.accessibilityservice.AccessibilityService").setPackage(context.packageName), 0
        ).single().serviceInfo
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "${info.packageName}/${info.name}")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<AccessibilityService>
        val bound = Robolectric.buildService(type).create().get()
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(bound)
        service = bound
        return bound
    }

    /** The reply to a whole code, walking its segments through the menu table. */
    fun request(code: String): String {
        val parts = code.removePrefix("*").removeSuffix("#").split("*")
        val key = (listOf("*${parts[0]}#") + parts.drop(1)).joinToString(">")
        return menus[key] ?: MMI_ERROR
    }

    private fun dial(code: String) {
        log += code
        val parts = code.removePrefix("*").removeSuffix("#").split("*")
        path = (listOf("*${parts[0]}#") + parts.drop(1)).joinToString(">")
        show()
    }

    private fun reply(text: String) {
        log += text
        path = "$path>$text"
        show()
    }

    private fun show() {
        val key = path ?: return
        val text = menus[key] ?: MMI_ERROR
        val final = menus.keys.none { it.startsWith("$key>") }
        val root = node("android.app.AlertDialog", null)
        shadowOf(root).addChild(node("android.widget.TextView", text))
        if (final) {
            shadowOf(root).addChild(button("OK") { close() })
        } else {
            typed = ""
            val input = node("android.widget.EditText", "").apply { isEditable = true }
            shadowOf(input).setOnPerformActionListener { action, args ->
                if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                    typed = args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)?.toString() ?: ""
                }
                true
            }
            shadowOf(root).addChild(input)
            shadowOf(root).addChild(button("Cancel") { close() })
            shadowOf(root).addChild(button("Send") { reply(typed) })
        }
        display(root)
    }

    private fun close() {
        path = null
        display(null)
    }

    /** Puts the dialog on screen on the main thread and tells the accessibility service. */
    private fun display(root: AccessibilityNodeInfo?) {
        Handler(Looper.getMainLooper()).post {
            val bound = service ?: return@post
            shadowOf(bound).setRootInActiveWindow(root)
            if (root != null) {
                bound.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                    packageName = PHONE_PACKAGE
                })
            }
        }
    }

    private fun node(className: String, text: String?) = AccessibilityNodeInfo.obtain().apply {
        this.className = className
        packageName = PHONE_PACKAGE
        if (text != null) this.text = text
    }

    private fun button(label: String, onClick: () -> Unit) = node("android.widget.Button", label).apply {
        isClickable = true
        shadowOf(this).setOnPerformActionListener { action, _ ->
            if (action == AccessibilityNodeInfo.ACTION_CLICK) onClick()
            true
        }
    }

    /** Placing a call to a USSD code reaches the network. */
    @Implements(TelecomManager::class)
    class Telecom : ShadowTelecomManager() {
        @Implementation
        override fun placeCall(address: Uri, extras: Bundle?) {
            super.placeCall(address, extras)
            current?.dial(Uri.decode(address.schemeSpecificPart))
        }
    }

    /** A silent USSD request is answered through its callback, on the caller's handler. */
    @Implements(TelephonyManager::class)
    class Telephony : ShadowTelephonyManager() {
        @Implementation
        fun sendUssdRequest(ussdRequest: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
            val network = current
            handler.post {
                if (network == null) {
                    callback.onReceiveUssdResponseFailed(realTelephonyManager, ussdRequest, TelephonyManager.USSD_RETURN_FAILURE)
                } else {
                    network.log += ussdRequest
                    callback.onReceiveUssdResponse(realTelephonyManager, ussdRequest, network.request(ussdRequest))
                }
            }
        }
    }

    companion object {
        const val PHONE_PACKAGE = "com.android.phone"
        const val MMI_ERROR = "Connection problem or invalid MMI code."

        @Volatile
        var current: UssdNetwork? = null
    }
}

package app.orders

import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/**
 * The phone's SMS service, which Robolectric lacks: it splits a text into SMS parts as the radio
 * does (160 GSM characters in one SMS, 153 a part; 70 and 67 for other text); sending is
 * Robolectric's own record of sent texts.
 */
@Implements(SmsManager::class)
class SimSms : ShadowSmsManager() {
    @Implementation
    fun divideMessage(text: String): ArrayList<String> {
        val (single, part) = if (text.all { it.code in 10..126 }) 160 to 153 else 70 to 67
        return ArrayList(if (text.length <= single) listOf(text) else text.chunked(part))
    }
}

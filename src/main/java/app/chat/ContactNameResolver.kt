/*
 * Turns a phone number into a display label. It looks first in the app's customer table and then
 * in the device contacts, trying the number in several local and country-code forms. When nothing
 * matches, the number comes back unchanged.
 */
package app.chat

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import com.quabevel.bingwanext.data.local.DatabaseProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

object ContactNameResolver {
    fun resolveContactName(context: Context, phone: String): String {
        // A blank input skips both lookups and is returned as given.
        if (phone.isBlank()) return phone

        // Phone number variants (local "0" prefix and "254" prefix) used for lookup
        val variants = mutableListOf<String>()
        // The number as given goes first. For example, "254712345678" yields ["254712345678",
        // "0712345678"], "0712345678" yields ["0712345678", "254712345678"], and "+254712345678"
        // yields three: itself, "0712345678" and "254712345678".
        variants.add(phone)
        if (phone.startsWith("254")) variants.add("0" + phone.substring(3))
        else if (phone.startsWith("+254")) variants.add("0" + phone.substring(4))

        if (phone.startsWith("0")) variants.add("254" + phone.substring(1))
        else if (phone.startsWith("+254")) variants.add(phone.substring(1))

        // distinct keeps first-seen order, so the original form is still tried first.
        val cleanVariants = variants.filterNotNull().distinct()
        
        // 1. Try the customer database
        try {
            val dao = DatabaseProvider.get(context).customerDao()
            
            // This blocks the calling thread until the IO lookups end. The first variant whose
            // customer has a non-blank name wins.
            val customerName = kotlinx.coroutines.runBlocking(Dispatchers.IO) {
                cleanVariants.firstNotNullOfOrNull { dao.getByPhone(it)?.name?.takeIf { n -> n.isNotBlank() } }
            }
            
            if (customerName != null) {
                // A match in either source is labelled with the original input, not the variant
                // that matched.
                return "$customerName ($phone)"
            }
        } catch (e: Exception) {
            // Ignore
        }

        // 2. Fallback to System Contacts
        try {
            // Each variant is a separate query. The first non-blank display name returns at once.
            for (variant in cleanVariants) {
                val uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(variant)
                )
                context.contentResolver.query(
                    uri,
                    arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val systemName = cursor.getString(0)
                        if (!systemName.isNullOrBlank()) {
                            return "$systemName ($phone)"
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
        
        // Reached when both sources found no name or threw.
        return phone
    }
}

/*
 * Turns a payment's raw phone and name into a customer row keyed by the canonical 254-prefixed
 * number. PhoneNormalizer supplies both the key and the stored local form.
 */
package customer.phone

import com.quabevel.bingwanext.data.local.dao.CustomerDao
import com.quabevel.bingwanext.data.local.entity.CustomerEntity

object CustomerSync {

    // Records a customer seen in a payment: refreshes an existing one or inserts a new one.
    suspend fun syncCustomer(
        dao: CustomerDao,
        rawPhone: String?,
        customerNameRaw: String?,
        nowMs: Long,
        origin: String
    ) {
        // A null, blank or digitless phone ends the sync without writing anything.
        val phone = PhoneNormalizer.normalize(rawPhone) ?: return
        if (phone == "UNKNOWN" || customerNameRaw == "Subscription Payment") return

        val clean = PhoneNormalizer.toLocalForm(phone)

        // An existing row only gets its last-seen time and name refreshed. Its origin and local
        // form stay as first inserted.
        if (dao.exists(phone)) {
            dao.touchLastSeen(phone, nowMs, customerNameRaw)
            return
        }

        dao.upsert(
            CustomerEntity(
                phone,
                customerNameRaw,
                clean,
                0L,
                0,
                nowMs,
                origin
            )
        )
    }
}

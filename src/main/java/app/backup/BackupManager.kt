/*
 * Exports chosen parts of the app database and one preferences file into a single JSON document,
 * and reads part of that document back. createBackup runs a fixed series of category checks. Each
 * check adds one or two named arrays, or an object for statistics, to a root that also records a
 * version, the export time and the requested categories. It then writes the file to app-specific
 * external storage and returns a shareable content URI. restoreBackup parses such a file and
 * writes offers, transactions, blocked numbers, templates and customers in that order. Both switch
 * to the IO dispatcher and turn a top-level failure into a return value instead of throwing.
 */
package app.backup

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.AutoReplyTemplateEntity
import com.quabevel.bingwanext.data.local.entity.BlockedCustomerEntity
import com.quabevel.bingwanext.data.local.entity.CustomerEntity
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.TemplateType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Needs a Context for preferences, file storage, the content resolver and the FileProvider URI;
 * every DAO used below comes from the one database handle obtained at construction.
 */
class BackupManager(private val context: Context) {
    private val database: AppDatabase = DatabaseProvider.get(context)

    /**
     * Minute resolution: two backups with the same category list made within one minute get the
     * same file name, and the later writeText replaces the earlier file.
     */
    private fun formatTimestamp(): String =
        SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(Date())

    /**
     * Each string in selectedCategories turns on one block below. Matching uses exact,
     * case-sensitive List.contains, so a string that matches no block is still recorded in the
     * category list and the file name but adds no data. Any exception, from the database or the
     * file system, yields null, so a null result carries no reason.
     */
    suspend fun createBackup(
        selectedCategories: List<String>
    ): Uri? = withContext(Dispatchers.IO) {
        try {
            // The root holds format version 2 and the export time in epoch milliseconds;
            // restoreBackup reads neither field nor the category list.
            val backup = JSONObject().apply {
                put("version", 2)
                put("timestamp", System.currentTimeMillis())
                put("selectedCategories", JSONArray(selectedCategories))
            }

            // Only the first 10,000 rows returned at offset 0 are exported. With org.json, put
            // with a null value removes the key, so nullable columns are simply absent from the
            // object for rows where they are null.
            if (selectedCategories.contains("transactions")) {
                val transactionsArray = JSONArray()
                val runs = database.parsedMessageDao().getAllTransactions(limit = 10000, offset = 0)
                runs.forEach { run ->
                    val obj = JSONObject().apply {
                        put("receipt", run.receipt)
                        put("amountCents", run.amountCents)
                        put("msisdn", run.msisdn)
                        put("customerName", run.customerName)
                        put("raw", run.raw)
                        put("receivedAt", run.receivedAt)
                        put("status", run.status)
                        put("offerId", run.offerId)
                        put("offerName", run.offerName)
                        put("errorType", run.errorType)
                        put("errorMessage", run.errorMessage)
                        // offerName, errorType, errorMessage and retryCount are written but not
                        // read back by restoreBackup, so restored rows get whatever the
                        // ParsedMessageEntity constructor supplies for them.
                        put("retryCount", run.retryCount)
                    }
                    transactionsArray.put(obj)
                }
                backup.put("transactions", transactionsArray)
            }

            // Subscriptions
            if (selectedCategories.contains("subscriptions")) {
                val subsArray = JSONArray()
                val subs = database.subscriptionDao().getAllSubscriptionsSync()
                subs.forEach { sub ->
                    val obj = JSONObject().apply {
                        put("planType", sub.planType)
                        put("remainingTasks", sub.remainingTasks)
                        put("totalTasks", sub.totalTasks)
                        put("endDate", sub.endDate)
                        put("createdAt", sub.createdAt)
                        put("isActive", sub.isActive)
                    }
                    subsArray.put(obj)
                }
                backup.put("subscriptions", subsArray)
            }

            // Subscription transactions
            if (selectedCategories.contains("subscriptions")) {
                val subTxArray = JSONArray()
                database.subscriptionTransactionDao().getAll().forEach { t ->
                    subTxArray.put(JSONObject().apply {
                        put("receipt", t.receipt)
                        put("planType", t.planType)
                        put("amountKes", t.amountKes)
                        put("status", t.status)
                        put("createdAt", t.createdAt)
                    })
                }
                backup.put("subscriptionTransactions", subTxArray)
            }

            // Enums are stored by constant name so restoreBackup can rebuild them with valueOf; a
            // name that no longer matches a constant makes that row fail on restore.
            if (selectedCategories.contains("offers")) {
                val offersArray = JSONArray()
                database.offerDao().getAll().forEach { o ->
                    offersArray.put(JSONObject().apply {
                        put("id", o.id)
                        put("name", o.name)
                        put("priceCents", o.priceCents)
                        put("ussdTemplate", o.ussdTemplate)
                        put("isActive", o.isActive)
                        put("isChatVisible", o.isChatVisible)
                        put("isOnlineVisible", o.isOnlineVisible)
                        put("category", o.category.name)
                        put("deliveryMethod", o.deliveryMethod.name)
                    })
                }
                backup.put("offers", offersArray)
            }

            // Blocked customers are exported together with the offers category
            if (selectedCategories.contains("offers")) {
                val blockedArray = JSONArray()
                database.blockedCustomerDao().getAllBlockedSync().forEach { b ->
                    blockedArray.put(JSONObject().apply {
                        put("msisdn", b.msisdn)
                        put("reason", b.reason)
                        put("blockedAt", b.blockedAt)
                    })
                }
                backup.put("blocked", blockedArray)
            }

            // Anomalies and the commissions below are capped at 5,000 rows per DAO call, and
            // neither array is restored.
            if (selectedCategories.contains("logs")) {
                val anomaliesArray = JSONArray()
                database.anomalyDao().getRecentAnomalies(5000).forEach { a ->
                    anomaliesArray.put(JSONObject().apply {
                        put("category", a.category)
                        put("message", a.message)
                        put("severity", a.severity)
                        put("createdAt", a.createdAt)
                        put("stackTrace", a.stackTrace)
                    })
                }
                backup.put("anomalies", anomaliesArray)
            }

            if (selectedCategories.contains("commissions")) {
                val commissionsArray = JSONArray()
                database.commissionEntryDao().recent(5000).forEach { c ->
                    commissionsArray.put(JSONObject().apply {
                        put("msisdn", c.msisdn)
                        put("amountCents", c.amountCents)
                        put("message", c.message)
                        put("receivedAt", c.receivedAt)
                        put("receipt", c.receipt)
                    })
                }
                backup.put("commissions", commissionsArray)
            }

            if (selectedCategories.contains("scheduled")) {
                val scheduledArray = JSONArray()
                database.scheduledTransactionDao().getAllSync().forEach { s ->
                    scheduledArray.put(JSONObject().apply {
                        put("phone", s.phone)
                        put("offerId", s.offerId)
                        put("offerName", s.offerName)
                        put("scheduledAt", s.scheduledAt)
                        put("status", s.status)
                        put("createdAt", s.createdAt)
                    })
                }
                backup.put("scheduled", scheduledArray)
            }

            // Copies each app_stats entry whose value is an Int, Long, Float, Boolean or String.
            // The when has no else branch, so a value of any other type, such as a string set, is
            // dropped without error. The result is an object keyed by preference name, not an
            // array.
            if (selectedCategories.contains("statistics")) {
                val prefs = context.getSharedPreferences(
                    "app_stats",
                    Context.MODE_PRIVATE
                )
                val statsObj = JSONObject()
                prefs.all.forEach { (k, v) ->
                    when (v) {
                        is Int -> statsObj.put(k, v)
                        is Long -> statsObj.put(k, v)
                        is Float -> statsObj.put(k, v)
                        is Boolean -> statsObj.put(k, v)
                        is String -> statsObj.put(k, v)
                    }
                }
                backup.put("statistics", statsObj)
            }

            if (selectedCategories.contains("customers")) {
                val customersArray = JSONArray()
                database.customerDao().getAll(limit = 10_000).forEach { c ->
                    customersArray.put(JSONObject().apply {
                        put("phone", c.phone)
                        put("name", c.name)
                        put("localPhone", c.localPhone)
                        put("totalSpentCents", c.totalSpentCents)
                        put("transactionCount", c.transactionCount)
                        put("lastSeen", c.lastSeen)
                        put("source", c.source)
                    })
                }
                backup.put("customers", customersArray)
            }

            // offerId is written only when it is non-null, which lets restoreBackup use has() to
            // choose between a number and null.
            if (selectedCategories.contains("autoReplyTemplates")) {
                val templatesArray = JSONArray()
                database.autoReplyTemplateDao().getAll().forEach { t ->
                    templatesArray.put(JSONObject().apply {
                        put("type", t.type.name)
                        put("title", t.title)
                        put("message", t.message)
                        put("isDefault", t.isDefault)
                        put("isActive", t.isActive)
                        put("isUserModified", t.isUserModified)
                        t.offerId?.let { put("offerId", it) }
                    })
                }
                backup.put("autoReplyTemplates", templatesArray)
            }

            // Chat sessions + orders
            if (selectedCategories.contains("chatData")) {
                // chatData yields two arrays, sessions and orders, each capped at 5,000 rows;
                // restoreBackup reads neither of them.
                val sessionsArray = JSONArray()
                database.chatSessionDao().getAll(limit = 5_000).forEach { s ->
                    sessionsArray.put(JSONObject().apply {
                        put("customerMsisdn", s.customerMsisdn)
                        put("workerDeviceId", s.workerDeviceId)
                        put("state", s.state)
                        put("selectedOfferId", s.selectedOfferId)
                        put("selectedOfferName", s.selectedOfferName)
                        put("selectedOfferPriceCents", s.selectedOfferPriceCents)
                        put("recipientMsisdn", s.recipientMsisdn)
                        put("createdAt", s.createdAt)
                        put("updatedAt", s.updatedAt)
                        put("expiresAt", s.expiresAt)
                    })
                }
                backup.put("chatSessions", sessionsArray)

                val ordersArray = JSONArray()
                database.chatOrderDao().getAll(limit = 5_000).forEach { o ->
                    ordersArray.put(JSONObject().apply {
                        put("sessionId", o.sessionId)
                        put("customerMsisdn", o.customerMsisdn)
                        put("recipientMsisdn", o.recipientMsisdn)
                        put("offerId", o.offerId)
                        put("offerName", o.offerName)
                        put("amountCents", o.amountCents)
                        put("status", o.status)
                        put("mpesaReceipt", o.mpesaReceipt)
                        put("createdAt", o.createdAt)
                        put("paidAt", o.paidAt)
                        put("fulfilledAt", o.fulfilledAt)
                        put("errorMessage", o.errorMessage)
                    })
                }
                backup.put("chatOrders", ordersArray)
            }

            // The joined category list is cut to 30 characters. For example, transactions,
            // subscriptions and offers become "transactions_subscriptions_off", so different long
            // selections can share this part and only the timestamp tells them apart.
            val fileName = "mybingwa_backup_${selectedCategories.joinToString("_").take(30)}_${
                formatTimestamp()
            }.json"
            val dir = File(context.getExternalFilesDir(null), "backups")
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, fileName)

            // The whole document is built in memory and written in one call with two-space
            // indentation.
            file.writeText(backup.toString(2))
            // The authority is the package name plus .fileprovider. It must match a declared
            // FileProvider whose paths cover this folder; otherwise getUriForFile throws and the
            // function returns null.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns a Pair of a success flag and a message. Only the offers, transactions, blocked,
     * autoReplyTemplates and customers arrays are read; other keys are ignored, and a missing
     * array is skipped. Rows are written one at a time with no enclosing transaction, so rows
     * stored before a failure stay in place.
     */
    suspend fun restoreBackup(uri: Uri) = withContext(Dispatchers.IO) {
        try {
            // A null stream gives the read-failure message, while a thrown exception, such as for
            // a missing file, reaches the outer catch.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return@withContext (
                false to
                "Failed to read file"
            )

            // The whole file is read into memory, and use closes the reader. Text that is not a
            // JSON object makes JSONObject throw, which ends the restore with false.
            val jsonString = inputStream.bufferedReader().use { it.readText() }
            val backup = JSONObject(jsonString)

            val offerDao = database.offerDao()

            var transactionsCount = 0
            var offersCount = 0

            val offersArray = backup.optJSONArray("offers")
            if (offersArray != null) {
                for (i in 0 until offersArray.length()) {
                    try {
                        val offerObj = offersArray.getJSONObject(i)
                        // A missing category or delivery method falls back to DATA or EXPRESS. A
                        // name that is not a constant makes valueOf throw, and the row is skipped.
                        val category = OfferCategory.valueOf(offerObj.optString("category", "DATA"))

                        val deliveryMethod = DeliveryMethod.valueOf(offerObj.optString("deliveryMethod", "EXPRESS"))

                        // name, ussdTemplate and priceCents are read with get*, so a row lacking
                        // any of them is skipped; the exported id is reused, or 0 when the key is
                        // absent.
                        val offer = OfferEntity(
                            id = offerObj.optLong("id", 0),
                            name = offerObj.getString("name"),
                            ussdTemplate = offerObj.getString("ussdTemplate"),
                            priceCents = offerObj.getLong("priceCents"),
                            category = category,
                            deliveryMethod = deliveryMethod,
                            isActive = offerObj.optBoolean("isActive", true),
                            isChatVisible = offerObj.optBoolean("isChatVisible", false),
                            isOnlineVisible = offerObj.optBoolean("isOnlineVisible", false)
                        )
                        offerDao.upsert(offer)
                        offersCount++
                    } catch (e: Exception) {
                    }
                }
            }

            val transactionsArray = backup.optJSONArray("transactions")
            if (transactionsArray != null) {
                val runDao = database.parsedMessageDao()
                for (i in 0 until transactionsArray.length()) {
                    try {
                        val txObj = transactionsArray.getJSONObject(i)
                        // createBackup leaves the key out for a null receipt, and optString then
                        // returns "", so such a row is skipped.
                        val receipt = txObj.optString("receipt").ifEmpty { null } ?: continue
                        // Check if transaction already exists by receipt
                        val existing = runDao.getByReceipt(receipt)
                        // An existing row is left as it is, not overwritten, so restoring the same
                        // file a second time adds no transactions and counts none.
                        if (existing != null) continue

                        // isNull is true both for a missing key and for an explicit JSON null, so
                        // both cases give null for customerName and offerId; receivedAt falls back
                        // to the restore time, and status to SUCCESS.
                        val tx = ParsedMessageEntity(
                            receipt = receipt,
                            amountCents = txObj.optLong("amountCents", 0L),
                            msisdn = txObj.optString("msisdn", ""),
                            customerName = if (txObj.isNull("customerName")) null else txObj.optString("customerName"),
                            raw = txObj.optString("raw", "Restored"),
                            receivedAt = txObj.optLong("receivedAt", System.currentTimeMillis()),
                            status = txObj.optString("status", "SUCCESS"),
                            offerId = if (txObj.isNull("offerId")) null else txObj.getLong("offerId")
                        )
                        runDao.insert(tx)
                        transactionsCount++
                    } catch (e: Exception) {
                    }
                }
            }

            // Blocked numbers are written with block() but never counted, so the final message
            // does not mention them; msisdn is required, and reason defaults to an empty string.
            val blockedArray = backup.optJSONArray("blocked")
            if (blockedArray != null) {
                val blockedDao = database.blockedCustomerDao()
                for (i in 0 until blockedArray.length()) {
                    try {
                        val blockedObj = blockedArray.getJSONObject(i)
                        val blocked = BlockedCustomerEntity(
                            msisdn = blockedObj.getString("msisdn"),
                            reason = blockedObj.optString("reason", ""),
                            blockedAt = blockedObj.optLong("blockedAt", System.currentTimeMillis())
                        )
                        blockedDao.block(blocked)
                    } catch (e: Exception) {
                    }
                }
            }

            val templatesArray = backup.optJSONArray("autoReplyTemplates")
            var templatesCount = 0
            if (templatesArray != null) {
                val templateDao = database.autoReplyTemplateDao()
                for (i in 0 until templatesArray.length()) {
                    try {
                        val templateObj = templatesArray.getJSONObject(i)
                        // type must name a TemplateType constant, and title and message are
                        // required. Templates go through insert with no prior lookup, so whether a
                        // repeat restore duplicates them depends on the DAO's conflict handling.
                        val template = AutoReplyTemplateEntity(
                            type = TemplateType.valueOf(templateObj.getString("type")),
                            title = templateObj.getString("title"),
                            message = templateObj.getString("message"),
                            isDefault = templateObj.optBoolean("isDefault", false),
                            isActive = templateObj.optBoolean("isActive", true),
                            isUserModified = templateObj.optBoolean("isUserModified", false),
                            offerId = if (templateObj.has("offerId")) templateObj.getLong("offerId") else null
                        )
                        templateDao.insert(template)
                        templatesCount++
                    } catch (e: Exception) {
                    }
                }
            }

            val customersArray = backup.optJSONArray("customers")
            var customersCount = 0
            if (customersArray != null) {
                val customerDao = database.customerDao()
                for (i in 0 until customersArray.length()) {
                    try {
                        val customerObj = customersArray.getJSONObject(i)
                        // phone is the only required field. source defaults to IMPORTED, and a
                        // missing or JSON-null name or localPhone becomes null before the row goes
                        // through upsert.
                        val customer = CustomerEntity(
                            phone = customerObj.getString("phone"),
                            name = if (customerObj.isNull("name")) null else customerObj.optString("name"),
                            localPhone = if (customerObj.isNull("localPhone")) null else customerObj.optString("localPhone"),
                            totalSpentCents = customerObj.optLong("totalSpentCents", 0L),
                            transactionCount = customerObj.optInt("transactionCount", 0),
                            lastSeen = customerObj.optLong("lastSeen", 0L),
                            source = customerObj.optString("source", "IMPORTED")
                        )
                        customerDao.upsert(customer)
                        customersCount++
                    } catch (e: Exception) {
                    }
                }
            }

            // Each figure counts only successful writes.
            true to "Restored $transactionsCount transactions, $offersCount offers, $templatesCount templates, $customersCount customers."
        } catch (e: Exception) {
            // Reached for an unreadable stream, invalid JSON or a failure outside the per-row
            // blocks; an exception with no message produces the text "Error: null".
            false to "Error: ${e.message}"
        }
    }
}

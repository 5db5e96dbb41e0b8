/*
 * Stores the auto-reply message templates through AutoReplyTemplateDao and holds the built-in
 * default titles and bodies used to seed and restore them. Every suspend method moves its DAO work
 * onto Dispatchers.IO. observeTemplates returns the DAO's Flow as is, and getTemplateBody reads
 * only the in-memory map. Seeding happens in two ways: ensureTemplatesExist adds six types only
 * when no row of that type exists, and resetUnmodifiedDefaults deletes through the DAO and then
 * inserts twelve defaults with no such check. resetTemplateToDefault rewrites one row from the
 * companion maps, and the default texts repeat with the same wording in all three places.
 */
package app.autoreply

import android.content.Context
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.dao.AutoReplyTemplateDao
import com.quabevel.bingwanext.data.local.entity.AutoReplyTemplateEntity
import com.quabevel.bingwanext.data.local.entity.TemplateType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * Holds no mutable state beyond the DAO reference. The built-in texts live in the companion object
 * and are shared by every instance.
 */
class AutoReplyTemplateRepository(context: Context) {
    /**
     * Looked up once, at construction, from DatabaseProvider.get(context). Every method below goes
     * through this one DAO.
     */
    private val templateDao: AutoReplyTemplateDao = DatabaseProvider.get(context).autoReplyTemplateDao()

    /**
     * Not suspend and not moved to Dispatchers.IO here. The returned Flow is the DAO's own, so
     * when and on which thread it queries is decided by the DAO and the collector.
     */
    fun observeTemplates(): Flow<List<AutoReplyTemplateEntity>> = templateDao.observeTemplates()

    /**
     * Passes the whole entity to the DAO on the IO dispatcher. The caller suspends until the
     * delete call returns.
     */
    suspend fun deleteTemplate(entity: AutoReplyTemplateEntity) {
        withContext(Dispatchers.IO) {
            templateDao.delete(entity)
        }
    }


    /**
     * Get template body for a given type
     */
    fun getTemplateBody(type: TemplateType): String? {
        // Reads the built-in map, not the database, so edits a user saved are not seen here. A
        // type without a map entry gives null; for example, FALLBACK_NOTIFICATION is seeded by
        // ensureTemplatesExist but is not in the map.
        return templateBodies[type]
    }

    /**
     * Ensures that all required default templates exist in the database.
     */
    suspend fun ensureTemplatesExist() {
        // Only six types are checked here. SUCCESS, FAILURE, RETRY, OFFER_UNAVAILABLE,
        // ALREADY_RECOMMENDED, APP_PAUSED and BLACKLISTED are added only by
        // insertDefaultTemplatesSuspend.
        withContext(Dispatchers.IO) {
            // One timestamp for the whole call, so every row this call inserts gets the same
            // createdAt and updatedAt.
            val now = System.currentTimeMillis()

            // Check if TOPUP_SUGGESTION template exists
            val topUpTemplate = templateDao.getAllTemplatesByType(TemplateType.TOPUP_SUGGESTION)
            // Any row of this type blocks the insert, whether active, inactive or edited by the
            // user, so repeated calls add nothing. The next call re-creates the type only after
            // every row of it is gone.
            if (topUpTemplate.isEmpty()) {
                templateDao.insert(
                    AutoReplyTemplateEntity(
                        type = TemplateType.TOPUP_SUGGESTION,
                        title = "Top-Up Suggestion (Already Purchased)",
                        message = "Hi <firstName>, you've already received <offerName> today. To upgrade, top up: <topupOptions>. Receipt: <mpesaCode>.",
                        createdAt = now,
                        updatedAt = now,
                        isDefault = true,
                        isActive = true,
                        isUserModified = false
                    )
                )
            }

            // Check if UNMATCHED_TOPUP_SUGGESTION template exists
            val unmatchedTemplate = templateDao.getAllTemplatesByType(TemplateType.UNMATCHED_TOPUP_SUGGESTION)
            // Each type is checked and inserted on its own, so a missing type is added even when
            // the others already exist.
            if (unmatchedTemplate.isEmpty()) {
                templateDao.insert(
                    AutoReplyTemplateEntity(
                        type = TemplateType.UNMATCHED_TOPUP_SUGGESTION,
                        title = "Top-Up Suggestion (Unmatched Payment)",
                        message = "Hi <firstName>, your payment of Ksh <amount> doesn't match any available offer. Top up to get: <topupOptions>. Receipt: <mpesaCode>.",
                        createdAt = now,
                        updatedAt = now,
                        isDefault = true,
                        isActive = true,
                        isUserModified = false
                    )
                )
            }

            // Check if RESCHEDULE_NOTIFICATION template exists
            val rescheduleTemplate = templateDao.getAllTemplatesByType(TemplateType.RESCHEDULE_NOTIFICATION)
            if (rescheduleTemplate.isEmpty()) {
                templateDao.insert(
                    AutoReplyTemplateEntity(
                        type = TemplateType.RESCHEDULE_NOTIFICATION,
                        title = "Auto-Reschedule Notification",
                        message = "Hi <firstName>, your <offerName> bundle is currently unavailable (already purchased today). We've scheduled it for <rescheduleTime>. Receipt: <mpesaCode>.",
                        createdAt = now,
                        updatedAt = now,
                        isDefault = true,
                        isActive = true,
                        isUserModified = false
                    )
                )
            }

            // Check if RESCHEDULE_SUCCESS template exists
            val rescheduleSuccessTemplate = templateDao.getAllTemplatesByType(TemplateType.RESCHEDULE_SUCCESS)
            if (rescheduleSuccessTemplate.isEmpty()) {
                templateDao.insert(
                    AutoReplyTemplateEntity(
                        type = TemplateType.RESCHEDULE_SUCCESS,
                        title = "Auto-Reschedule Success",
                        message = "Great news <firstName>! Your rescheduled <offerName> bundle has been processed successfully. Receipt: <mpesaCode>. Enjoy your bundle!",
                        createdAt = now,
                        updatedAt = now,
                        isDefault = true,
                        isActive = true,
                        isUserModified = false
                    )
                )
            }

            // Check if RESCHEDULE_FINAL_FAILURE template exists
            val rescheduleFailureTemplate = templateDao.getAllTemplatesByType(TemplateType.RESCHEDULE_FINAL_FAILURE)
            if (rescheduleFailureTemplate.isEmpty()) {
                templateDao.insert(
                    AutoReplyTemplateEntity(
                        type = TemplateType.RESCHEDULE_FINAL_FAILURE,
                        title = "Auto-Reschedule Final Failure",
                        message = "Hello <firstName>, we've tried to process your <offerName> bundle for <rescheduleAttempts> days but it remains unavailable. Please contact support. Receipt: <mpesaCode>.",
                        createdAt = now,
                        updatedAt = now,
                        isDefault = true,
                        isActive = true,
                        isUserModified = false
                    )
                )
            }

            // Check if FALLBACK_NOTIFICATION template exists
            val fallbackTemplate = templateDao.getAllTemplatesByType(TemplateType.FALLBACK_NOTIFICATION)
            // FALLBACK_NOTIFICATION is seeded only here. It is absent from
            // insertDefaultTemplatesSuspend and from both companion maps, so
            // resetUnmodifiedDefaults does not re-create it and resetTemplateToDefault returns
            // null for it.
            if (fallbackTemplate.isEmpty()) {
                templateDao.insert(
                    AutoReplyTemplateEntity(
                        type = TemplateType.FALLBACK_NOTIFICATION,
                        title = "Auto-Fallback Notification",
                        message = "Hi <firstName>, your <originalOfferName> bundle was already purchased today. We've processed <offerName> for you instead. Receipt: <mpesaCode>.",
                        createdAt = now,
                        updatedAt = now,
                        isDefault = true,
                        isActive = true,
                        isUserModified = false
                    )
                )
            }
        }
    }

    /**
     * Get templates linked to a specific offer
     */
    suspend fun getTemplatesByOfferId(offerId: Long): List<AutoReplyTemplateEntity> {
        // Runs the DAO query on IO and returns its list unchanged, which may be empty. Which rows
        // count as linked to the offer is decided by the stored rows and the query.
        return withContext(Dispatchers.IO) {
            templateDao.getTemplatesByOfferId(offerId)
        }
    }

    /**
     * Which rows count as active is decided by the DAO query. Nothing here falls back to the
     * built-in bodies when the list comes back empty.
     */
    suspend fun getActiveTemplatesByType(type: TemplateType): List<AutoReplyTemplateEntity> {
        return withContext(Dispatchers.IO) {
            templateDao.getActiveTemplatesByType(type)
        }
    }

    /**
     * Both steps run in one IO block, deletion first. The new rows carry isUserModified = false.
     * Reversing the order could let the delete match and remove the rows just inserted.
     */
    suspend fun resetUnmodifiedDefaults() {
        withContext(Dispatchers.IO) {
            templateDao.deleteUnmodifiedDefaults()
            // The insert has no existence check, so any row of a seeded type that the delete left
            // in place ends up beside a new default row of the same type.
            insertDefaultTemplatesSuspend()
        }
    }

    /**
     * Restores the default body and title on the same row. id, isActive, isDefault and
     * createdAt are carried over by copy. Returns null and writes nothing when the type has no
     * default body. A type with a body but no title keeps its current title.
     */
    suspend fun resetTemplateToDefault(entity: AutoReplyTemplateEntity): AutoReplyTemplateEntity? {
        return withContext(Dispatchers.IO) {
            // The return@withContext leaves the IO block with null before any write. Example: an
            // OFFER_SPECIFIC row gets its map body and the title "Offer-Specific Message", while a
            // FALLBACK_NOTIFICATION row finds no body and stays untouched.
            val defaultBody = templateBodies[entity.type] ?: return@withContext null
            val defaultTitle = templateTitles[entity.type] ?: entity.title
            val updated = entity.copy(
                title = defaultTitle,
                message = defaultBody,
                updatedAt = System.currentTimeMillis(),
                isUserModified = false
            )
            // The copy keeps the row's id, so the update targets the existing row instead of
            // adding one. Callers should use the returned entity, because the object they passed
            // in still holds the old text.
            templateDao.update(updated)
            updated
        }
    }

    suspend fun setTemplateActive(entity: AutoReplyTemplateEntity, isActive: Boolean) {
        withContext(Dispatchers.IO) {
            // Only updatedAt and isActive change, and isUserModified stays as it was. Every other
            // field comes from the caller's copy, so if that copy is older than the stored row,
            // its older title and message are written back too.
            val updated = entity.copy(updatedAt = System.currentTimeMillis(), isActive = isActive)
            templateDao.update(updated)
        }
    }

    /**
     * id == 0L marks a new row, and the id from insert is returned. Otherwise the row is updated
     * and its own id is returned. updatedAt and isUserModified are stored as given; the caller must
     * set them.
     */
    suspend fun saveTemplate(entity: AutoReplyTemplateEntity): Long {
        return withContext(Dispatchers.IO) {
            // The branch value is what withContext returns: insert's Long on one side, entity.id
            // on the other. Example: a new template built with id 0 comes back with the id the DAO
            // assigned, and saving it again with that id takes the update path.
            if (entity.id == 0L) {
                templateDao.insert(entity)
            } else {
                templateDao.update(entity)
                entity.id
            }
        }
    }

    /**
     * Has no withContext of its own, so it relies on its caller, resetUnmodifiedDefaults, being on
     * Dispatchers.IO. Builds twelve rows, all default, active and unmodified, stamped with one
     * shared time. OFFER_SPECIFIC and FALLBACK_NOTIFICATION are not among them.
     */
    private suspend fun insertDefaultTemplatesSuspend() {
        val now = System.currentTimeMillis()
        val defaults = listOf(
            AutoReplyTemplateEntity(
                type = TemplateType.SUCCESS,
                title = "Successful Purchase",
                message = "Thank you! Your <offerName> bundle has been processed successfully. Receipt: <mpesaCode>. Enjoy your bundle!",
                createdAt = now,
                updatedAt = now,
                isDefault = true,
                isActive = true,
                isUserModified = false  // Default template, not modified
            ),
            AutoReplyTemplateEntity(
                type = TemplateType.FAILURE,
                title = "Failed Purchase",
                message = "Hello <firstName>, we could not process your <offerName> bundle purchase. Receipt: <mpesaCode>. Please try again or contact support.",
                createdAt = now,
                updatedAt = now,
                isDefault = true,
                isActive = true,
                isUserModified = false  // Default template, not modified
            ),
            AutoReplyTemplateEntity(
                type = TemplateType.RETRY,
                title = "Retry Scheduled",
                message = "Hi <firstName>, your <offerName> bundle purchase failed temporarily. We will automatically retry in <retryDelay> minutes. Receipt: <mpesaCode>.",
                createdAt = now,
                updatedAt = now,
                isDefault = true,
                isActive = true,
                isUserModified = false  // Default template, not modified
            ),
            AutoReplyTemplateEntity(
                type = TemplateType.OFFER_UNAVAILABLE,
                title = "Offer Unavailable",
                message = "Hi <firstName>, there is no bundle offer matching the amount you paid (Ksh. <amount>). Receipt: <mpesaCode>. Please contact support for assistance.",
                createdAt = now,
                updatedAt = now,
                isDefault = true,
                isActive = true,
                isUserModified = false  // Default template, not modified
            ),
            AutoReplyTemplateEntity(
                type = TemplateType.ALREADY_RECOMMENDED,
                title = "Already Purchased",
                message = "Hello <firstName>, you have already purchased the <offerName> bundle today. Please try again tomorrow or choose a different bundle.",
                createdAt = now,
                updatedAt = now,
                isDefault = true,
                isActive = true,
                isUserModified = false  // Default template, not modified
            ),
            AutoReplyTemplateEntity(
                type = TemplateType.APP_PAUSED,
                title = "Service Paused",
                message = "Hi <firstName>, our bundle service is temporarily paused for maintenance. Your payment (Ksh. <amount>, Receipt: <mpesaCode>) is safe and will be processed shortly. Thank you for your patience.",
                createdAt = now,
                updatedAt = now,
                isDefault = true,
                isActive = true,
                isUserModified = false  // Default template, not modified
            ),
            AutoReplyTemplateEntity(
                type = TemplateType.BLACKLISTED,
                title = "Account Restricted",
                message = "Hello <firstName>, your account is currently restricted from purchasing bundles. Receipt: <mpesaCode>. Please contact support for assistance.",
                createdAt = now,
                updatedAt = now,
                isDefault = true,
                isActive = true,
                isUserModified = false  // Default template, not modified
            ),
            AutoReplyTemplateEntity(
                type = TemplateType.TOPUP_SUGGESTION,
                title = "Top-Up Suggestion (Already Purchased)",
                message = "Hi <firstName>, you've already received <offerName> today. To upgrade, top up: <topupOptions>. Receipt: <mpesaCode>.",
                createdAt = now,
                updatedAt = now,
                isDefault = true,
                isActive = true,
                isUserModified = false  // Default template, not modified
            ),
            AutoReplyTemplateEntity(
                type = TemplateType.UNMATCHED_TOPUP_SUGGESTION,
                title = "Top-Up Suggestion (Unmatched Payment)",
                message = "Hi <firstName>, your payment of Ksh <amount> doesn't match any available offer. Top up to get: <topupOptions>. Receipt: <mpesaCode>.",
                createdAt = now,
                updatedAt = now,
                isDefault = true,
                isActive = true,
                isUserModified = false  // Default template, not modified
            ),
            // Auto-reschedule templates
            AutoReplyTemplateEntity(
                type = TemplateType.RESCHEDULE_NOTIFICATION,
                title = "Auto-Reschedule Notification",
                message = "Hi <firstName>, your <offerName> bundle is currently unavailable (already purchased today). We've scheduled it for <rescheduleTime>. Receipt: <mpesaCode>.",
                createdAt = now,
                updatedAt = now,
                isDefault = true,
                isActive = true,
                isUserModified = false  // Default template, not modified
            ),
            AutoReplyTemplateEntity(
                type = TemplateType.RESCHEDULE_SUCCESS,
                title = "Auto-Reschedule Success",
                message = "Great news <firstName>! Your rescheduled <offerName> bundle has been processed successfully. Receipt: <mpesaCode>. Enjoy your bundle!",
                createdAt = now,
                updatedAt = now,
                isDefault = true,
                isActive = true,
                isUserModified = false  // Default template, not modified
            ),
            AutoReplyTemplateEntity(
                type = TemplateType.RESCHEDULE_FINAL_FAILURE,
                title = "Auto-Reschedule Final Failure",
                message = "Hello <firstName>, we've tried to process your <offerName> bundle for <rescheduleAttempts> days but it remains unavailable. Please contact support. Receipt: <mpesaCode>.",
                createdAt = now,
                updatedAt = now,
                isDefault = true,
                isActive = true,
                isUserModified = false  // Default template, not modified
            ),
        )

        // Each row gets its own insert call, in list order, with no existence check. If an insert
        // throws, the loop stops and the later defaults are not added.
        defaults.forEach { templateDao.insert(it) }
    }

    /**
     * Both maps are read-only and shared by all instances. A type absent from them has no built-in
     * text.
     */
    companion object {
        /**
         * Read by getTemplateBody and resetTemplateToDefault. It holds thirteen types, including
         * OFFER_SPECIFIC, which no seeding path inserts, so that body is reached only through
         * getTemplateBody or by resetting an existing OFFER_SPECIFIC row. The angle-bracket tokens
         * are stored literally, and nothing in this class replaces them.
         */
        private val templateBodies: Map<TemplateType, String> = mapOf(
            TemplateType.SUCCESS to "Thank you! Your <offerName> bundle has been processed successfully. Receipt: <mpesaCode>. Enjoy your bundle!",
            TemplateType.FAILURE to "Hello <firstName>, we could not process your <offerName> bundle purchase. Receipt: <mpesaCode>. Please try again or contact support.",
            TemplateType.RETRY to "Hi <firstName>, your <offerName> bundle purchase failed temporarily. We will automatically retry in <retryDelay> minutes. Receipt: <mpesaCode>.",
            TemplateType.OFFER_UNAVAILABLE to "Hi <firstName>, there is no bundle offer matching the amount you paid (Ksh. <amount>). Receipt: <mpesaCode>. Please contact support for assistance.",
            TemplateType.ALREADY_RECOMMENDED to "Hello <firstName>, you have already purchased the <offerName> bundle today. Please try again tomorrow or choose a different bundle.",
            TemplateType.APP_PAUSED to "Hi <firstName>, our bundle service is temporarily paused for maintenance. Your payment (Ksh. <amount>, Receipt: <mpesaCode>) is safe and will be processed shortly. Thank you for your patience.",
            TemplateType.BLACKLISTED to "Hello <firstName>, your account is currently restricted from purchasing bundles. Receipt: <mpesaCode>. Please contact support for assistance.",
            TemplateType.OFFER_SPECIFIC to "Thank you! Your <offerName> bundle has been processed successfully. Receipt: <mpesaCode>.",
            TemplateType.TOPUP_SUGGESTION to "Hi <firstName>, you've already received <offerName> today. To upgrade, top up: <topupOptions>. Receipt: <mpesaCode>.",
            TemplateType.UNMATCHED_TOPUP_SUGGESTION to "Hi <firstName>, your payment of Ksh <amount> doesn't match any available offer. Top up to get: <topupOptions>. Receipt: <mpesaCode>.",
            TemplateType.RESCHEDULE_NOTIFICATION to "Hi <firstName>, your <offerName> bundle is currently unavailable (already purchased today). We've scheduled it for <rescheduleTime>. Receipt: <mpesaCode>.",
            TemplateType.RESCHEDULE_SUCCESS to "Great news <firstName>! Your rescheduled <offerName> bundle has been processed successfully. Receipt: <mpesaCode>. Enjoy your bundle!",
            TemplateType.RESCHEDULE_FINAL_FAILURE to "Hello <firstName>, we've tried to process your <offerName> bundle for <rescheduleAttempts> days but it remains unavailable. Please contact support. Receipt: <mpesaCode>.",
        )

        /**
         * Read only by resetTemplateToDefault and keyed by the same thirteen types as the body
         * map. A type missing from this map would keep its current title on reset.
         */
        private val templateTitles: Map<TemplateType, String> = mapOf(
            TemplateType.SUCCESS to "Successful Purchase",
            TemplateType.FAILURE to "Failed Purchase",
            TemplateType.RETRY to "Retry Scheduled",
            TemplateType.OFFER_UNAVAILABLE to "Offer Unavailable",
            TemplateType.ALREADY_RECOMMENDED to "Already Purchased",
            TemplateType.APP_PAUSED to "Service Paused",
            TemplateType.BLACKLISTED to "Account Restricted",
            TemplateType.OFFER_SPECIFIC to "Offer-Specific Message",
            TemplateType.TOPUP_SUGGESTION to "Top-Up Suggestion (Already Purchased)",
            TemplateType.UNMATCHED_TOPUP_SUGGESTION to "Top-Up Suggestion (Unmatched Payment)",
            TemplateType.RESCHEDULE_NOTIFICATION to "Auto-Reschedule Notification",
            TemplateType.RESCHEDULE_SUCCESS to "Auto-Reschedule Success",
            TemplateType.RESCHEDULE_FINAL_FAILURE to "Auto-Reschedule Final Failure",
        )
    }
}

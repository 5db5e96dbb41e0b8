/*
 * Wraps the offer DAO and records a last-change time in shared preferences, so other code can
 * compare getLastChangedAt with a value it stored earlier to notice edits. Reads go straight to
 * the DAO. Each write method calls the DAO first and markChanged after it, so the time is recorded
 * only once the database call returns without throwing. Deleting offers also removes their
 * per-offer settings and both kinds of baselines.
 */
package app.autoreply

import android.content.Context
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.OfferEntity

class OfferRepository(context: Context) {

    companion object {
        private const val SYNC_PREFS_NAME = "offers_sync_prefs"
        private const val KEY_LAST_CHANGE_AT = "offers_last_change_at"

        /**
         * Goes through the application context so every caller reaches the same preferences file;
         * apply stores the value asynchronously.
         */
        fun markChanged(context: Context) {
            context.applicationContext
                .getSharedPreferences(SYNC_PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_CHANGE_AT, System.currentTimeMillis())
                .apply()
        }

        /**
         * Returns 0 when no change has ever been marked, so any recorded change later compares as
         * newer.
         */
        fun getLastChangedAt(context: Context): Long {
            return context.applicationContext
                .getSharedPreferences(SYNC_PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_LAST_CHANGE_AT, 0L)
        }
    }

    private val appContext = context.applicationContext
    private val database = DatabaseProvider.get(appContext)
    private val offerDao = database.offerDao()

    fun observeAll() = offerDao.observeAll()

    suspend fun getAll() = offerDao.getAll()

    suspend fun getActive() = offerDao.getActive()

    suspend fun getById(id: Long) = offerDao.getById(id)

    suspend fun upsert(entity: OfferEntity): Long {
        val result = offerDao.upsert(entity)
        markChanged(appContext)
        return result
    }

    suspend fun updateUssdTemplate(id: Long, template: String) {
        offerDao.updateUssdTemplate(id, template)
        markChanged(appContext)
    }

    suspend fun replaceAll(list: List<OfferEntity>) {
        offerDao.replaceAllAtomic(list)
        markChanged(appContext)
    }

suspend fun resetBaselines() {
    // The ids are read before clearAll, because the cleared table can no longer supply them for
    // the per-offer cleanup below.
    val allOffers = offerDao.getAll()
    val allOfferIds = allOffers.map { it.id }
    
    // This removes the offers themselves, not only their baselines.
    offerDao.clearAll()
    
    allOfferIds.forEach { offerId ->
        AppSettings.removeOfferData(appContext, offerId)
        database.offerMenuBaselineDao().deleteBaselinesForOffer(offerId)
        database.offerOutcomeBaselineDao().deleteBaselinesForOffer(offerId)
    }
    markChanged(appContext)
}
    
suspend fun deleteOffer(id: Long) {
    // The change time is recorded even when no row has this id.
    offerDao.deleteById(id)
    AppSettings.removeOfferData(appContext, id)
    database.offerMenuBaselineDao().deleteBaselinesForOffer(id)
    database.offerOutcomeBaselineDao().deleteBaselinesForOffer(id)
    markChanged(appContext)
}
}

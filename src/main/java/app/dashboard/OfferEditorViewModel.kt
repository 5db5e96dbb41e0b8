/*
 * Backs an offer edit form: it loads an offer into a form state, checks and converts the typed
 * amounts to cents, and writes or deletes offers through the repository. Screens watch four
 * LiveData streams: the form state, a loading flag, a validation message and a saved flag. The
 * offerId held in the form state decides whether save updates that row or builds a new entity with
 * id 0, so for an edit, loadOffer must finish before save runs. After each write, a background
 * refresh of the device flag starts without being awaited.
 */
package app.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.autoreply.OfferRepository
import app.cloud.SubscriptionNotifier
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class OfferEditorViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = OfferRepository(application)

    private val formStateLive = MutableLiveData(OfferFormState())
    val formState: LiveData<OfferFormState> = formStateLive

    private val loadingLive = MutableLiveData(false)
    val loading: LiveData<Boolean> = loadingLive

    private val messageLive = MutableLiveData<String?>()
    val message: LiveData<String?> = messageLive

    private val savedLive = MutableLiveData<Boolean>()
    val saved: LiveData<Boolean> = savedLive

    // Refreshes the device flag from the server in the background; failures are ignored.
    private fun runDeviceCheck() {
        val app = getApplication<Application>()
        // A new scope is used rather than viewModelScope, so the refresh keeps running after the
        // ViewModel is cleared. The caught error's message is read and then dropped.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching { SubscriptionNotifier(app).refreshDeviceFlag() }.exceptionOrNull()?.message
        }
    }

    fun deleteOffer(offerId: Long) {
        viewModelScope.launch {
            repository.deleteOffer(offerId)
            runDeviceCheck()
            // The saved flag is set right after the delete, without waiting for the device check
            // just launched.
            savedLive.value = true
        }
    }

    fun loadOffer(offerId: Long) {
        viewModelScope.launch {
            // If no offer has this id, the form state is left as it was. Cents are turned into
            // decimal text, so 1550 cents shows as "15.5".
            repository.getById(offerId)?.let { offer ->
                formStateLive.value = OfferFormState(
                    name = offer.name,
                    ussdTemplate = offer.ussdTemplate,
                    price = (offer.priceCents / 100.0).toString(),
                    safPrice = (offer.safPriceCents / 100.0).toString(),
                    category = offer.category,
                    deliveryMethod = offer.deliveryMethod,
                    commission = (offer.commissionCents / 100.0).toString(),
                    isActive = offer.isActive,
                    offerId = offer.id,
                    windowStartMinutes = offer.windowStartMinutes,
                    windowEndMinutes = offer.windowEndMinutes
                )
            }
        }
    }

    fun save(
        name: String,
        ussdTemplate: String,
        price: String,
        safPrice: String,
        category: String,
        deliveryMethod: String,
        commission: String,
        isActive: Boolean,
        activeWindowStartMinutes: Int?,
        activeWindowEndMinutes: Int?
    ) {
        val priceValue = price.toDoubleOrNull()
        // For example, "12.34" becomes 1234.0 and rounds to 1234. Blank or non-numeric text gives
        // null, which blocks saving below.
        val priceCents = priceValue?.let { Math.round(it * 100) }
        // Unlike the Quabevel price, a blank or unparsable Saf price or commission does not block
        // saving; it is stored as 0.
        val safCents = safPrice.toDoubleOrNull()?.let { Math.round(it * 100) } ?: 0L
        val commissionCents =
            commission.toDoubleOrNull()?.let { Math.round(it * 100) } ?: 0L

        // Validation runs before any coroutine starts, so a rejected form only sets the message
        // and never touches loading or saved.
        if (name.isBlank() || ussdTemplate.isBlank() || priceCents == null) {
            messageLive.value = "Please provide name, USSD code, and Quabevel price"
            return
        }

        // valueOf matches the exact constant name. Any other text falls back to DATA, and to
        // EXPRESS for delivery, instead of failing.
        val categoryEnum =
            runCatching { OfferCategory.valueOf(category) }.getOrDefault(OfferCategory.DATA)
        val deliveryEnum = runCatching { DeliveryMethod.valueOf(deliveryMethod) }
            .getOrDefault(DeliveryMethod.EXPRESS)

        viewModelScope.launch {
            loadingLive.value = true
            // The stored row is reread so that fields the form does not edit are kept: priority,
            // the visibility flags, the success and failure counts, and createdAt.
            val existing = formStateLive.value?.offerId?.let { repository.getById(it) }
            val entity = OfferEntity(
                id = existing?.id ?: 0L,
                name = name,
                ussdTemplate = ussdTemplate,
                priceCents = priceCents,
                safPriceCents = safCents,
                category = categoryEnum,
                deliveryMethod = deliveryEnum,
                commissionCents = commissionCents,
                priority = existing?.priority ?: 0,
                isActive = isActive,
                isChatVisible = existing?.isChatVisible ?: false,
                isOnlineVisible = existing?.isOnlineVisible ?: false,
                successCount = existing?.successCount ?: 0,
                failureCount = existing?.failureCount ?: 0,
                windowStartMinutes = activeWindowStartMinutes,
                windowEndMinutes = activeWindowEndMinutes,
                createdAt = existing?.createdAt ?: System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
            repository.upsert(entity)
            runDeviceCheck()
            loadingLive.value = false
            // Set only after the upsert and the launch of the device check.
            savedLive.value = true
        }
    }
}

package com.quabevel.bingwanext.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.autoreply.TransactionRepository
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.BlockedCustomerEntity
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.OfferOutcomeBaselineEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.ussd.AccessibilityController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** One transaction of the detail screen and the actions taken on it. */
class TransactionDetailViewModel(application: Application) : AndroidViewModel(application) {

    sealed class ActionResult {
        object Blocked : ActionResult()
        object Unblocked : ActionResult()
        data class Failed(val message: String) : ActionResult()
    }

    private val database = DatabaseProvider.get(application)
    private val dao = database.parsedMessageDao()
    private val repository = TransactionRepository(application)

    private val parsedMessageData = MutableLiveData<ParsedMessageEntity?>()
    val parsedMessage: LiveData<ParsedMessageEntity?> = parsedMessageData
    private val offerData = MutableLiveData<OfferEntity?>()
    val offer: LiveData<OfferEntity?> = offerData
    private val toastData = MutableLiveData<String?>()
    val toastMessage: LiveData<String?> = toastData
    private val blockedData = MutableLiveData(false)
    val isBlocked: LiveData<Boolean> = blockedData
    private val actionData = MutableLiveData<ActionResult?>()
    val actionResult: LiveData<ActionResult?> = actionData

    fun loadTransaction(id: Long) {
        viewModelScope.launch {
            val row = dao.getById(id)
            parsedMessageData.value = row
            offerData.value = row?.offerId?.let { database.offerDao().getById(it) }
            blockedData.value = row?.msisdn?.let { database.blockedCustomerDao().isBlocked(it) } ?: false
        }
    }

    /** Puts the row back to PENDING and hands it to the USSD queue, as the retry queue does. */
    fun retry(transaction: ParsedMessageEntity) {
        viewModelScope.launch {
            dao.updateUssdStatus(transaction.id, "PENDING", null, null, null, 0, null, null)
            dao.getById(transaction.id)?.let { AccessibilityController.onParsedMessage(getApplication(), it) }
            loadTransaction(transaction.id)
        }
    }

    fun cancelTransaction(id: Long) {
        viewModelScope.launch {
            if (!repository.cancelParsedMessage(id, "Cancelled by user")) toastData.value = "This transaction can no longer be cancelled"
            loadTransaction(id)
        }
    }

    /** Marks the row successful; with [learnPattern] its USSD reply becomes the offer's learned success outcome. */
    fun markSuccessful(id: Long, learnPattern: Boolean) {
        viewModelScope.launch {
            val row = dao.getById(id) ?: return@launch
            val offer = row.offerId?.let { database.offerDao().getById(it) }
            repository.updateUssdStatus(id, "SUCCESS", System.currentTimeMillis(), null, null, row.retryCount, null,
                row.finalUssdResponse, profit = offer?.commissionCents ?: 0L)
            val response = row.finalUssdResponse
            if (learnPattern && offer != null && !response.isNullOrBlank()) {
                database.offerOutcomeBaselineDao().insert(OfferOutcomeBaselineEntity(offerId = offer.id, outcomeType = "SUCCESS",
                    learnedKeywords = response, sampleUssdResponse = response, learningSource = "USER_CONFIRMED", confidence = 1f))
            }
            loadTransaction(id)
        }
    }

    /** The screen closes right after asking, so the delete runs outside the view model's scope. */
    fun deleteTransaction(id: Long) {
        CoroutineScope(Dispatchers.IO).launch { repository.deleteMessage(id) }
    }

    fun blockCustomer(reason: String?) {
        val row = parsedMessage.value
        val msisdn = row?.msisdn
        if (row == null || msisdn.isNullOrBlank()) {
            actionData.value = ActionResult.Failed("No phone number to block")
            return
        }
        viewModelScope.launch {
            database.blockedCustomerDao().block(BlockedCustomerEntity(msisdn = msisdn, reason = reason, customerName = row.customerName))
            blockedData.value = true
            actionData.value = ActionResult.Blocked
        }
    }

    fun unblockCustomer() {
        val msisdn = parsedMessage.value?.msisdn ?: return
        viewModelScope.launch {
            database.blockedCustomerDao().unblock(msisdn)
            blockedData.value = false
            actionData.value = ActionResult.Unblocked
        }
    }

    fun clearActionResult() {
        actionData.value = null
    }
}

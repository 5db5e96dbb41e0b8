package com.quabevel.bingwanext.ussd

/**
 * Receives the end of a USSD session from [AccessibilityController]. The controller calls
 * [handleOutcome]; each default hands the report on to the next spelling, so an implementer
 * overrides whichever one it reads.
 */
interface UssdCallback {
    suspend fun handleOutcome(entityId: Long, success: Boolean, errorType: String?, errorMessage: String?, finalResponse: String?) =
        onUssdCompleted(entityId, success, errorType, errorMessage, finalResponse)

    suspend fun onUssdCompleted(sessionId: Long, success: Boolean, errorType: String?, errorMessage: String?, rawTrace: String?) =
        onUssdResult(sessionId, success, rawTrace, errorMessage, errorType)

    suspend fun onUssdResult(requestId: Long, success: Boolean, response: String?, errorMessage: String?, errorCode: String?) {}
}

typealias RetryGate = UssdCallback
typealias UssdHandler = UssdCallback
typealias TransactionExecutor = UssdCallback

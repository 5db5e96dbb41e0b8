/*
 * Carries the result of handling a chat message: an optional SMS reply, with optional session id,
 * order id and order entity.
 */
package app.orders

import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity

/**
 * Response data class to communicate processing results
 */
data class ChatResponse(
    val smsReply: String?,
    val sessionId: Long? = null,
    val orderId: Long? = null,
    val orderData: ChatOrderEntity? = null,
    val wasHandled: Boolean = smsReply != null
) {
    /**
     * The constructor's wasHandled defaults to whether a reply exists, and these factories set it
     * explicitly.
     */
    companion object {
        /**
         * All fields are null and wasHandled is false, the same result as the default for a null
         * reply.
         */
        fun empty() = ChatResponse(null, null, null, null, false)

        /**
         * The message is non-null, so wasHandled is always true here.
         */
        fun forMessage(
            message: String,
            sessionId: Long? = null,
            orderId: Long? = null,
            orderData: ChatOrderEntity? = null
        ) = ChatResponse(message, sessionId, orderId, orderData, true)
    }
}

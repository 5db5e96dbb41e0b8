/*
 * Keeps a non-blank message only for statuses other than SUCCESS and COMPLETED; otherwise null.
 */
package app.jobs

object JobStatusUtils {
    fun filterStatusMessage(status: String, message: String?): String? {
        if (!message.isNullOrBlank() &&
            status != "SUCCESS" &&
            status != "COMPLETED"
        ) {
            return message
        }
        return null
    }
}

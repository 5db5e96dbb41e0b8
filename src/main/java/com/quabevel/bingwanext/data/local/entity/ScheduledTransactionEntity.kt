package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Calendar

/**
 * A purchase set for a later time, once or repeating (table created by migration 42→43).
 * repeatInterval is DAILY, WEEKLY, MONTHLY or CUSTOM (every repeatDays days).
 */
@Entity(tableName = "scheduled_transactions")
data class ScheduledTransactionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val phone: String,
    val offerId: Long,
    val offerName: String,
    val offerPrice: Long,
    val scheduledAt: Long,
    val createdAt: Long = System.currentTimeMillis(),
    val status: String = "SCHEDULED",
    val executedAt: Long? = null,
    val errorMessage: String? = null,
    val linkedTransactionId: Long? = null,
    val isRecurring: Boolean = false,
    val repeatInterval: String? = null,
    val repeatDays: Int? = null,
    val repeatEndDate: Long? = null,
    val repeatCount: Int? = null,
    val executionCount: Int = 0,
    val retryCount: Int = 0,
    val lastRetryAt: Long? = null
) {
    /** The run after the one at scheduledAt. */
    fun calculateNextExecutionTime(): Long {
        val next = Calendar.getInstance().apply { timeInMillis = scheduledAt }
        when (repeatInterval) {
            "WEEKLY" -> next.add(Calendar.DAY_OF_YEAR, 7)
            "MONTHLY" -> next.add(Calendar.MONTH, 1)
            "CUSTOM" -> next.add(Calendar.DAY_OF_YEAR, repeatDays ?: 1)
            else -> next.add(Calendar.DAY_OF_YEAR, 1)
        }
        return next.timeInMillis
    }

    /** True once the run now finishing is the last one the count or end date allows. */
    fun shouldStopRecurring(): Boolean =
        (repeatCount != null && executionCount + 1 >= repeatCount) ||
            (repeatEndDate != null && calculateNextExecutionTime() > repeatEndDate)
}

package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One subscription purchase attempt (table created by migrations 40→41/41→42, fleet columns added
 * by 43→44, payment columns by 54→55).
 */
@Entity(tableName = "subscription_transactions")
data class SubscriptionTransactionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val receipt: String,
    val amountKes: Int,
    val planType: String,
    val planDetails: String,
    val status: String,
    val errorType: String? = null,
    val errorMessage: String? = null,
    val ussdResponse: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val completedAt: Long? = null,
    val retryCount: Int = 0,
    val fleetDeviceIds: String? = null,
    val fleetTotalDevices: Int = 1,
    val phoneNumber: String? = null,
    val checkoutRequestId: String? = null,
    val paymentRequestId: String? = null,
    val mpesaReceipt: String? = null
)

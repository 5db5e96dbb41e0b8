package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * JobQueueEntity - Local mirror of job_queue table
 */
@Entity(
    tableName = "job_queue",
    indices = [
        Index(value = ["status"]),
        Index(value = ["transactionId"]),
        Index(value = ["assignedTo"])
    ]
)
/**
 * The id is supplied by the caller, not generated, so a repeated id is handled by whatever
 * conflict strategy the insert uses. New rows start PENDING with zero retries and priority 5, and
 * createdAt is read when the object is built, not when it is stored.
 */
data class JobQueueEntity(
    // Core Identity
    @PrimaryKey
    val id: String,
    val transactionId: String,  // Links to original transaction
    
    // Status & Assignment
    val status: String = "PENDING",
    val assignedTo: String? = null,
    val assignedAt: Long? = null,
    val startedAt: Long? = null,
    val completedAt: Long? = null,
    
    // Metadata
    val retryCount: Int = 0,
    val priority: Int = 5,
    val createdAt: Long = System.currentTimeMillis(),
    
    // Denormalized for quick access
    val customerNumber: String? = null,
    val amount: Int? = null,
    val phoneNumber: String? = null,
    val transactionType: String? = null,
    val ussdMode: String? = null,
    
    // Execution Results
    val receipt: String? = null,
    
    // Multi-Phone Routing
    val targetWorkerId: String? = null,  // Which worker should execute this
    
    // Fields needed for complete transaction record after execution
    val offerId: Long? = null,
    val offerName: String? = null,
    val customerName: String? = null,
    val rawMessage: String? = null,
    val originalReceivedAt: Long? = null
)

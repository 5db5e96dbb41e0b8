/*
 * Defines the Room table of queued jobs, where each row holds a job's payload, status, worker
 * assignment and results. Deleting a worker device row sets assignedWorkerId to null and keeps its
 * jobs. A non-null receipt must be unique. The composite index matches lookups that filter by
 * status and order by priority, then creation time.
 */
package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * JobQueueEntity - Local mirror of job_queue table
 */
@Entity(
    tableName = "job_queue",
    foreignKeys = [ForeignKey(
        entity = WorkerDeviceEntity::class,
        parentColumns = ["id"],
        childColumns = ["assignedWorkerId"],
        onDelete = ForeignKey.SET_NULL
    )],
    indices = [
        Index(value = ["status"]),
        Index(value = ["assignedWorkerId"]),
        Index(value = ["receipt"], unique = true),
        Index(value = ["status", "priority", "createdAt"])
    ]
)
/**
 * New rows start as PENDING with priority 5 and retryCount 0. createdAt is taken when the object
 * is constructed, not when it is inserted. targetWorkerId has no foreign key.
 */
data class JobQueueEntity(
    // Core Identity
    @PrimaryKey
    val id: String,
    val type: String,
    val priority: Int = 5,
    val payload: String,

    // Status & Assignment
    val status: String = "PENDING",
    val assignedWorkerId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val startedAt: Long? = null,
    val completedAt: Long? = null,

    // Execution Results
    val result: String? = null,
    val error: String? = null,
    val retryCount: Int = 0,
    val receipt: String? = null,
    val ussdMode: String? = null,

    // Multi-Phone Routing
    val targetWorkerId: String? = null,  // Which worker should execute this

    // Fields needed for complete transaction record after execution
    val offerId: Long? = null,
    val offerName: String? = null,
    val customerName: String? = null,
    val rawMessage: String? = null,
    val originalReceivedAt: Long? = null
)

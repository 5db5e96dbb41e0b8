package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Scopes a worker to one amount (table created by migration 26→27); removed with its worker.
 */
@Entity(
    tableName = "worker_amount_assignments",
    foreignKeys = [ForeignKey(
        entity = WorkerDeviceEntity::class,
        parentColumns = ["id"],
        childColumns = ["workerId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("workerId")]
)
data class WorkerAmountAssignmentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val workerId: String,
    val amountCents: Long,
    val createdAt: Long = System.currentTimeMillis()
)

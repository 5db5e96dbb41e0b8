package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Scopes a worker to one offer (table created by migration 26→27); removed with its worker.
 */
@Entity(
    tableName = "worker_offer_assignments",
    foreignKeys = [ForeignKey(
        entity = WorkerDeviceEntity::class,
        parentColumns = ["id"],
        childColumns = ["workerId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("workerId")]
)
data class WorkerOfferAssignmentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val workerId: String,
    val offerId: Long,
    val createdAt: Long = System.currentTimeMillis()
)

/*
 * Contract, implemented by hand, for the amounts in cents assigned to each worker. A worker's
 * whole set can be rewritten with deleteByWorkerId and then insertAll, or edited one pair at a
 * time with insert and delete.
 */
package com.quabevel.bingwanext.data.local.dao

import com.quabevel.bingwanext.data.local.entity.WorkerAmountAssignmentEntity

/** Implemented by the hand-kept WorkerAmountAssignmentDao_Impl. */
interface WorkerAmountAssignmentDao {
    suspend fun delete(workerId: String, amountCents: Long)
    suspend fun deleteByWorkerId(workerId: String)
    suspend fun getAmountsByWorkerId(workerId: String): List<Long>
    suspend fun getByWorkerId(workerId: String): List<WorkerAmountAssignmentEntity>
    suspend fun insert(entity: WorkerAmountAssignmentEntity)
    suspend fun insertAll(list: List<WorkerAmountAssignmentEntity>)
}

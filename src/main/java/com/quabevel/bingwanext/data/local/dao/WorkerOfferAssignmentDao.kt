/*
 * Contract, implemented by hand, for the offers each worker is assigned. getOfferIdsByWorkerId
 * returns only the ids, and getByWorkerId returns the full rows.
 */
package com.quabevel.bingwanext.data.local.dao

import com.quabevel.bingwanext.data.local.entity.WorkerOfferAssignmentEntity

/** Implemented by the hand-kept WorkerOfferAssignmentDao_Impl. */
interface WorkerOfferAssignmentDao {
    suspend fun deleteByWorkerId(workerId: String)
    suspend fun getByWorkerId(workerId: String): List<WorkerOfferAssignmentEntity>
    suspend fun getOfferIdsByWorkerId(workerId: String): List<Long>
    suspend fun insert(assignment: WorkerOfferAssignmentEntity)
    suspend fun insertAll(assignments: List<WorkerOfferAssignmentEntity>)
}

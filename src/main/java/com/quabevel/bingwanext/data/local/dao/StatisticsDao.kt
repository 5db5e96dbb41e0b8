/*
 * Contract for StatisticsEntity rows, implemented outside Room's generator. observeByType and
 * getTotalValueByType return Flows; the other methods are one-shot suspend calls.
 */
package com.quabevel.bingwanext.data.local.dao

import com.quabevel.bingwanext.data.local.entity.StatisticsEntity
import com.quabevel.bingwanext.data.local.entity.StatisticsType
import kotlinx.coroutines.flow.Flow

/** Implemented by the hand-kept StatisticsDao_Impl. */
interface StatisticsDao {
    suspend fun deleteOldRecords(before: Long)
    suspend fun getRecent(limit: Int): List<StatisticsEntity>
    fun getTotalValueByType(type: StatisticsType, startTime: Long, endTime: Long): Flow<Double?>
    suspend fun insert(statistics: StatisticsEntity)
    fun observeByType(type: StatisticsType): Flow<List<StatisticsEntity>>
}

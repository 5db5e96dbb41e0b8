/*
 * Reads and writes string values in the app_config table by key; getValue returns null when the
 * key has no row.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quabevel.bingwanext.data.local.entity.AppConfigEntity

@Dao
interface AppConfigDao {
    @Query("SELECT `value` FROM app_config WHERE `key` = :key")
    suspend fun getValue(key: String): String?

    @Query("UPDATE app_config SET `value` = :value WHERE `key` = :key")
    suspend fun setValue(key: String, value: String)

    /**
     * Unlike the UPDATE overload above, which changes nothing when the key has no row, this
     * inserts the row or replaces the existing one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setValue(config: AppConfigEntity)
}

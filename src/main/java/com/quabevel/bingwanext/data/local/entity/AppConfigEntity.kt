package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One configuration value by key (table created by migration 12→13).
 */
@Entity(tableName = "app_config")
data class AppConfigEntity(
    @PrimaryKey val key: String,
    val value: String,
    val updatedAt: Long = System.currentTimeMillis()
)

package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One auto-reply text (table created by migration 6→7, flags added by 10→11, offerId by 32→33).
 */
@Entity(tableName = "auto_reply_templates", indices = [Index(value = ["type"], name = "idx_auto_reply_type")])
data class AutoReplyTemplateEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: TemplateType,
    val title: String,
    val message: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val isDefault: Boolean = false,
    val isActive: Boolean = true,
    val isUserModified: Boolean = false,
    val offerId: Long? = null
)

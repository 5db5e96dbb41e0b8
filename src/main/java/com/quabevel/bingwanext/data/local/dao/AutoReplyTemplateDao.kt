/*
 * Stores auto-reply templates and serves them filtered by type, offer, default flag or active
 * flag. Most list queries put the default template first, then higher ids. Only
 * getAllTemplatesByType also returns inactive rows. setDefault and the two delete queries change
 * many rows at once.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.quabevel.bingwanext.data.local.entity.AutoReplyTemplateEntity
import com.quabevel.bingwanext.data.local.entity.TemplateType
import kotlinx.coroutines.flow.Flow

@Dao
interface AutoReplyTemplateDao {
    /**
     * Sorting by type first groups each type's templates together, with that type's default at the
     * top of its group.
     */
    @Query("SELECT * FROM auto_reply_templates WHERE isActive = 1 ORDER BY type, isDefault DESC, id DESC")
    suspend fun getAll(): List<AutoReplyTemplateEntity>

    /**
     * Reactive list of all active templates, ordered identically to getAll().
     * Flows re-emit whenever the auto_reply_templates table changes.
     */
    @Query("SELECT * FROM auto_reply_templates WHERE isActive = 1 ORDER BY type, isDefault DESC, id DESC")
    fun observeTemplates(): Flow<List<AutoReplyTemplateEntity>>

    /**
     * The first element, if any, is the active default of this type, or else its highest-id active
     * template.
     */
    @Query("SELECT * FROM auto_reply_templates WHERE type = :type AND isActive = 1 ORDER BY isDefault DESC, id DESC")
    suspend fun getActiveTemplatesByType(type: TemplateType): List<AutoReplyTemplateEntity>

    /**
     * Unlike getActiveTemplatesByType, this includes inactive templates, so an inactive default
     * can still come first.
     */
    @Query("SELECT * FROM auto_reply_templates WHERE type = :type ORDER BY isDefault DESC, id DESC")
    suspend fun getAllTemplatesByType(type: TemplateType): List<AutoReplyTemplateEntity>

    @Query("SELECT * FROM auto_reply_templates WHERE offerId = :offerId AND isActive = 1 ORDER BY type, isDefault DESC, id DESC")
    suspend fun getTemplatesByOfferId(offerId: Long): List<AutoReplyTemplateEntity>

    /**
     * There is no ORDER BY, so the order of the rows, and which type comes first, is not fixed.
     */
    @Query("SELECT * FROM auto_reply_templates WHERE isDefault = 1 AND isActive = 1")
    suspend fun getDefaultTemplates(): List<AutoReplyTemplateEntity>

    /**
     * Returns the new row id. No conflict strategy is given, so Room's default ABORT makes a
     * clashing key fail the insert.
     */
    @Insert
    suspend fun insert(template: AutoReplyTemplateEntity): Long

    /**
     * Matches the row by primary key and writes every column of the entity, including isDefault
     * and isActive.
     */
    @Update
    suspend fun update(template: AutoReplyTemplateEntity)

    @Delete
    suspend fun delete(template: AutoReplyTemplateEntity)

    /** Makes [templateId] the only default template of its [type]. */
    @Query("UPDATE auto_reply_templates SET isDefault = CASE WHEN id = :templateId THEN 1 ELSE 0 END WHERE type = :type")
    suspend fun setDefault(templateId: Long, type: TemplateType)

    /**
     * Removes every template, including user-modified ones, unlike deleteUnmodifiedDefaults.
     */
    @Query("DELETE FROM auto_reply_templates")
    suspend fun deleteAll()

    /**
     * Removes every template never edited (isUserModified = 0), whatever its type, isDefault or
     * isActive value.
     */
    @Query("DELETE FROM auto_reply_templates WHERE isUserModified = 0")
    suspend fun deleteUnmodifiedDefaults()

    /**
     * Counts inactive templates as well.
     */
    @Query("SELECT COUNT(*) FROM auto_reply_templates")
    suspend fun count(): Int
}

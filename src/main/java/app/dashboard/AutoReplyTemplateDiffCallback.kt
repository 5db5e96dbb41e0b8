/*
 * DiffUtil rules for auto-reply template lists: two entries are the same row when ids match, and
 * unchanged only when the whole entity compares equal.
 */
package app.dashboard

import androidx.recyclerview.widget.DiffUtil
import com.quabevel.bingwanext.data.local.entity.AutoReplyTemplateEntity

object AutoReplyTemplateDiffCallback : DiffUtil.ItemCallback<AutoReplyTemplateEntity>() {
    override fun areItemsTheSame(oldItem: AutoReplyTemplateEntity, newItem: AutoReplyTemplateEntity): Boolean = (oldItem.id == newItem.id)
    override fun areContentsTheSame(oldItem: AutoReplyTemplateEntity, newItem: AutoReplyTemplateEntity): Boolean = (oldItem == newItem)
}

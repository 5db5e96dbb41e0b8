/*
 * Shows auto-reply templates in a RecyclerView. The four callbacks given to the constructor are
 * passed into every view holder it creates, and binding hands the item at a position to that
 * holder. Items arrive through ListAdapter's submitList and are compared by
 * AutoReplyTemplateDiffCallback.
 */
package app.dashboard

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import com.quabevel.bingwanext.data.local.entity.AutoReplyTemplateEntity
import com.quabevel.bingwanext.databinding.ItemAutoReplyTemplateBinding

class AutoReplyTemplateAdapter(
    private val onEdit: (AutoReplyTemplateEntity) -> Unit,
    private val onDelete: (AutoReplyTemplateEntity) -> Unit,
    private val onSetDefault: (AutoReplyTemplateEntity) -> Unit,
    private val onToggleActive: (AutoReplyTemplateEntity, Boolean) -> Unit,
) : ListAdapter<AutoReplyTemplateEntity, AutoReplyTemplateViewHolder>(AutoReplyTemplateDiffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AutoReplyTemplateViewHolder {
        // attachToParent is false because RecyclerView adds the row view itself, and attaching it
        // here as well would throw.
        val binding = ItemAutoReplyTemplateBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return AutoReplyTemplateViewHolder(
            binding = binding,
            onEdit = onEdit,
            onDelete = onDelete,
            onSetDefault = onSetDefault,
            onToggleActive = onToggleActive
        )
    }

    override fun onBindViewHolder(holder: AutoReplyTemplateViewHolder, position: Int) {
        holder.bind(getItem(position))
    }
}

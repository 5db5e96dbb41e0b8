package app.dashboard

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.quabevel.bingwanext.data.local.entity.AutoReplyTemplateEntity
import com.quabevel.bingwanext.databinding.ItemAutoReplyTemplateBinding

/**
 * One template card: title, type, message, default/custom mark and linked offer, with edit,
 * delete and restore buttons and the active switch.
 */
class AutoReplyTemplateViewHolder(
    private val binding: ItemAutoReplyTemplateBinding,
    private val onEdit: (AutoReplyTemplateEntity) -> Unit,
    private val onDelete: (AutoReplyTemplateEntity) -> Unit,
    private val onSetDefault: (AutoReplyTemplateEntity) -> Unit,
    private val onToggleActive: (AutoReplyTemplateEntity, Boolean) -> Unit,
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(template: AutoReplyTemplateEntity) {
        binding.firstTextView.text = template.title
        binding.secondTextView.text = template.type.name.replace("_", " ").lowercase().replaceFirstChar { it.uppercase() }
        binding.thirdTextView.text = template.message
        binding.fourthTextView.text = if (template.isUserModified) "Custom" else if (template.isDefault) "Default" else ""
        binding.fifthTextView.visibility = if (template.offerId != null) View.VISIBLE else View.GONE
        binding.fifthTextView.text = "Offer #${template.offerId}"

        binding.firstButton.text = "Edit"
        binding.secondButton.text = "Delete"
        binding.thirdButton.text = "Restore"
        binding.firstButton.setOnClickListener { onEdit(template) }
        binding.secondButton.setOnClickListener { onDelete(template) }
        binding.thirdButton.setOnClickListener { onSetDefault(template) }

        // The listener is detached while the row's own state is shown, so binding reports nothing.
        binding.switchToggle.setOnCheckedChangeListener(null)
        binding.switchToggle.isChecked = template.isActive
        binding.switchToggle.setOnCheckedChangeListener { _, checked -> onToggleActive(template, checked) }
    }
}

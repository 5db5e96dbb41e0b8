/*
 * Lists every shop SMS template key as a row showing its current message, whether it is
 * customized, and whether it is enabled. The user can edit, reset or toggle one template, or
 * restore them all. Each action writes through SmsTemplates and then calls loadTemplates, which
 * reads every key again and hands a fresh list to the adapter. The rows never hold state of their
 * own. The fragment passes its handlers to the adapter, which passes them to each view holder.
 */
package app.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quabevel.bingwanext.databinding.FragmentShopSmsSettingsBinding
import com.quabevel.bingwanext.databinding.ItemShopSmsTemplateBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import app.res.LayoutIds
import app.res.ResourceIds
import app.orders.SmsTemplates

class ShopSmsSettingsFragment : Fragment() {

    private var _binding: FragmentShopSmsSettingsBinding? = null
    /**
     * Valid only while the view exists, like every binding read below.
     */
    private val binding get() = _binding!!
    /**
     * Assigned in onViewCreated before the first loadTemplates call, which relies on it being set.
     */
    private lateinit var adapter: TemplateAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentShopSmsSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = TemplateAdapter(
            onEdit = ::showEditDialog,
            onReset = ::showResetDialog,
            onToggle = { item, enabled ->
                SmsTemplates.setEnabled(requireContext(), item.key, enabled)
                loadTemplates()
            }
        )

        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
        binding.recycler.adapter = adapter
        binding.actionButton.setOnClickListener { showRestoreDialog() }
        loadTemplates()
    }

    private fun loadTemplates() {
        // Builds one item per key in the enum's declared order, with three store lookups each.
        // requireContext throws if the fragment is detached.
        val items = SmsTemplates.Key.values().map { key ->
            TemplateItem(
                key = key,
                currentMessage = SmsTemplates.currentMessage(requireContext(), key),
                isCustomized = SmsTemplates.isCustomized(requireContext(), key),
                isEnabled = SmsTemplates.isEnabled(requireContext(), key)
            )
        }
        adapter.submitItems(items)
    }

    private fun showEditDialog(item: TemplateItem) {
        val dialogView = layoutInflater.inflate(LayoutIds.dialog_sms_template_edit, null)
        val editText = dialogView.findViewById<TextInputEditText>(ResourceIds.msg_edit)
        val placeholders = dialogView.findViewById<TextView>(ResourceIds.placeholders_text)
        editText.setText(item.currentMessage)
        // A null or blank placeholder string shows the fallback text instead of an empty
        // "Placeholders:" label.
        placeholders.text = if (item.key.placeholders.isNullOrBlank()) {
            "No placeholders available"
        } else {
            "Placeholders: ${item.key.placeholders}"
        }

        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Edit: ${item.key.title}")
            .setView(dialogView)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save") { _, _ ->
                val newValue = editText.text.toString().trim()
                // Input is trimmed first, so an entry of only spaces becomes empty, is not saved,
                // and the dialog closes without a message.
                if (newValue.isNotEmpty()) {
                    SmsTemplates.save(requireContext(), item.key, newValue)
                    loadTemplates()
                    Toast.makeText(requireContext(), "Template updated", Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    private fun showResetDialog(item: TemplateItem) {
        // Only a customized template has anything to reset, so other items return without showing
        // a dialog.
        if (!item.isCustomized) return
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Reset Template")
            .setMessage("Reset \"${item.key.title}\" to its default message?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Reset") { _, _ ->
                SmsTemplates.reset(requireContext(), item.key)
                // Reloading clears the customized badge and disables this row's reset button.
                loadTemplates()
                Toast.makeText(requireContext(), "Template reset", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    private fun showRestoreDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Restore All Defaults")
            .setMessage("This will reset all shop SMS templates to their original messages.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Restore") { _, _ ->
                SmsTemplates.resetAll(requireContext())
                // Every row is rebuilt, so all customized badges disappear together.
                loadTemplates()
                Toast.makeText(requireContext(), "All templates restored", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * A read-only snapshot taken at load time. The click handlers capture it, so it stays stale
     * until the next reload replaces it.
     */
    data class TemplateItem(
        val key: SmsTemplates.Key,
        val currentMessage: String,
        val isCustomized: Boolean,
        val isEnabled: Boolean
    )

    private class TemplateAdapter(
        private val onEdit: (TemplateItem) -> Unit,
        private val onReset: (TemplateItem) -> Unit,
        private val onToggle: (TemplateItem, Boolean) -> Unit
    ) : RecyclerView.Adapter<TemplateAdapter.ViewHolder>() {

        /**
         * Replaced as a whole on each submit, never changed in place.
         */
        private var items: List<TemplateItem> = emptyList()

        fun submitItems(newItems: List<TemplateItem>) {
            items = newItems
            // Rebinds every row with no diffing. This is simple but redraws the whole list after
            // each single change.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding = ItemShopSmsTemplateBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            // Every holder gets the same three handlers, so rows differ only in the item they
            // bind.
            return ViewHolder(binding, onEdit, onReset, onToggle)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        class ViewHolder(
            private val binding: ItemShopSmsTemplateBinding,
            private val onEdit: (TemplateItem) -> Unit,
            private val onReset: (TemplateItem) -> Unit,
            private val onToggle: (TemplateItem, Boolean) -> Unit
        ) : RecyclerView.ViewHolder(binding.root) {

            /**
             * Holders are recycled, so each visual property is set on every bind. Skipping one
             * would leak the previous row's state into this row.
             */
            fun bind(item: TemplateItem) {
                binding.actionText.text = item.key.title
                binding.contentText.text = item.key.description
                binding.countText.text = item.currentMessage
                binding.nameText.isVisible = item.isCustomized
                // Non-customized rows get a dimmed, disabled reset button at 0.4 opacity.
                binding.deleteButton.alpha = if (item.isCustomized) 1f else 0.4f
                binding.deleteButton.isEnabled = item.isCustomized
                // The two channel markers appear on their own, so a key on both SMS and ONLINE
                // shows both.
                binding.bodyText.isVisible = item.key.channels.contains(SmsTemplates.Channel.SMS)
                binding.titleText.isVisible = item.key.channels.contains(SmsTemplates.Channel.ONLINE)

                if (item.key.placeholders.isNullOrBlank()) {
                    binding.labelText.isVisible = false
                } else {
                    binding.labelText.isVisible = true
                    binding.labelText.text = "Placeholders: ${item.key.placeholders}"
                }
                // Detach the listener first so setting the recycled state does not fire a toggle
                binding.enabledSwitch.setOnCheckedChangeListener(null)
                binding.enabledSwitch.isChecked = item.isEnabled
                // The new listener captures this bind's item, so a toggle reports that item with
                // the switch's new checked value.
                binding.enabledSwitch.setOnCheckedChangeListener { _, checked ->
                    onToggle(item, checked)
                }

                // Disabled templates dim their text and edit button to 0.4 opacity, and the edit
                // button stops taking clicks.
                val alpha = if (item.isEnabled) 1f else 0.4f
                binding.actionText.alpha = alpha
                binding.contentText.alpha = alpha
                binding.countText.alpha = alpha
                binding.labelText.alpha = alpha
                binding.editButton.isEnabled = item.isEnabled
                binding.editButton.alpha = alpha
                // Listeners are reattached on each bind so they always capture the current item,
                // not one from an earlier bind of this holder.
                binding.editButton.setOnClickListener { onEdit(item) }
                binding.deleteButton.setOnClickListener { onReset(item) }
                binding.root.setOnClickListener { onEdit(item) }
            }
        }
    }
}

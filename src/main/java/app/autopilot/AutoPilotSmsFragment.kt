/*
 * Shows the SMS reply templates for the auto-pilot features and lets the user edit a message,
 * switch a template on or off, reset one template, or restore all defaults. onCreateView creates
 * the repository and starts seeding templates. onViewCreated builds the adapter, whose row
 * callbacks lead back to this fragment's dialogs and repository calls. The list comes from a Flow
 * collected over the view lifecycle, plus a one-off re-read in onResume. Both paths keep only the
 * template types whose feature is currently enabled in AppSettings.
 */
package app.autopilot

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.autoreply.AutoReplyTemplateRepository
import app.settings.AppSettings
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.data.local.entity.AutoReplyTemplateEntity
import com.quabevel.bingwanext.data.local.entity.TemplateType
import com.quabevel.bingwanext.databinding.FragmentAutoPilotSmsBinding
import com.quabevel.bingwanext.databinding.ItemShopSmsTemplateBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class AutoPilotSmsFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView. The !! accesses assume the view currently
     * exists.
     */
    private var binding: FragmentAutoPilotSmsBinding? = null
    /**
     * Assigned in onCreateView, which runs before onViewCreated and the callbacks that use it.
     */
    private lateinit var repository: AutoReplyTemplateRepository
    /**
     * Assigned in onViewCreated. Both loadTemplates and refreshTemplates push filtered lists into
     * it.
     */
    private lateinit var adapter: TemplateAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAutoPilotSmsBinding.inflate(inflater, container, false)
        // A new repository is built each time the view is created.
        repository = AutoReplyTemplateRepository(requireContext())
        // The seeding is launched but not awaited, so onViewCreated and the template collection go
        // ahead without waiting for it to finish.
        viewLifecycleOwner.lifecycleScope.launch {
            repository.ensureTemplatesExist()
        }
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter has no access to the repository. Edit and reset open dialogs here, and a
        // toggle writes isActive straight away in a coroutine tied to the view's lifetime.
        adapter = TemplateAdapter(
            onEdit = { template -> showEditDialog(template) },
            onReset = { template -> confirmReset(template) },
            onToggle = { template, isActive ->
                viewLifecycleOwner.lifecycleScope.launch {
                    repository.setTemplateActive(template, isActive)
                }
            }
        )

        binding!!.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding!!.recyclerView.adapter = adapter
        // The single button in the layout opens the restore-all confirmation.
        binding!!.button.setOnClickListener { confirmRestoreAll() }
        loadTemplates()
    }

    override fun onResume() {
        super.onResume()
        // loadTemplates reads the settings only when the flow emits. This one-shot re-read applies
        // feature switches changed elsewhere, even if no template changed.
        refreshTemplates()
    }

    // Template types whose related auto-pilot feature is currently enabled
    private fun buildAllowedTypes(): Set<TemplateType> {
        // Example: if only auto-reschedule is on, the set holds the three RESCHEDULE types. If
        // every setting is off, the set is empty and the list shows nothing.
        val ctx = requireContext()
        val allowed = mutableSetOf<TemplateType>()
        if (AppSettings.isAutoTopupEnabled(ctx)) allowed.add(TemplateType.TOPUP_SUGGESTION)
        if (AppSettings.isUnmatchedTopupEnabled(ctx)) allowed.add(TemplateType.UNMATCHED_TOPUP_SUGGESTION)
        if (AppSettings.isAutoFallbackEnabled(ctx)) allowed.add(TemplateType.FALLBACK_NOTIFICATION)
        if (AppSettings.isAutoRescheduleEnabled(ctx)) {
            allowed.add(TemplateType.RESCHEDULE_NOTIFICATION)
            allowed.add(TemplateType.RESCHEDULE_SUCCESS)
            allowed.add(TemplateType.RESCHEDULE_FINAL_FAILURE)
        }
        return allowed
    }

    private fun loadTemplates() {
        // The allowed types are recomputed on every emission. Collection stops when the view
        // lifecycle scope is cancelled.
        repository.observeTemplates()
            .onEach { items ->
                val allowed = buildAllowedTypes()
                adapter.submitItems(items.filter { it.type in allowed })
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun refreshTemplates() {
        viewLifecycleOwner.lifecycleScope.launch {
            // first() takes a single snapshot and then stops collecting.
            val items = repository.observeTemplates().first()
            val allowed = buildAllowedTypes()
            adapter.submitItems(items.filter { it.type in allowed })
        }
    }

    private fun showEditDialog(template: AutoReplyTemplateEntity) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_edit_template_message, null)
        val editText = dialogView.findViewById<TextInputEditText>(R.id.message_edit_text)
        val placeholdersText = dialogView.findViewById<TextView>(R.id.placeholders_hint)
        editText.setText(template.message)
        // Picks a hint by template type. The else branch covers TOPUP_SUGGESTION,
        // UNMATCHED_TOPUP_SUGGESTION and any other type. The same texts appear in
        // TemplateViewHolder.bind, so the two should change together.
        placeholdersText.setText(
            when (template.type) {
                TemplateType.FALLBACK_NOTIFICATION ->
                    "Placeholders: <firstName> <surname> <msisdn> <mpesaCode> <offerName> <originalOfferName>"
                TemplateType.RESCHEDULE_NOTIFICATION ->
                    "Placeholders: <firstName> <surname> <msisdn> <mpesaCode> <offerName> <rescheduleTime>"
                TemplateType.RESCHEDULE_FINAL_FAILURE ->
                    "Placeholders: <firstName> <surname> <msisdn> <mpesaCode> <offerName> <rescheduleAttempts>"
                TemplateType.RESCHEDULE_SUCCESS ->
                    "Placeholders: <firstName> <surname> <msisdn> <mpesaCode> <offerName>"
                else ->
                    "Placeholders: <firstName> <surname> <msisdn> <mpesaCode> <amount> <offerName> <topupOptions>"
            }
        )

        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Edit: ${template.title}")
            .setView(dialogView)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save") { _, _ ->
                val newMessage = editText.text.toString().trim()
                // Input that is empty after trimming closes the dialog without saving.
                if (newMessage.isNotEmpty()) {
                    // Setting isUserModified enables the row's reset button and makes the template
                    // eligible for the per-template reset in restore-all.
                    val updated = template.copy(
                        message = newMessage,
                        updatedAt = System.currentTimeMillis(),
                        isUserModified = true
                    )
                    viewLifecycleOwner.lifecycleScope.launch {
                        try {
                            repository.saveTemplate(updated)
                            Toast.makeText(requireContext(), "Template updated", Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            // A save failure is reported with the exception message instead of
                            // crashing the coroutine.
                            Toast.makeText(requireContext(), "Failed to save: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .show()
    }

    private fun confirmReset(template: AutoReplyTemplateEntity) {
        // Unmodified templates return without a dialog. The bound reset button is also disabled
        // for them.
        if (!template.isUserModified) return
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Reset Template")
            .setMessage("Reset \"${template.title}\" to its default message?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Reset") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        // Any exception here is caught with no user feedback.
                        repository.resetTemplateToDefault(template)
                        Toast.makeText(requireContext(), "Template reset", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        // Failures are silently ignored here
                    }
                }
            }
            .show()
    }

    private fun confirmRestoreAll() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Restore All Defaults")
            .setMessage("This will reset all recovery SMS templates to their original messages.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Restore") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        // This is the full set that buildAllowedTypes can produce, so restore-all
                        // also covers templates for features that are currently switched off.
                        val recoveryTypes = setOf(
                            TemplateType.TOPUP_SUGGESTION, TemplateType.UNMATCHED_TOPUP_SUGGESTION,
                            TemplateType.FALLBACK_NOTIFICATION, TemplateType.RESCHEDULE_NOTIFICATION,
                            TemplateType.RESCHEDULE_SUCCESS, TemplateType.RESCHEDULE_FINAL_FAILURE
                        )
                        // Modified recovery templates are reset one at a time from a single
                        // snapshot. If one reset throws, the rest are skipped, but the earlier
                        // resets stay in place. Only then is resetUnmodifiedDefaults called.
                        repository.observeTemplates().first()
                            .filter { it.isUserModified && it.type in recoveryTypes }
                            .forEach { repository.resetTemplateToDefault(it) }
                        repository.resetUnmodifiedDefaults()
                        Toast.makeText(requireContext(), "All templates restored", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(requireContext(), "Failed to restore: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not hold views after they are destroyed.
        binding = null
    }

    /**
     * A plain list adapter: each submission replaces the list and rebinds every row.
     */
    private class TemplateAdapter(
        private val onEdit: (AutoReplyTemplateEntity) -> Unit,
        private val onReset: (AutoReplyTemplateEntity) -> Unit,
        private val onToggle: (AutoReplyTemplateEntity, Boolean) -> Unit
    ) : RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder>() {
        private var items: List<AutoReplyTemplateEntity> = emptyList()

        fun submitItems(newItems: List<AutoReplyTemplateEntity>) {
            items = newItems
            // Every submission, even an unchanged one, redraws the whole list because nothing is
            // diffed.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
            val binding = ItemShopSmsTemplateBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return TemplateViewHolder(binding, onEdit, onReset, onToggle)
        }

        override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
            // Each row captures its own item, so the callbacks act on the entity as it was when
            // the row was bound.
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        class TemplateViewHolder(
            private val binding: ItemShopSmsTemplateBinding,
            private val onEdit: (AutoReplyTemplateEntity) -> Unit,
            private val onReset: (AutoReplyTemplateEntity) -> Unit,
            private val onToggle: (AutoReplyTemplateEntity, Boolean) -> Unit
        ) : RecyclerView.ViewHolder(binding.root) {
            fun bind(item: AutoReplyTemplateEntity) {
                binding.actionText.text = item.title
                // The type name is shown with underscores turned into spaces, e.g.
                // RESCHEDULE_FINAL_FAILURE becomes "RESCHEDULE FINAL FAILURE".
                binding.contentText.text = item.type.name.replace("_", " ")
                binding.countText.text = item.message
                // nameText is shown only for user-modified templates.
                binding.nameText.visibility = if (item.isUserModified) View.VISIBLE else View.GONE
                // The delete button acts as reset. It is dimmed and disabled when there is nothing
                // to reset.
                binding.deleteButton.alpha = if (item.isUserModified) 1f else 0.4f
                binding.deleteButton.isEnabled = item.isUserModified
                binding.labelText.text = when (item.type) {
                    TemplateType.FALLBACK_NOTIFICATION ->
                        "Placeholders: <firstName> <surname> <msisdn> <mpesaCode> <offerName> <originalOfferName>"
                    TemplateType.RESCHEDULE_NOTIFICATION ->
                        "Placeholders: <firstName> <surname> <msisdn> <mpesaCode> <offerName> <rescheduleTime>"
                    TemplateType.RESCHEDULE_FINAL_FAILURE ->
                        "Placeholders: <firstName> <surname> <msisdn> <mpesaCode> <offerName> <rescheduleAttempts>"
                    TemplateType.RESCHEDULE_SUCCESS ->
                        "Placeholders: <firstName> <surname> <msisdn> <mpesaCode> <offerName>"
                    else ->
                        "Placeholders: <firstName> <surname> <msisdn> <mpesaCode> <amount> <offerName> <topupOptions>"
                }
                binding.labelText.visibility = View.VISIBLE
                // The old listener is removed before isChecked is set. Otherwise a recycled holder
                // would fire onToggle with its previous item while rebinding.
                binding.enabledSwitch.setOnCheckedChangeListener(null)
                binding.enabledSwitch.isChecked = item.isActive
                binding.enabledSwitch.setOnCheckedChangeListener { _, isChecked ->
                    onToggle(item, isChecked)
                }
                // Inactive templates are drawn at 0.4 alpha and their edit button is disabled.
                val alpha = if (item.isActive) 1f else 0.4f
                binding.actionText.alpha = alpha
                binding.contentText.alpha = alpha
                binding.countText.alpha = alpha
                binding.labelText.alpha = alpha
                binding.editButton.isEnabled = item.isActive
                binding.editButton.alpha = alpha
                binding.editButton.setOnClickListener {
                    onEdit(item)
                }
                binding.deleteButton.setOnClickListener {
                    onReset(item)
                }
                // Tapping the row opens the editor too. Unlike the edit button, this listener does
                // not check isActive.
                binding.root.setOnClickListener {
                    onEdit(item)
                }
            }
        }
    }
}

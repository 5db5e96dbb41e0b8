/*
 * Runs a settings screen for managing auto-reply message templates that are stored through
 * AutoReplyTemplateRepository, and for sending a test SMS. onCreateView creates the repository,
 * starts seeding the default templates, and subscribes to the repository's template Flow. Each
 * emission is cached in templates and filtered through hiddenTypes before it reaches the list
 * adapter. The adapter callbacks, the add/edit dialog, the restore actions and the test-SMS dialog
 * all run their repository or SMS work in coroutines on the view lifecycle scope. Those coroutines
 * report results only through toasts, because the Flow collection refreshes the list on its own.
 */
package app.dashboard

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.telephony.SmsManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.autoreply.AutoReplyTemplateRepository
import com.quabevel.bingwanext.R
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.AutoReplyTemplateEntity
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.TemplateType
import com.quabevel.bingwanext.databinding.FragmentAutoReplySettingsBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Auto-reply settings screen.
 *
 * Features:
 *  - RecyclerView listing templates with edit/delete/default/active actions
 *  - Add/edit dialog with title, type spinner, message, optional offer spinner, placeholder hints
 *  - Restore Defaults button
 *  - Send Test SMS button (picker + phone input + placeholder replacement preview)
 *
 * The [TemplateType.TOPUP_SUGGESTION] and [TemplateType.UNMATCHED_TOPUP_SUGGESTION] types
 * show the special <topupOptions> placeholder in the hint.
 */
class AutoReplySettingsFragment : Fragment() {

    /**
     * The backing binding is non-null only between onCreateView and onDestroyView.
     */
    private var _binding: FragmentAutoReplySettingsBinding? = null
    /**
     * The !! makes any access outside that window throw a NullPointerException instead of touching
     * a stale view tree.
     */
    private val binding get() = _binding!!

    private lateinit var settingsStore: AppSettings
    private lateinit var repository: AutoReplyTemplateRepository
    /**
     * Created in setupRecyclerView, which must run before observeTemplates, because applyFilter
     * submits into this adapter.
     */
    private lateinit var adapter: AutoReplyTemplateAdapter

    /** System template types not surfaced in the UI. */
    private val hiddenTypes = setOf(
        TemplateType.TOPUP_SUGGESTION,
        TemplateType.UNMATCHED_TOPUP_SUGGESTION,
        TemplateType.FALLBACK_NOTIFICATION,
        TemplateType.RESCHEDULE_NOTIFICATION,
        TemplateType.RESCHEDULE_SUCCESS,
        TemplateType.RESCHEDULE_FINAL_FAILURE
    )

    /** Full list from the Flow — filtered by [applyFilter] before submitting to adapter. */
    private var templates: List<AutoReplyTemplateEntity> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passing false leaves attaching the root view to the fragment machinery, which adds the
        // view returned from this method.
        _binding = FragmentAutoReplySettingsBinding.inflate(inflater, container, false)

        // Both helpers are rebuilt each time the view is created, from the current context.
        settingsStore = AppSettings(requireContext())
        repository = AutoReplyTemplateRepository(requireContext())

        // Initialize default templates when fragment loads
        viewLifecycleOwner.lifecycleScope.launch {
            // Launched without being awaited, so the RecyclerView and observer are set up straight
            // away, and seeding runs alongside the first collection.
            repository.ensureTemplatesExist()
        }

        // This order matters: the adapter must exist before observeTemplates can call applyFilter,
        // which uses it.
        setupRecyclerView()
        observeTemplates()
        setupClickListeners()

        return binding.root
    }

    private fun setupRecyclerView() {
        // Each row action is routed to a dialog or a repository call in this fragment;
        // onSetDefault resets a single template rather than marking it default.
        adapter = AutoReplyTemplateAdapter(
            onEdit = { template -> showTemplateDialog(template) },
            onDelete = { template -> confirmDeleteTemplate(template) },
            onSetDefault = { template -> confirmRestoreTemplate(template) },
            onToggleActive = { template, active -> updateTemplateEnabled(template, active) }
        )

        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
    }

    private fun observeTemplates() {
        // Collection is tied to viewLifecycleOwner, so it stops when the view is destroyed and
        // restarts with a fresh subscription when the view is recreated.
        repository.observeTemplates()
            .onEach { list ->
                templates = list
                // The full list is cached before filtering, so the test-SMS dialog can reuse it
                // without another query.
                applyFilter()
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Filters [templates] to exclude system types before submitting to the adapter.
     */
    private fun applyFilter() {
        // For example, a list of one OFFER_SPECIFIC template and one FALLBACK_NOTIFICATION
        // template submits only the first, since the second type is in hiddenTypes.
        val visible = templates.filter { it.type !in hiddenTypes }
        adapter.submitList(visible)
    }

    private fun setupClickListeners() {
        binding.btnAddTemplate.setOnClickListener {
            showTemplateDialog(null)
        }

        binding.btnSendTest.setOnClickListener {
            showSendTestDialog()
        }

        binding.btnRestoreDefaults.setOnClickListener {
            confirmRestoreDefaults()
        }
    }

    // ========== Template CRUD Dialog ==========

    private fun showTemplateDialog(template: AutoReplyTemplateEntity?) {
        // A null template means create; a non-null one means edit, and its id, timestamps and
        // flags carry over into the saved entity.
        val isEdit = template != null
        val dialogView = layoutInflater
            .inflate(R.layout.dialog_template_edit, null)

        val etTitle = dialogView.findViewById<TextInputEditText>(R.id.etTemplateTitle)
        val spinnerType = dialogView.findViewById<Spinner>(R.id.spinnerTemplateType)
        val etMessage = dialogView.findViewById<TextInputEditText>(R.id.etTemplateMessage)
        val tvPlaceholder = dialogView.findViewById<TextView>(R.id.tvPlaceholderHint)
        val layoutOfferSelector = dialogView.findViewById<View>(R.id.layoutOfferSelector)
        val spinnerOffer = dialogView.findViewById<Spinner>(R.id.spinnerOffer)

        // Populate template type spinner (exclude hidden system types)
        val visibleTypes = TemplateType.values().filter { it !in hiddenTypes }.toTypedArray()
        // Turns enum names into labels; for example, OFFER_SPECIFIC becomes "Offer specific". The
        // label order matches visibleTypes, so spinner positions index straight into that array.
        val typeNames = visibleTypes.map { it.name.replace("_", " ").lowercase().replaceFirstChar { c -> c.uppercase() } }
        val typeAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, typeNames)
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerType.adapter = typeAdapter

        // Load offers for offer-specific templates
        var offerList: List<OfferEntity> = emptyList()
        // Offers load in a coroutine, so the offer spinner can still be empty when the dialog
        // first appears. offerList is reassigned here, and the Save handler reads whatever value
        // it holds at click time.
        viewLifecycleOwner.lifecycleScope.launch {
            offerList = DatabaseProvider.get(requireContext())
                .offerDao().getAllOffersSync()
            // priceCents / 100 is integer division, so 5050 cents shows as "Ksh 50" and the
            // fractional part is dropped.
            val offerNames = offerList.map { "${it.name} (Ksh ${it.priceCents / 100})" }
            val offerAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, offerNames)
            offerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinnerOffer.adapter = offerAdapter
            if (isEdit && template?.offerId != null) {
                // An edited template's offer is preselected by id; if that offer no longer exists,
                // indexOfFirst returns -1 and the spinner stays on its first entry.
                val idx = offerList.indexOfFirst { it.id == template.offerId }
                if (idx >= 0) spinnerOffer.setSelection(idx)
            }
        }

        // Show/hide offer selector based on type
        spinnerType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position comes from the same visibleTypes order used to build the labels.
                val selectedType = visibleTypes[position]
                // The offer picker is shown only for OFFER_SPECIFIC; for any other type the saved
                // offerId is null.
                layoutOfferSelector.visibility = if (selectedType == TemplateType.OFFER_SPECIFIC) View.VISIBLE else View.GONE
                // Update placeholder hint based on type
                tvPlaceholder.text = when (selectedType) {
                    TemplateType.TOPUP_SUGGESTION, TemplateType.UNMATCHED_TOPUP_SUGGESTION ->
                        "Available: <firstName> <surname> <msisdn> <mpesaCode> <amount> <offerName> <topupOptions>"
                    else ->
                        "Available: <firstName> <surname> <msisdn> <mpesaCode> <amount> <offerName> <offerPrice> <errorType> <errorMessage> <retryDelay>"
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Pre-fill for editing
        if (template != null) {
            etTitle.setText(template.title)
            etMessage.setText(template.message)
            // indexOf gives -1 when the template's type is not in visibleTypes; the spinner then
            // keeps its default first position.
            val typeIndex = visibleTypes.indexOf(template.type)
            if (typeIndex >= 0) spinnerType.setSelection(typeIndex)
        }
        // Sets the general hint when the dialog opens; later type selections replace it through
        // the listener.
        tvPlaceholder.text = "Available: <firstName> <surname> <msisdn> <mpesaCode> <amount> <offerName> <offerPrice> <errorType> <errorMessage> <retryDelay>"

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (isEdit) "Edit Template" else "New Template")
            .setView(dialogView)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save") { _, _ ->
                val title = etTitle.text.toString().trim()
                val message = etMessage.text.toString().trim()
                // The type is read from the spinner position at the moment Save is pressed.
                val selectedType = visibleTypes[spinnerType.selectedItemPosition]
                // selectedItemPosition is -1 when the offer spinner has no items yet, so the guard
                // yields a null offerId rather than an out-of-range index.
                val selectedOfferId = if (selectedType == TemplateType.OFFER_SPECIFIC && spinnerOffer.selectedItemPosition >= 0) {
                    offerList[spinnerOffer.selectedItemPosition].id
                } else null

                // Returning here only skips the save; the dialog button still dismisses the
                // dialog, and the entered text is lost.
                if (title.isEmpty()) {
                    Toast.makeText(requireContext(), "Title is required", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                if (message.isEmpty()) {
                    Toast.makeText(requireContext(), "Message is required", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                // One timestamp is used for both createdAt and updatedAt on a new template, so
                // they match.
                val now = System.currentTimeMillis()
                // An id of 0 marks a new row. Edits keep the original createdAt, isDefault and
                // isActive, and isUserModified is always true for anything saved here.
                val updatedTemplate = AutoReplyTemplateEntity(
                    id = template?.id ?: 0,
                    type = selectedType,
                    title = title,
                    message = message,
                    createdAt = template?.createdAt ?: now,
                    updatedAt = now,
                    isDefault = template?.isDefault ?: false,
                    isActive = template?.isActive ?: true,
                    isUserModified = true,
                    offerId = selectedOfferId
                )
                // The entity is handed off to a coroutine; the Flow collection, not this call,
                // refreshes the list.
                saveTemplate(updatedTemplate)
            }
            .show()
    }

    private fun saveTemplate(template: AutoReplyTemplateEntity) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Exceptions from the repository are caught below and shown as a long toast with
                // the message text.
                repository.saveTemplate(template)
                Toast.makeText(
                    requireContext(),
                    if (template.id == 0L) "Template created" else "Template updated",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "Failed to save: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun confirmDeleteTemplate(template: AutoReplyTemplateEntity) {
        // Deletion always goes through this confirmation; Cancel does nothing.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Delete Template")
            .setMessage("Are you sure you want to delete \"${template.title}\"?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                deleteTemplate(template)
            }
            .show()
    }

    private fun deleteTemplate(template: AutoReplyTemplateEntity) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The removed row disappears when the observed Flow emits again.
                repository.deleteTemplate(template)
                Toast.makeText(requireContext(), "Template deleted", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "Failed to delete: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // ========== Restore Template (per-card reset) ==========

    /**
     * Shows a confirmation dialog before resetting a template to its default.
     */
    private fun confirmRestoreTemplate(template: AutoReplyTemplateEntity) {
        // Checked synchronously before the dialog, so types without a stored default body never
        // get a restore prompt.
        if (repository.getTemplateBody(template.type) == null) {
            Toast.makeText(requireContext(), "No default available for this template type", Toast.LENGTH_SHORT).show()
            return
        }

        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Restore Default")
            .setMessage("This will restore \"${template.title}\" to its original default message.\n\nYour custom edits will be lost. Continue?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Restore") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        // A null result means the repository could not reset this template, which
                        // is reported separately from a thrown exception.
                        val updated = repository.resetTemplateToDefault(template)
                        if (updated != null) {
                            Toast.makeText(requireContext(), "Template restored to default", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(requireContext(), "Could not restore template", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(requireContext(), "Failed to restore: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
            .show()
    }

    // ========== Toggle Active ==========

    private fun updateTemplateEnabled(template: AutoReplyTemplateEntity, enabled: Boolean) {
        // Called from the row toggle; on failure only a toast is shown, and no other state is
        // changed here.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                repository.setTemplateActive(template, enabled)
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "Failed to update state", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ========== Restore Defaults ==========

    private fun confirmRestoreDefaults() {
        // The confirmation text promises that custom and edited templates are kept; which rows are
        // reset is decided by resetUnmodifiedDefaults.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Restore Default Templates")
            .setMessage("This will restore all default templates to their original messages.\n\nYour custom templates and any templates you've edited will be preserved.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Restore") { _, _ ->
                restoreDefaultTemplates()
            }
            .show()
    }

    private fun restoreDefaultTemplates() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The success toast is shown only if this call returns without throwing.
                repository.resetUnmodifiedDefaults()
                Toast.makeText(requireContext(), "Default templates restored successfully", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "Failed to restore defaults: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // ========== Send Test SMS ==========

    private fun showSendTestDialog() {
        // The view is inflated up front, but the dialog is built inside the coroutine below, after
        // the spinner is filled.
        val dialogView = layoutInflater
            .inflate(R.layout.dialog_send_test, null)

        val spinnerTemplate = dialogView.findViewById<Spinner>(R.id.spinnerTemplate)
        val etPhone = dialogView.findViewById<TextInputEditText>(R.id.etTestPhoneNumber)
        val tvPreview = dialogView.findViewById<TextView>(R.id.tvMessagePreview)

        // Load templates for spinner — exclude hidden types
        viewLifecycleOwner.lifecycleScope.launch {
            // Uses the cached Flow list rather than a new query, so the choices are whatever was
            // last emitted. An empty result shows a toast and opens no dialog.
            val visibleTemplates = templates.filter { it.type !in hiddenTypes }

            if (visibleTemplates.isEmpty()) {
                Toast.makeText(requireContext(), "No templates available. Create a template first.", Toast.LENGTH_SHORT).show()
                return@launch
            }

            val templateNames = visibleTemplates.map { it.title }
            // This local adapter shadows the RecyclerView adapter field within this block.
            val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, templateNames)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinnerTemplate.adapter = adapter

            spinnerTemplate.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The preview shows the message with sample values filled in, matching what
                    // sendTestSms will send for that template.
                    tvPreview.text = replacePlaceholders(visibleTemplates[position].message)
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

            // Set initial preview for first template
            if (visibleTemplates.isNotEmpty()) {
                tvPreview.text = replacePlaceholders(visibleTemplates[0].message)
            }

            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Send Test SMS")
                .setView(dialogView)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send") { _, _ ->
                    val phone = etPhone.text.toString().trim()
                    if (phone.isEmpty()) {
                        Toast.makeText(requireContext(), "Please enter a phone number", Toast.LENGTH_SHORT).show()
                        return@setPositiveButton
                    }
                    // Indexes the list captured when the dialog was built, so later Flow emissions
                    // do not shift the selection.
                    val selectedTemplate = visibleTemplates[spinnerTemplate.selectedItemPosition]
                    sendTestSms(phone, selectedTemplate)
                }
                .show()
        }
    }

    private fun sendTestSms(phone: String, template: AutoReplyTemplateEntity) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Permission is checked just before sending; if it is missing, the method stops
                // with a toast and sends nothing.
                if (requireContext().checkSelfPermission(Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    Toast.makeText(requireContext(), "SMS permission required. Please grant permission in app settings.", Toast.LENGTH_LONG).show()
                    return@launch
                }

                // Placeholders are replaced again from the stored message, not taken from the
                // preview text.
                val message = replacePlaceholders(template.message)
                val smsManager = SmsManager.getDefault()
                // divideMessage splits text that is too long for one SMS; two or more parts go out
                // as a multipart message, and one part uses sendTextMessage.
                val parts = smsManager.divideMessage(message)
                if (parts.size > 1) smsManager.sendMultipartTextMessage(phone, null, parts, null, null)
                else smsManager.sendTextMessage(phone, null, message, null, null)
                // Null sent and delivery intents mean this toast confirms only that the send call
                // returned, not that the message was delivered.
                Toast.makeText(requireContext(), "Test SMS sent to $phone", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Exceptions from the SMS calls, such as an invalid destination number, end up in
                // this toast.
                Toast.makeText(requireContext(), "Failed to send SMS: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Replaces standard placeholders with sample values for preview/testing.
     */
    private fun replacePlaceholders(message: String): String {
        // Each placeholder is replaced by a fixed sample value through plain substring
        // replacement. Any tag not listed here, or misspelled, stays in the text unchanged. For
        // example, "Hi <firstName>, <amount> received" becomes "Hi John, 50.00 received".
        return message
            .replace("<firstName>", "John")
            .replace("<surname>", "Doe")
            .replace("<msisdn>", "254712345678")
            .replace("<mpesaCode>", "TJVE88WQMR")
            .replace("<amount>", "50.00")
            .replace("<offerName>", "50MB Data Bundle")
            .replace("<offerPrice>", "50.00")
            .replace("<errorType>", "INSUFFICIENT_BALANCE")
            .replace("<errorMessage>", "Insufficient airtime balance")
            .replace("<retryDelay>", "5")
            .replace("<topupOptions>", "Ksh 50 for Weekly Bundle, Ksh 100 for Monthly Bundle")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding after super keeps the destroyed view tree from being held by the
        // fragment; binding accesses after this point throw.
        _binding = null
    }
}

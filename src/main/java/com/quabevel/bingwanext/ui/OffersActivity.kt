/*
 * Lists offers with category chips, counts, an active switch, delete, clear all, and CSV export
 * and import. Every user action is passed to OfferViewModel. Its LiveData streams then drive the
 * UI: filteredOffers fills the list, stats fills the header, and message shows toasts. Worker mode
 * is read once from shared preferences and hides the add button, the Clear all button and the
 * import menu item.
 */
package com.quabevel.bingwanext.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import app.dashboard.OfferFilter
import app.dashboard.OfferListAdapter
import app.dashboard.OfferViewModel
import com.quabevel.bingwanext.databinding.ActivityOffersBinding

/** The offers list: category filter, counts, active switch, delete, clear all, CSV export and import. */
class OffersActivity : AppCompatActivity() {

    private val viewModel: OfferViewModel by viewModels()
    private lateinit var binding: ActivityOffersBinding

    /**
     * The suggested file name comes from launch. A null uri means the user cancelled, and nothing
     * is exported.
     */
    private val exportCsv = registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        uri?.let { viewModel.exportOffers(contentResolver, it) }
    }
    private val importCsv = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.importOffers(contentResolver, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOffersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Offers"

        // Offers are edited on the master; a worker sees them read-only, as in the editor.
        val readOnly = getSharedPreferences("app_settings", MODE_PRIVATE).getString("app_mode", "STANDALONE") == "WORKER"
        val adapter = OfferListAdapter(
            onToggle = { offer, active -> viewModel.setOfferActive(offer, active) },
            onEdit = { startActivity(Intent(this, OfferEditorActivity::class.java).putExtra(OfferEditorActivity.EXTRA_OFFER_ID, it.id)) },
            onLongPress = { offer ->
                AlertDialog.Builder(this).setTitle("Delete ${offer.name}?")
                    .setPositiveButton("Delete") { _, _ -> viewModel.deleteOffer(offer) }
                    .setNegativeButton("Cancel", null).show()
            },
            readOnly = readOnly
        )
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        // Each chip is labelled from its enum name, so MINUTES becomes "Minutes".
        val filters = mapOf(binding.chipOne to OfferFilter.ALL, binding.chipTwo to OfferFilter.DATA,
            binding.chipThree to OfferFilter.MINUTES, binding.chipFour to OfferFilter.SMS)
        filters.forEach { (chip, filter) ->
            chip.text = filter.name.lowercase().replaceFirstChar { it.uppercase() }
            chip.setOnClickListener { viewModel.setFilter(filter) }
        }
        binding.chipGroup.isSingleSelection = true
        // ALL is checked when the screen opens.
        binding.chipOne.isChecked = true

        binding.fab.visibility = if (readOnly) View.GONE else View.VISIBLE
        binding.fab.setOnClickListener { startActivity(Intent(this, OfferEditorActivity::class.java)) }
        binding.button.text = "Clear all"
        // Clear all follows the add button, so it is hidden in read-only mode as well.
        binding.button.visibility = binding.fab.visibility
        binding.button.setOnClickListener {
            AlertDialog.Builder(this).setTitle("Clear all offers?")
                .setMessage("Every offer and its learned USSD data is deleted.")
                .setPositiveButton("Clear") { _, _ -> viewModel.clearOffers() }
                .setNegativeButton("Cancel", null).show()
        }

        viewModel.filteredOffers.observe(this) { offers ->
            adapter.submitList(offers)
            // The subtitle is emptied when offers exist, so "No offers" does not linger after the
            // list fills.
            binding.subtitleText.text = if (offers.isEmpty()) "No offers" else ""
        }
        viewModel.stats.observe(this) { s ->
            binding.titleText.text = "${s.total} offers · ${s.active} active · ${s.inactive} inactive · " +
                "${s.dataCount} data · ${s.minutesCount} minutes · ${s.smsCount} SMS"
        }
        viewModel.message.observe(this) { message ->
            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                // Clearing the message after the toast keeps the same toast from showing again if
                // the LiveData delivers the value once more.
                viewModel.clearMessage()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_EXPORT, 0, "Export CSV")
        // Import is added only when the add button is visible, which onCreate has already decided,
        // so workers get only export.
        if (binding.fab.visibility == View.VISIBLE) menu.add(0, MENU_IMPORT, 1, "Import CSV")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // "offers.csv" is the suggested name; the user can change it in the system picker.
            MENU_EXPORT -> exportCsv.launch("offers.csv")
            MENU_IMPORT -> importCsv.launch(arrayOf("text/*"))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        const val MENU_EXPORT = 1
        const val MENU_IMPORT = 2
    }
}

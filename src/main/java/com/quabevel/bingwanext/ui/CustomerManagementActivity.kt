/*
 * Shows customers who have bought, followed by imported contacts who have not, and imports
 * contacts from a CSV file. When the screen resumes or the search text changes, load queries both
 * tables on the lifecycle scope. It replaces the stored purchase totals with figures recomputed
 * from sales, then swaps the result into rows, which the inline adapter reads directly. The CSV
 * path runs from the options menu through the document picker into pickColumns, which reads the
 * file and asks for the name and phone columns. It then upserts the normalized contacts and calls
 * load again.
 */
package com.quabevel.bingwanext.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.LayoutIds
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.dao.CustomerLifetimeExtra
import com.quabevel.bingwanext.data.local.entity.ImportedCustomerEntity
import com.quabevel.bingwanext.databinding.ActivityCustomerManagementBinding
import com.quabevel.bingwanext.databinding.DialogCsvColumnPickerBinding
import com.quabevel.bingwanext.databinding.ItemCustomerBinding
import customer.phone.PhoneNormalizer
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/** Customers who bought (newest first) and imported contacts who haven't yet; search; CSV contact import. */
class CustomerManagementActivity : AppCompatActivity() {

    /** One list row: a customer, or an imported contact with no purchase. */
    data class Row(val phone: String, val name: String?, val spentCents: Long, val purchases: Int, val lastSeen: Long, val imported: Boolean)

    private lateinit var binding: ActivityCustomerManagementBinding
    /**
     * Backing list for the adapter. load replaces it as a whole and then calls
     * notifyDataSetChanged, so each bind reads the latest snapshot.
     */
    private var rows = emptyList<Row>()

    /**
     * Registered as a field so registration happens before the activity starts, as the Activity
     * Result API requires. A null uri means the picker was cancelled, and nothing happens.
     */
    private val importCsv = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { pickColumns(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCustomerManagementBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Customers"
        binding.rvCustomers.layoutManager = LinearLayoutManager(this)
        // The view holder has no fields of its own, so onBindViewHolder binds ItemCustomerBinding
        // again from the item view each time.
        binding.rvCustomers.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = rows.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                object : RecyclerView.ViewHolder(ItemCustomerBinding.inflate(LayoutInflater.from(parent.context), parent, false).root) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val row = rows[position]
                val item = ItemCustomerBinding.bind(holder.itemView)
                // A null or blank name falls back to the phone, so an unnamed row shows its number
                // on both lines.
                item.firstTextView.text = row.name?.takeIf { it.isNotBlank() } ?: row.phone
                item.secondTextView.text = row.phone
                // Integer division drops the cents, so 12399 cents shows as Ksh 123.
                item.thirdTextView.text = "${row.purchases} purchases · Ksh ${row.spentCents / 100}"
                // Imported rows show this label where customers show their last-seen date.
                item.fourthTextView.text = if (row.imported) "Imported contact" else "Last seen ${DateFormat.getDateInstance().format(Date(row.lastSeen))}"
                holder.itemView.setOnClickListener {
                    startActivity(Intent(this@CustomerManagementActivity, CustomerDetailActivity::class.java).putExtra(CustomerDetailActivity.EXTRA_PHONE, row.phone))
                }
            }
        }
        // Every edit starts a full reload. Results for an older query are dropped by the check
        // after the queries.
        binding.etSearch.doAfterTextChanged { load() }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume makes the list reflect data changed while the screen was
        // hidden.
        load()
    }

    private fun load() {
        // The query is captured before the coroutine starts, so it can be compared with the field
        // text once the queries finish.
        val query = binding.etSearch.text?.toString()?.trim().orEmpty()
        binding.pbLoading.visibility = View.VISIBLE
        lifecycleScope.launch {
            val db = DatabaseProvider.get(this@CustomerManagementActivity)
            val prefixes = PhoneNormalizer.buildSearchPrefixes(query)
            // Three cases apply. An empty query lists up to LIMIT customers. A phone-like query
            // searches by the normalized number, with flag 1 and the two prefixes turned into LIKE
            // patterns by the trailing "%". Any other query is a substring pattern with flag 0 and
            // no prefixes.
            val customers = when {
                query.isEmpty() -> db.customerDao().getAll(LIMIT)
                prefixes.isPhone -> db.customerDao().searchKeyset(PhoneNormalizer.normalize(query) ?: query, 1,
                    prefixes.intlPrefix + "%", prefixes.localPrefix + "%", 0, Long.MAX_VALUE, null, LIMIT)
                else -> db.customerDao().searchKeyset("%$query%", 0, null, null, 0, Long.MAX_VALUE, null, LIMIT)
            }
            // An empty query is passed as null, and the offset is 0.
            val imported = db.importedCustomerDao().getImportedOnlyCustomers(query.ifEmpty { null }, LIMIT, 0)
            // Customer phones, used to drop imported contacts that already appear as customers
            // (exact string match).
            val known = customers.map { it.phone }.toSet()
            // Figures come from each phone's sales, as the back office's customer summary counts them
            val sales = CustomerLifetimeExtra.byPhone(db.parsedMessageDao(), customers.map { it.phone } + imported.map { it.phone })
            // Sales are keyed by normalized phone. A phone with no entry keeps the totals stored
            // on its entity.
            fun spent(phone: String, stored: Long) = sales[PhoneNormalizer.normalize(phone)]?.totalSpentCents ?: stored
            fun purchases(phone: String, stored: Int) = sales[PhoneNormalizer.normalize(phone)]?.totalPurchases ?: stored
            // Customers come first in DAO order, then imported contacts not in known. Each query
            // is capped at LIMIT, so the list has at most 1000 rows.
            val list = customers.map { Row(it.phone, it.name, spent(it.phone, it.totalSpentCents), purchases(it.phone, it.transactionCount), it.lastSeen, false) } +
                imported.filter { it.phone !in known }.map { Row(it.phone, it.name, spent(it.phone, it.totalSpentCents), purchases(it.phone, it.transactionCount), it.lastSeen, true) }
            // If the search text changed while the queries ran, this result is stale and is not
            // published; the load started by that change publishes its own.
            if (query != binding.etSearch.text?.toString()?.trim().orEmpty()) return@launch
            rows = list
            binding.rvCustomers.adapter?.notifyDataSetChanged()
            // The imported count is the list size minus the customers, so it counts only imported
            // rows that survived the known filter.
            binding.tvCount.text = "${customers.size} customers · ${list.size - customers.size} imported contacts"
            binding.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            binding.tvEmpty.text = "No customers"
            binding.pbLoading.visibility = View.GONE
        }
    }

    /** Asks which CSV columns hold the name and the phone, then imports every row with a phone. */
    private fun pickColumns(uri: Uri) {
        // The whole file is read into memory and blank lines are removed before the header is
        // taken, so a leading blank line never becomes the header.
        val lines = contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readLines() }.orEmpty().filter { it.isNotBlank() }
        // A file with no non-blank line, or one that could not be opened, ends here without a
        // dialog.
        val header = lines.firstOrNull()?.let { splitCsv(it) } ?: return
        // Inflated with no parent because the dialog supplies the container.
        val view = layoutInflater.inflate(LayoutIds.dialogCsvColumnPicker, null)
        val picker = DialogCsvColumnPickerBinding.bind(view)
        picker.firstLabel.text = "Name column"
        picker.secondLabel.text = "Phone column"
        picker.firstSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, header)
        picker.secondSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, header)
        // The phone column defaults to the second header cell. For a one-column header, minOf(1,
        // 0) picks index 0.
        picker.secondSpinner.setSelection(minOf(1, header.size - 1))
        AlertDialog.Builder(this).setTitle("Import contacts").setView(view)
            .setPositiveButton("Import") { _, _ ->
                val nameColumn = picker.firstSpinner.selectedItemPosition
                val phoneColumn = picker.secondSpinner.selectedItemPosition
                // The header line is skipped. Rows whose phone cell is missing or does not
                // normalize are dropped, and a blank name becomes null.
                val contacts = lines.drop(1).mapNotNull { line ->
                    val cells = splitCsv(line)
                    PhoneNormalizer.normalize(cells.getOrNull(phoneColumn))
                        ?.let { ImportedCustomerEntity(phone = it, name = cells.getOrNull(nameColumn)?.ifBlank { null }) }
                }.distinctBy { it.phone }
                lifecycleScope.launch {
                    DatabaseProvider.get(this@CustomerManagementActivity).importedCustomerDao().upsertAll(contacts)
                    // The count is taken after dropping and collapsing rows, so it can be lower
                    // than the number of data lines.
                    Toast.makeText(this@CustomerManagementActivity, "Imported ${contacts.size} contacts", Toast.LENGTH_SHORT).show()
                    load()
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    /** Splits one CSV line into trimmed cells, honouring quoted fields and doubled quotes. */
    private fun splitCsv(line: String): List<String> {
        // The line is walked one character at a time, and quoted tracks whether the current cell
        // is inside quotes.
        val cells = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                // Inside quotes, a doubled quote adds one literal quote and skips the second one.
                // For example, "a""b",c splits into a"b and c.
                quoted && c == '"' && i + 1 < line.length && line[i + 1] == '"' -> { cell.append('"'); i++ }
                // A lone quote toggles quoted mode and is not kept, wherever it appears in the
                // cell.
                c == '"' -> quoted = !quoted
                // A comma outside quotes ends the current cell.
                c == ',' && !quoted -> { cells.add(cell.toString().trim()); cell.setLength(0) }
                else -> cell.append(c)
            }
            i++
        }
        // The last cell is always added. An empty line therefore gives one empty cell, and a
        // trailing comma gives a trailing empty cell.
        cells.add(cell.toString().trim())
        return cells
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_IMPORT, 0, "Import contacts (CSV)")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item, including home, goes to the superclass.
        if (item.itemId != MENU_IMPORT) return super.onOptionsItemSelected(item)
        importCsv.launch(arrayOf("text/*"))
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        const val MENU_IMPORT = 1
        /**
         * Caps each query in load separately.
         */
        private const val LIMIT = 500
    }
}

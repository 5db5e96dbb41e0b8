/*
 * Shows scheduled transactions in one list that switches between an active view and a history
 * view, with pause or resume, cancel and delete actions on each row and a menu item that clears
 * the history. onCreate sets up the toolbar, the adapter, the filter chips and the observers in
 * that order, so the adapter exists before any collector submits a list to it. The showActive flag
 * is shared by both collectors, refreshList and updateEmptyState, and decides which of the view
 * model's two lists reaches the adapter. Row and dialog actions call the view model and show a
 * Toast at once, without waiting for a result.
 */
package com.quabevel.bingwanext.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.quabevel.bingwanext.data.local.entity.ScheduledTransactionEntity
import com.quabevel.bingwanext.databinding.ActivityScheduledTransactionsBinding
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import androidx.core.view.WindowCompat
import com.quabevel.bingwanext.R
import app.dashboard.ScheduledTransactionAdapter
import app.dashboard.ScheduledTransactionViewModel

class ScheduledTransactionsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityScheduledTransactionsBinding
    private lateinit var adapter: ScheduledTransactionAdapter
    private val viewModel: ScheduledTransactionViewModel by viewModels()

    /**
     * Starts true, so the active list is shown until the chip group reports a different checked
     * id.
     */
    private var showActive = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, true)

        binding = ActivityScheduledTransactionsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        setupRecyclerView()
        setupFilterChips()
        observeTransactions()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Scheduled Transactions"
        }
    }

    private fun setupRecyclerView() {
        // The pause callback toggles on the status string: a row whose status is exactly "PAUSED"
        // is resumed, and any other status is paused.
        adapter = ScheduledTransactionAdapter(
            onPauseClick = { transaction ->
                if (transaction.status == "PAUSED") {
                    viewModel.resumeTransaction(transaction.id)
                    Toast.makeText(this, "Transaction resumed", Toast.LENGTH_SHORT).show()
                } else {
                    viewModel.pauseTransaction(transaction.id)
                    Toast.makeText(this, "Transaction paused", Toast.LENGTH_SHORT).show()
                }
            },
            onCancelClick = { transaction ->
                showCancelConfirm(transaction)
            },
            onDeleteClick = { transaction ->
                showDeleteConfirm(transaction)
            }
        )

        binding.recyclerTransactions.apply {
            layoutManager = LinearLayoutManager(this@ScheduledTransactionsActivity)
            // Inside apply, a bare adapter would mean the RecyclerView's own property, so the
            // qualified this@ is needed to read the activity's field.
            adapter = this@ScheduledTransactionsActivity.adapter
            setHasFixedSize(true)
        }
    }

    private fun setupFilterChips() {
        // Any checked id other than chipActive selects history. The collectors only react to new
        // emissions, so refreshList must push the stored list to show the newly chosen view.
        binding.filterGroup.setOnCheckedChangeListener { _, checkedId ->
            showActive = checkedId == R.id.chipActive
            refreshList()
        }
    }

    private fun observeTransactions() {
        lifecycleScope.launch {
            // Both collectors live for the activity's lifecycle scope. Each one ignores emissions
            // while the other view is selected, so a change made in the hidden list only appears
            // after the filter is switched back. toList hands the adapter a copy of the list.
            viewModel.activeTransactions.collectLatest { list ->
                if (showActive) {
                    adapter.submitList(list.toList())
                    updateEmptyState(list.isEmpty())
                }
            }
        }

        lifecycleScope.launch {
            viewModel.historyTransactions.collectLatest { list ->
                if (!showActive) {
                    adapter.submitList(list.toList())
                    updateEmptyState(list.isEmpty())
                }
            }
        }

        // Observed with the activity as lifecycle owner, so updates only arrive while it is
        // active.
        viewModel.busy.observe(this) { isBusy ->
            binding.progressBar.visibility = if (isBusy) View.VISIBLE else View.GONE
        }

        viewModel.message.observe(this) { message ->
            message?.let {
                Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                viewModel.clearMessage()
            }
        }
    }

    private fun refreshList() {
        // Reads the current value of the selected stream directly instead of waiting for the next
        // emission.
        lifecycleScope.launch {
            if (showActive) {
                val list = viewModel.activeTransactions.value
                adapter.submitList(list.toList())
                updateEmptyState(list.isEmpty())
            } else {
                val list = viewModel.historyTransactions.value
                adapter.submitList(list.toList())
                updateEmptyState(list.isEmpty())
            }
        }
    }

    /**
     * The empty layout and the list are always shown in opposite states. The texts are only set
     * when the list is empty, and they follow showActive.
     */
    private fun updateEmptyState(isEmpty: Boolean) {
        binding.layoutEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        binding.recyclerTransactions.visibility = if (isEmpty) View.GONE else View.VISIBLE

        if (isEmpty) {
            if (showActive) {
                binding.emptyTitle.text = "No Scheduled Transactions"
                binding.emptyMessage.text = "Schedule transactions from Quick Sell\nto execute at a future time"
            } else {
                binding.emptyTitle.text = "No History Yet"
                binding.emptyMessage.text = "Completed and cancelled transactions\nwill appear here"
            }
        }
    }

    /**
     * The negative button has no listener, so it only dismisses the dialog. The Toast is shown as
     * soon as the user confirms, whatever the cancel call does.
     */
    private fun showCancelConfirm(transaction: ScheduledTransactionEntity) {
        AlertDialog.Builder(this)
            .setTitle("Cancel Scheduled Transaction?")
            .setMessage("This will cancel the scheduled transaction for ${transaction.offerName} to ${transaction.phone}.")
            .setPositiveButton("Cancel Transaction") { _, _ ->
                viewModel.cancelTransaction(transaction.id)
                Toast.makeText(this, "Transaction cancelled", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Keep", null)
            .show()
    }

    private fun showDeleteConfirm(transaction: ScheduledTransactionEntity) {
        AlertDialog.Builder(this)
            .setTitle("Delete Transaction?")
            .setMessage("This will permanently delete this scheduled transaction record.")
            .setPositiveButton("Delete") { _, _ ->
                viewModel.deleteTransaction(transaction.id)
                Toast.makeText(this, "Transaction deleted", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Keep", null)
            .show()
    }

    /**
     * Only this confirmation reaches clearHistory, and the menu item below is its only caller.
     */
    private fun showClearHistoryConfirm() {
        AlertDialog.Builder(this)
            .setTitle("Clear All History?")
            .setMessage("This will permanently delete all completed, cancelled, and failed scheduled transaction records. Active scheduled transactions will not be affected.")
            .setPositiveButton("Clear History") { _, _ ->
                viewModel.clearHistory()
                Toast.makeText(this, "History cleared", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.scheduled_transactions, menu)
        return true
    }

    /**
     * Handles only the clear-history item and passes every other item, including home, to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_clear_history -> {
                showClearHistoryConfirm()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The up arrow finishes this activity rather than building a parent activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}

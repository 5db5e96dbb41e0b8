/*
 * Shows the retry queue from RetryViewModel as a list and lets the user retry or cancel items one
 * at a time or all at once. onCreate inflates the binding, then sets up the toolbar, list, buttons
 * and observers, in that order. Each list update from the view model switches between the list and
 * the empty layout. The bulk buttons are enabled only when there are items. Cancel actions and
 * retry-all ask for confirmation before calling the view model, while a single-row retry calls it
 * directly.
 */
package com.quabevel.bingwanext.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.quabevel.bingwanext.databinding.ActivityRetryQueueBinding
import app.dashboard.ParsedMessageAdapter
import app.dashboard.RetryViewModel

class RetryQueueActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRetryQueueBinding
    /**
     * Assigned in setupRecyclerView, which onCreate runs before observeViewModel, so the
     * transactions observer always finds it set.
     */
    private lateinit var adapter: ParsedMessageAdapter
    /**
     * viewModels() scopes the instance to this activity, so the queue state outlives configuration
     * changes such as rotation.
     */
    private val viewModel: RetryViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRetryQueueBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        setupRecyclerView()
        setupClickListeners()
        observeViewModel()
    }

    private fun observeViewModel() {
        // An empty list hides queueList, shows contentLayout and disables both bulk buttons. A
        // list of 3 items shows the list and enables both buttons.
        viewModel.transactions.observe(this) { transactions ->
            adapter.submitList(transactions)

            // Show empty state or list
            if (transactions.isEmpty()) {
                binding.queueList.visibility = View.GONE
                binding.contentLayout.visibility = View.VISIBLE
                binding.clearButton.isEnabled = false
                binding.retryButton.isEnabled = false
            } else {
                binding.queueList.visibility = View.VISIBLE
                binding.contentLayout.visibility = View.GONE
                binding.clearButton.isEnabled = true
                binding.retryButton.isEnabled = true
            }
        }

        viewModel.message.observe(this) { message ->
            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun setupClickListeners() {
        binding.clearButton.setOnClickListener {
            showCancelAllDialog()
        }

        binding.retryButton.setOnClickListener {
            showRetryAllDialog()
        }
    }

    private fun setupRecyclerView() {
        // A row retry goes straight to the view model, while a row cancel opens a confirmation
        // dialog first. The trailing lambda is the adapter's last argument and passes each row's
        // transaction to viewModel.describeRetry.
        adapter = ParsedMessageAdapter(
            onRetryClick = { transaction ->
                // Retry this specific transaction
                viewModel.retryTransaction(transaction.id)
                Toast.makeText(this, "Retrying transaction...", Toast.LENGTH_SHORT).show()
            },
            onCancelClick = { transaction ->
                // Cancel this specific retry (mark as failed)
                showCancelRetryDialog(transaction.id)
            }
        ) { transaction ->
            viewModel.describeRetry(transaction)
        }

        binding.queueList.apply {
            layoutManager = LinearLayoutManager(this@RetryQueueActivity)
            // The qualified this is needed because inside apply a bare adapter would refer to the
            // RecyclerView's own adapter property.
            adapter = this@RetryQueueActivity.adapter
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun showCancelAllDialog() {
        // The count is read once when the dialog opens, and a null LiveData value gives 0. The
        // message is not updated if the list changes while the dialog is open.
        val count = viewModel.transactions.value?.size ?: 0

        AlertDialog.Builder(this)
            .setTitle("Cancel All Retries?")
            .setMessage("This will mark all $count transactions as failed. Continue?")
            .setPositiveButton("Cancel All") { _, _ ->
                viewModel.cancelAll()
                // The toast appears right after cancelAll is called and does not reflect its
                // outcome.
                Toast.makeText(this, "All retries cancelled", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Keep Retries", null)
            .show()
    }

    private fun showCancelRetryDialog(transactionId: Long) {
        AlertDialog.Builder(this)
            .setTitle("Cancel Retry?")
            .setMessage("This will mark the transaction as failed with 'Cancelled by user'. Continue?")
            .setPositiveButton("Cancel Retry") { _, _ ->
                viewModel.cancelTransaction(transactionId)
                Toast.makeText(this, "Retry cancelled", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Keep Retry", null)
            .show()
    }

    private fun showRetryAllDialog() {
        val count = viewModel.transactions.value?.size ?: 0
        AlertDialog.Builder(this)
            .setTitle("Retry All Now?")
            .setMessage("This will immediately retry all $count pending transactions. Continue?")
            .setPositiveButton("Retry All") { _, _ ->
                viewModel.retryAll()
                // As with cancel-all, this toast is shown without waiting for retryAll to report a
                // result.
                Toast.makeText(this, "Retrying all transactions...", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}

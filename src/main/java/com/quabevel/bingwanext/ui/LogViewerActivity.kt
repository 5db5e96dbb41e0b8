/*
 * Shows stored log entries in a filterable list with pull-to-refresh, a detail dialog, and menu
 * actions to clear, export, refresh or share a diagnostic report. The view model is created lazily
 * through a factory that wraps the database's log DAO in a repository. onCreate inflates the
 * binding and then wires the toolbar, list, listeners and observers, in that order. LiveData from
 * the view model drives the list, the empty state, the refresh spinner, the dialogs and the error
 * toasts. Export and report sharing run in coroutines tied to the activity's lifecycle.
 */
package com.quabevel.bingwanext.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.autoreply.LogRepository
import app.dashboard.LogEntry
import app.dashboard.LogEntryAdapter
import app.dashboard.LogViewModel
import app.diagnostics.DiagnosticReporter
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.databinding.ActivityLogViewerBinding
import kotlinx.coroutines.launch
import com.quabevel.bingwanext.R
import app.res.ResourceIds
import java.text.SimpleDateFormat
import java.util.Locale

class LogViewerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLogViewerBinding
    private lateinit var logAdapter: LogEntryAdapter
    
    /**
     * The factory block runs only when viewModel is first read. It ignores modelClass and always
     * returns a LogViewModel cast to T, which is why the unchecked cast is suppressed.
     */
    private val viewModel: LogViewModel by viewModels {
        val db = DatabaseProvider.get(applicationContext)
        val repository = LogRepository(db.logEntryDao())
        @Suppress("UNCHECKED_CAST")
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return LogViewModel(repository, applicationContext) as T
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLogViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        setupToolbar()
        setupRecyclerView()
        setupListeners()
        // Observers must be set up after setupRecyclerView, because their callbacks call
        // logAdapter.submitList and reading an uninitialized lateinit throws.
        observeViewModel()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Error Logs & Diagnostics"
    }

    private fun setupRecyclerView() {
        // Tapping an entry in the list passes that entry to viewModel.addLogEntry.
        logAdapter = LogEntryAdapter { logEntry ->
            viewModel.addLogEntry(logEntry)
        }
        
        binding.logList.apply {
            layoutManager = LinearLayoutManager(this@LogViewerActivity)
            adapter = logAdapter
        }
    }

    /**
     * Each checked chip id maps to a level string, and any unrecognised id becomes "ALL". For
     * example, checking errors and debug sends ["ERROR", "DEBUG"], while unchecking every chip
     * sends an empty list.
     */
    private fun setupListeners() {
        // Filter chip group
        binding.chipGroup.setOnCheckedStateChangeListener { _, checkedIds ->
            val filters = checkedIds.map { id ->
                when (id) {
                    ResourceIds.errors -> "ERROR"
                    ResourceIds.warnings -> "WARNING"
                    ResourceIds.info -> "INFO"
                    ResourceIds.debug -> "DEBUG"
                    else -> "ALL"
                }
            }
            viewModel.setFilters(filters)
        }

        // Pull to refresh
        binding.refreshLayout.setOnRefreshListener {
            viewModel.refreshLogs()
        }
    }

    private fun observeViewModel() {
        // The empty-state view is shown only when the submitted list has no entries, and is hidden
        // otherwise.
        viewModel.filteredLogs.observe(this) { logs ->
            logAdapter.submitList(logs)
            
            // Show empty state if no logs
            if (logs.isEmpty()) {
                binding.emptyState.visibility = View.VISIBLE
            } else {
                binding.emptyState.visibility = View.GONE
            }
        }
        
        viewModel.loading.observe(this) { isLoading ->
            binding.refreshLayout.isRefreshing = isLoading
        }
        
        // Null emissions are skipped, and each non-null entry opens a detail dialog.
        viewModel.newLogs.observe(this) { log ->
            log?.let {
                showLogDetail(it)
            }
        }
        
        viewModel.error.observe(this) { errorMessage ->
            errorMessage?.let {
                Toast.makeText(this, it, Toast.LENGTH_LONG).show()
                // dismissError is called after each non-null message is shown as a toast.
                viewModel.dismissError()
            }
        }
    }

    private fun showLogDetail(logEntry: LogEntry) {
        // Show the log details in a dialog
        val dialog = LogDetailDialogFragment.newInstance(logEntry)
        // The dialog is added under the tag "log_detail".
        dialog.show(supportFragmentManager, "log_detail")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Two menu resources are inflated into the same menu, and returning true makes it visible.
        menuInflater.inflate(R.menu.log_viewer_menu, menu)
        menuInflater.inflate(R.menu.log_viewer_diagnostics, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow simply finishes this activity. Item ids not listed here fall through to
            // the superclass.
            android.R.id.home -> {
                finish()
                true
            }
            ResourceIds.clearLogs -> {
                viewModel.clearLogs()
                true
            }
            ResourceIds.exportLogs -> {
                exportLogs()
                true
            }
            ResourceIds.refresh -> {
                viewModel.refreshLogs()
                true
            }
            R.id.shareDiagnostics -> {
                shareDiagnosticReport()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun exportLogs() {
        // If export succeeds, the returned intent is wrapped in a chooser titled with the app
        // name. If it fails, a toast shows the exception's localized message, or a fixed text when
        // that message is null.
        lifecycleScope.launch {
            val result = viewModel.exportLogs()
            result.fold(
                onSuccess = { shareIntent ->
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.app_name)))
                },
                onFailure = { exception ->
                    Toast.makeText(
                        this@LogViewerActivity,
                        exception.localizedMessage ?: "Failed to export logs",
                        Toast.LENGTH_LONG
                    ).show()
                }
            )
        }
    }

    // The support report (DiagnosticReporter) is saved as a text file and offered to the share sheet.
    private fun shareDiagnosticReport() {
        lifecycleScope.launch {
            // The reporter is given a US-locale timestamp formatter, so its dates do not depend on
            // the device language.
            val uri = DiagnosticReporter(applicationContext, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)).getShareUri()
            // A null URI means no report could be shared, so the user sees a toast and the
            // coroutine stops.
            if (uri == null) {
                Toast.makeText(this@LogViewerActivity, "Failed to build the support report", Toast.LENGTH_LONG).show()
                return@launch
            }
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                // The read-permission flag lets the app chosen in the share sheet open the content
                // URI passed in EXTRA_STREAM.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, getString(R.string.app_name)))
        }
    }
}

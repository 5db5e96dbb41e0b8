package com.quabevel.bingwanext.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.dashboard.JobQueueAdapter
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.JobQueueEntity
import com.quabevel.bingwanext.databinding.ActivityServerTransactionsBinding
import com.quabevel.bingwanext.server.JobQueueManager
import kotlinx.coroutines.launch

/** The master's job queue: status chips, search, cancel or retry one job or the selected ones. */
class ServerTransactionsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityServerTransactionsBinding
    private lateinit var adapter: JobQueueAdapter
    private val selected = mutableSetOf<String>()
    private var jobs = emptyList<JobQueueEntity>()
    private var shown = emptyList<JobQueueEntity>()
    private var status: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServerTransactionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.title = "Server transactions"
        binding.toolbar.setNavigationOnClickListener { finish() }
        val manager = JobQueueManager(this)
        adapter = JobQueueAdapter(
            onCancelClick = { job -> lifecycleScope.launch { manager.cancelJob(job.id, job.receipt, "Cancelled by server") } },
            onRetryClick = { job -> lifecycleScope.launch { manager.resetToPending(job.id) } },
            onSelectionChanged = { id, on -> if (on) selected.add(id) else selected.remove(id); show() },
            isSelected = { it in selected }
        )
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        val chips = listOf(binding.chipOne to null, binding.chipTwo to "PENDING", binding.chipThree to "ASSIGNED",
            binding.chipFour to "COMPLETED", binding.chipFive to "FAILED", binding.chipSix to "CANCELLED",
            binding.chipSeven to "RESCHEDULED", binding.chipEight to "AWAITING_TOPUP")
        chips.forEach { (chip, value) ->
            chip.text = value ?: "All"
            chip.setOnClickListener { status = value; show() }
        }
        binding.searchInput.doAfterTextChanged { show() }
        binding.checkBox.text = "Select all"
        binding.checkBox.setOnCheckedChangeListener { _, on ->
            adapter.setSelectionMode(on)
            if (on) selected.addAll(shown.map { it.id }) else selected.clear()
            show()
        }
        binding.firstButton.text = "Cancel selected"
        binding.firstButton.setOnClickListener {
            val picked = jobs.filter { it.id in selected }
            lifecycleScope.launch { picked.forEach { manager.cancelJob(it.id, it.receipt, "Cancelled by server") } }
        }
        binding.secondButton.text = "Retry selected"
        binding.secondButton.setOnClickListener {
            val picked = selected.toList()
            lifecycleScope.launch { picked.forEach { manager.resetToPending(it) } }
        }

        lifecycleScope.launch {
            val db = DatabaseProvider.get(this@ServerTransactionsActivity)
            adapter.updateDisplayNames(db.workerDao().getAllWorkers().associate { it.id to (it.displayName ?: it.deviceName) })
            db.jobQueueDao().observeAll().collect {
                jobs = it
                binding.progressBar.visibility = View.GONE
                show()
            }
        }
    }

    private fun show() {
        val query = binding.searchInput.text.toString().trim()
        shown = jobs.filter { job ->
            (status == null || job.status == status) && (query.isEmpty() ||
                listOfNotNull(job.customerName, job.receipt, job.offerName, job.payload).any { it.contains(query, ignoreCase = true) })
        }
        adapter.submitList(shown)
        adapter.notifyDataSetChanged()
        binding.countText.text = "${shown.size} jobs"
        binding.subtitleText.text = if (selected.isEmpty()) "" else "${selected.size} selected"
        binding.emptyLayout.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
    }
}

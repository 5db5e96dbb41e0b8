package com.quabevel.bingwanext.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dashboard.JobQueueAdapter
import app.dashboard.WorkerDeviceAdapter
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.databinding.FragmentServerDashboardBinding
import com.quabevel.bingwanext.server.HttpServerService
import com.quabevel.bingwanext.server.JobQueueManager
import kotlinx.coroutines.launch

/** The master's dashboard in SERVER mode: starts the server, lists the workers and the job queue. */
class ServerDashboardFragment : Fragment() {
    private var _binding: FragmentServerDashboardBinding? = null
    private val binding get() = _binding!!
    private val viewModel: ServerDashboardViewModel by viewModels()
    private val selectedJobs = mutableSetOf<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentServerDashboardBinding.inflate(inflater, container, false).also { _binding = it }.root

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        // Entering SERVER mode starts the master
        context.startService(Intent(context, HttpServerService::class.java).setAction(HttpServerService.ACTION_START))

        val workerAdapter = WorkerDeviceAdapter(
            onCheckBalanceClick = { viewModel.requestBalanceCheck(it.id) },
            onWorkerClick = { WorkerDetailSheet.show(childFragmentManager, it.id) }
        )
        binding.serverList.layoutManager = LinearLayoutManager(context)
        binding.serverList.adapter = workerAdapter

        val db = DatabaseProvider.get(context)
        val queue = JobQueueManager(db, context)
        val jobAdapter = JobQueueAdapter(
            onCancelClick = { job -> viewLifecycleOwner.lifecycleScope.launch { queue.cancelJob(job.id, job.receipt) } },
            onRetryClick = { job -> viewLifecycleOwner.lifecycleScope.launch { queue.resetToPending(job.id) } },
            onSelectionChanged = { id, selected -> if (selected) selectedJobs.add(id) else selectedJobs.remove(id) },
            isSelected = { it in selectedJobs }
        )
        binding.bottomSection.addView(RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = jobAdapter
        })

        viewLifecycleOwner.lifecycleScope.launch {
            launch { viewModel.workers.collect { workers ->
                workerAdapter.submitList(workers)
                jobAdapter.updateDisplayNames(workers.associate { it.id to (it.displayName ?: it.deviceName) })
            } }
            launch { viewModel.running.collect { binding.titleText.text = if (it) "Server running" else "Server stopped" } }
            launch { viewModel.onlineCount.collect { binding.subtitleText.text = "$it worker(s) online" } }
            launch { db.jobQueueDao().observeRecent(50).collect { jobAdapter.submitList(it) } }
        }
    }
}

package com.quabevel.bingwanext.ui.worker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.quabevel.bingwanext.databinding.FragmentWorkerDashboardBinding
import com.quabevel.bingwanext.worker.WorkerService

/** The worker's dashboard in WORKER mode: starts the worker service and shows its master. */
class WorkerDashboardFragment : Fragment() {
    private var _binding: FragmentWorkerDashboardBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentWorkerDashboardBinding.inflate(inflater, container, false).also { _binding = it }.root

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Entering WORKER mode starts the worker service
        requireContext().startService(Intent(requireContext(), WorkerService::class.java))
        binding.firstTextView.text = "Worker running"
    }

    override fun onResume() {
        super.onResume()
        val prefs = requireContext().getSharedPreferences("worker_prefs", Context.MODE_PRIVATE)
        binding.secondTextView.text = prefs.getString("last_server_ip", null)?.let { "Master: $it" } ?: "Looking for the master…"
        binding.thirdTextView.text = prefs.getString("worker_id", null)?.let { "Worker id: $it" } ?: ""
    }
}

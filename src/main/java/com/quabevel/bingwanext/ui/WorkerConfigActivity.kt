package com.quabevel.bingwanext.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.WorkerAmountAssignmentEntity
import com.quabevel.bingwanext.data.local.entity.WorkerDeviceEntity
import com.quabevel.bingwanext.data.local.entity.WorkerOfferAssignmentEntity
import com.quabevel.bingwanext.databinding.ActivityWorkerConfigBinding
import kotlinx.coroutines.launch

/**
 * A LAN worker's configuration ([EXTRA_WORKER_ID]): its display name and which jobs it takes —
 * any (AUTOMATIC), only the ticked offers (BY_OFFER) or only the ticked amounts (BY_AMOUNT).
 */
class WorkerConfigActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWorkerConfigBinding
    private var worker: WorkerDeviceEntity? = null
    private var offerIds = emptySet<Long>()
    private var amounts = emptySet<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWorkerConfigBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.title = "Worker configuration"
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.enableSwitch.visibility = View.GONE
        binding.radioOption1.text = "Automatic"
        binding.radioOption2.text = "By offer"
        binding.radioOption3.text = "By amount"
        binding.cancelButton.setOnClickListener { finish() }
        binding.saveButton.setOnClickListener { save() }
        binding.modeRadioGroup.setOnCheckedChangeListener { _, _ -> showChoices() }

        val id = intent.getStringExtra(EXTRA_WORKER_ID) ?: return finish()
        lifecycleScope.launch {
            val db = DatabaseProvider.get(this@WorkerConfigActivity)
            val found = db.workerDao().getWorkerById(id) ?: return@launch finish()
            worker = found
            offerIds = db.workerOfferAssignmentDao().getOfferIdsByWorkerId(id).toSet()
            amounts = db.workerAmountAssignmentDao().getAmountsByWorkerId(id).toSet()
            binding.label1Text.text = "${found.deviceName} · ${found.status}"
            binding.workerNameInput.setText(found.displayName ?: found.deviceName)
            when (found.assignmentMode) {
                "BY_OFFER" -> binding.radioOption2.isChecked = true
                "BY_AMOUNT" -> binding.radioOption3.isChecked = true
                else -> binding.radioOption1.isChecked = true
            }
            showChoices()
        }
    }

    /** One chip per active offer (by offer) or per distinct offer price (by amount). */
    private fun showChoices() {
        binding.workerChipGroup.removeAllViews()
        lifecycleScope.launch {
            val offers = DatabaseProvider.get(this@WorkerConfigActivity).offerDao().getActive().sortedBy { it.priceCents }
            val choices = when {
                binding.radioOption2.isChecked -> offers.map { it.id to it.name }
                binding.radioOption3.isChecked -> offers.map { it.priceCents }.distinct().map { it to "Ksh ${it / 100}" }
                else -> emptyList()
            }
            val chosen = if (binding.radioOption2.isChecked) offerIds else amounts
            binding.workerChipGroup.removeAllViews()
            choices.forEach { (value, label) ->
                binding.workerChipGroup.addView(Chip(this@WorkerConfigActivity).apply {
                    text = label
                    tag = value
                    isCheckable = true
                    isChecked = value in chosen
                })
            }
        }
    }

    private fun save() {
        val current = worker ?: return
        val mode = when {
            binding.radioOption2.isChecked -> "BY_OFFER"
            binding.radioOption3.isChecked -> "BY_AMOUNT"
            else -> "AUTOMATIC"
        }
        val ticked = (0 until binding.workerChipGroup.childCount).map { binding.workerChipGroup.getChildAt(it) as Chip }
            .filter { it.isChecked }.map { it.tag as Long }
        val name = binding.workerNameInput.text?.toString()?.trim().orEmpty()
        lifecycleScope.launch {
            val db = DatabaseProvider.get(this@WorkerConfigActivity)
            db.workerDao().updateAssignment(current.id, mode, name.ifEmpty { null })
            db.workerOfferAssignmentDao().deleteByWorkerId(current.id)
            db.workerAmountAssignmentDao().deleteByWorkerId(current.id)
            if (mode == "BY_OFFER") db.workerOfferAssignmentDao().insertAll(ticked.map { WorkerOfferAssignmentEntity(workerId = current.id, offerId = it) })
            if (mode == "BY_AMOUNT") db.workerAmountAssignmentDao().insertAll(ticked.map { WorkerAmountAssignmentEntity(workerId = current.id, amountCents = it) })
            Toast.makeText(this@WorkerConfigActivity, "Worker configuration saved", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    companion object {
        const val EXTRA_WORKER_ID = "extra_worker_id"
    }
}

/*
 * Sells one active offer to one phone number, either at once or on a schedule. Offers from the
 * view model become checkable chips that carry their OfferEntity in the tag. Confirm reads the
 * checked chip and the typed phone. Depending on the second chip group, it either calls
 * startTransaction with the optional target worker id or opens the schedule dialog, which calls
 * scheduleTransaction. The paused, messages, started and scheduled streams drive the progress bar,
 * button state, status text and closing. The phone is passed on as typed, without checks here.
 */
package com.quabevel.bingwanext.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import app.dashboard.TransactionViewModel
import com.google.android.material.chip.Chip
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.databinding.ActivityQuickSellBinding
import com.quabevel.bingwanext.databinding.DialogScheduleTransactionBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Sells one offer to one customer number now, or schedules it (once or repeating). Opened from the
 * main menu, and by WorkerDetailSheet with "target_worker_id": in SERVER mode the job is queued
 * for that worker.
 */
class QuickSellActivity : AppCompatActivity() {

    private lateinit var binding: ActivityQuickSellBinding
    private val viewModel: TransactionViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQuickSellBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Quick Sell"
        }

        // The first chip group lists the active offers, the second picks now or later.
        binding.amountLayout.hint = "Customer phone number"
        binding.firstChipGroup.isSingleSelection = true
        binding.secondChipGroup.isSingleSelection = true
        binding.thirdChip.text = "Sell now"
        binding.fourthChip.text = "Schedule"
        binding.thirdChip.isChecked = true

        // All chips are rebuilt on every emission, so a checked offer is cleared when the list
        // changes.
        viewModel.offers.observe(this) { offers ->
            binding.firstChipGroup.removeAllViews()
            offers.forEach { offer ->
                binding.firstChipGroup.addView(Chip(this).apply {
                    text = "${offer.name} - Ksh ${offer.priceCents / 100}"
                    isCheckable = true
                    // The tag holds the offer that the confirm handler reads back.
                    tag = offer
                })
            }
        }
        viewModel.paused.observe(this) { busy ->
            binding.progressBar.visibility = if (busy) View.VISIBLE else View.GONE
            // Confirm is disabled while busy, so a second tap cannot submit again.
            binding.confirmButton.isEnabled = !busy
        }
        viewModel.messages.observe(this) { binding.statusText.text = it }
        // A sale started or scheduled closes the screen; its message stays as a toast.
        val done = Observer<Boolean> { ok ->
            if (ok) {
                Toast.makeText(this, viewModel.messages.value, Toast.LENGTH_LONG).show()
                finish()
            }
        }
        viewModel.started.observe(this, done)
        viewModel.scheduled.observe(this, done)

        binding.confirmButton.setOnClickListener {
            val group = binding.firstChipGroup
            // With no chip checked, checkedChipId is View.NO_ID, findViewById returns null, and
            // the user is prompted instead.
            val offer = group.findViewById<Chip>(group.checkedChipId)?.tag as? OfferEntity
            if (offer == null) {
                binding.statusText.text = "Select an offer"
                return@setOnClickListener
            }
            val phone = binding.amountInput.text?.toString().orEmpty()
            if (binding.fourthChip.isChecked) {
                showScheduleDialog(phone, offer)
            } else {
                // Opened from the main menu, the extra is absent and null is passed.
                viewModel.startTransaction(phone, offer, intent.getStringExtra("target_worker_id"))
            }
        }
        binding.cancelButton.setOnClickListener { finish() }
    }

    /**
     * Date (button1) and time (button2) of the first run; repeat (checkbox) with its type
     * (spinner) and, for CUSTOM, every how many days (firstInput); the repeat ends never (radio1),
     * after a number of runs (radio2, secondInput) or on a date (radio3, button3).
     */
    private fun showScheduleDialog(phone: String, offer: OfferEntity) {
        val dialog = DialogScheduleTransactionBinding.inflate(layoutInflater)
        // The first run defaults to one hour from now with seconds cleared but minutes kept, so
        // 14:37:25 becomes 15:37:00.
        val at = Calendar.getInstance().apply {
            add(Calendar.HOUR_OF_DAY, 1)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Stays null until an end date is picked.
        var endDate: Long? = null
        val dateFormat = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
        val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
        // Re-renders both buttons from at after any change.
        val showTime = {
            dialog.button1.text = dateFormat.format(at.time)
            dialog.button2.text = timeFormat.format(at.time)
        }
        showTime()
        dialog.button1.setOnClickListener {
            DatePickerDialog(this, { _, year, month, day ->
                at.set(year, month, day)
                showTime()
            }, at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH)).show()
        }
        dialog.button2.setOnClickListener {
            TimePickerDialog(this, { _, hour, minute ->
                at.set(Calendar.HOUR_OF_DAY, hour)
                at.set(Calendar.MINUTE, minute)
                showTime()
            }, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), false).show()
        }

        dialog.checkbox.text = "Repeat"
        dialog.spinner.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, listOf("DAILY", "WEEKLY", "MONTHLY", "CUSTOM")
        )
        dialog.firstInput.hint = "Every how many days (custom)"
        dialog.secondInput.hint = "Number of runs"
        dialog.radio1.text = "Never ends"
        dialog.radio2.text = "Ends after the number of runs"
        dialog.radio3.text = "Ends on a date"
        dialog.radio1.isChecked = true
        dialog.button3.text = "End date"
        dialog.button3.setOnClickListener {
            // A copy of at, so the end picker starts on the first-run date without moving the
            // first run.
            val end = Calendar.getInstance().apply { timeInMillis = at.timeInMillis }
            DatePickerDialog(this, { _, year, month, day ->
                end.set(year, month, day, 23, 59)
                endDate = end.timeInMillis
                dialog.button3.text = dateFormat.format(end.time)
                // Picking a date also selects "Ends on a date".
                dialog.radio3.isChecked = true
            }, end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH)).show()
        }

        AlertDialog.Builder(this)
            .setTitle("Schedule ${offer.name}")
            .setView(dialog.root)
            .setPositiveButton("Schedule") { _, _ ->
                val repeat = dialog.checkbox.isChecked
                viewModel.scheduleTransaction(
                    phone = phone,
                    offer = offer,
                    scheduledTime = at.timeInMillis,
                    repeatEnabled = repeat,
                    repeatType = if (repeat) dialog.spinner.selectedItem as String else null,
                    repeatInterval = dialog.firstInput.text?.toString()?.toIntOrNull(),
                    repeatCount = if (dialog.radio2.isChecked) dialog.secondInput.text?.toString()?.toIntOrNull() else null,
                    repeatEndTime = if (dialog.radio3.isChecked) endDate else null
                )
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}

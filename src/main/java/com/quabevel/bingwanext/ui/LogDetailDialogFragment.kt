/*
 * Shows one log entry in a dialog and lets the user copy it as plain text. The entry travels in
 * the fragment's arguments: `newInstance` stores it, `onCreate` reads it back into `logEntry`, and
 * the view callbacks then fill the layout and wire three buttons from that field. The view binding
 * exists only between `onCreateView` and `onDestroyView`, so anything that touches `binding` must
 * run inside that window.
 */
package com.quabevel.bingwanext.ui

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.dashboard.LogEntry
import com.quabevel.bingwanext.databinding.DialogLogDetailBinding

class LogDetailDialogFragment : DialogFragment() {

    /**
     * Holds the binding only while the view exists; it is cleared in `onDestroyView`.
     */
    private var _binding: DialogLogDetailBinding? = null
    /**
     * Non-null accessor for view code; it throws if used before `onCreateView` or after
     * `onDestroyView`.
     */
    private val binding get() = _binding!!

    /**
     * Set only in `onCreate`, and only when arguments exist; a fragment made without `newInstance`
     * fails with an uninitialized-property error at first use in `bindLogDetails`.
     */
    private lateinit var logEntry: LogEntry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are restored when the fragment is recreated, so the entry is read from here
        // rather than kept as a constructor parameter.
        arguments?.let { args ->
            logEntry = args.getSerializable(ARG_LOG_ENTRY) as LogEntry
        }
    }

    companion object {
        private const val ARG_LOG_ENTRY = "log_entry"

        /**
         * Factory that packs the entry into the arguments Bundle, which requires `LogEntry` to be
         * Serializable.
         */
        fun newInstance(logEntry: LogEntry): LogDetailDialogFragment {
            val fragment = LogDetailDialogFragment()
            val args = Bundle()
            args.putSerializable(ARG_LOG_ENTRY, logEntry)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {
        // Stretches the dialog to full screen width and sizes its height to the content; the
        // window can be null, so the call is skipped then.
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // `attachToRoot` is false because the fragment attaches the returned root itself.
        _binding = DialogLogDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both steps read `binding`, so they must run here, after the view has been inflated.
        bindLogDetails()
        setupClickListeners()
    }

    private fun bindLogDetails() {
        binding.apply {
            // Update title header
            textView9.text = "Log Details - ${logEntry.level}"

            // Basic Information
            textView8.text = logEntry.timestamp
            textView3.text = logEntry.level
            textView7.text = logEntry.tag
            textView2.text = logEntry.category
            textView5.text = logEntry.source
            textView4.text = logEntry.message

            // Stack Trace (if available)
            logEntry.stackTrace?.let { stackTrace ->
                textView6.text = stackTrace
                textView6.visibility = View.VISIBLE
                textView1.visibility = View.VISIBLE
            } ?: run {
                textView6.visibility = View.GONE
                textView1.visibility = View.GONE
            }
        }
    }

    private fun setupClickListeners() {
        binding.apply {
            // Button: Close
            firstButton.setOnClickListener {
                dismiss()
            }

            // Button: Copy Log
            secondButton.setOnClickListener {
                copyLogToClipboard()
            }

            // Button: Share (not available yet)
            thirdButton.setOnClickListener {
                showShareUnavailable()
            }
        }
    }

    private fun copyLogToClipboard() {
        // Copies the same text that `buildLogText` produces, labelled "Log Entry", and confirms
        // with a short toast.
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val logText = buildLogText()
        val clip = ClipData.newPlainText("Log Entry", logText)
        clipboard.setPrimaryClip(clip)

        Toast.makeText(requireContext(), "Log copied to clipboard", Toast.LENGTH_SHORT).show()
    }

    private fun showShareUnavailable() {
        Toast.makeText(requireContext(), "Share functionality coming soon", Toast.LENGTH_SHORT).show()
    }

    private fun buildLogText(): String {
        // Produces one "Field: value" line per field under a header, for example "Level: ERROR".
        // When present, the stack trace follows a blank line and a "Stack Trace:" line, with no
        // trailing newline.
        return buildString {
            appendLine("=== LOG ENTRY ===")
            appendLine("Timestamp: ${logEntry.timestamp}")
            appendLine("Level: ${logEntry.level}")
            appendLine("Tag: ${logEntry.tag}")
            appendLine("Category: ${logEntry.category}")
            appendLine("Source: ${logEntry.source}")
            appendLine("Message: ${logEntry.message}")
            logEntry.stackTrace?.let { stackTrace ->
                appendLine("\nStack Trace:")
                append(stackTrace)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not hold views that have already been destroyed.
        _binding = null
    }
}

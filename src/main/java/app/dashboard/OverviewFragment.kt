/*
 * Lets the user tick data categories, back them up through BackupManager and share the file, or
 * pick a JSON or text document and restore it. The view binding exists only from onCreateView
 * until onDestroyView. Both buttons start their work as coroutines on the fragment's
 * lifecycleScope and write the result into the status text. The restore launcher is created when
 * the fragment is constructed.
 */
package app.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.backup.BackupManager
import com.quabevel.bingwanext.databinding.FragmentOverviewBinding
import kotlinx.coroutines.launch

/** Backup and restore tab: back up the ticked categories to a JSON file and share it, or restore a picked file. */
class OverviewFragment : Fragment() {

    private var binding: FragmentOverviewBinding? = null

    /**
     * Registered as a property initializer because activity-result launchers must be registered
     * before the fragment is created. A cancelled picker returns null, and then nothing happens.
     */
    private val pickBackup = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch {
            // Only the message part of the restore result is used. The first component is
            // discarded.
            val (_, message) = BackupManager(requireContext()).restoreBackup(uri)
            // The view may have been destroyed while the restore ran. In that case binding is null
            // and the message is dropped.
            binding?.textFirst?.text = message
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentOverviewBinding.inflate(inflater, container, false).also { binding = it }.rootView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val b = binding ?: return
        // Each checkbox is paired with the category name passed to createBackup. That name also
        // becomes the box's label, and every box starts ticked each time the view is created.
        val categories = listOf(b.checkFirst to "transactions", b.checkSecond to "subscriptions", b.checkThird to "offers",
            b.checkFourth to "logs", b.checkFifth to "commissions", b.checkSixth to "scheduled", b.checkSeventh to "statistics",
            b.checkEighth to "customers", b.checkNinth to "autoReplyTemplates", b.checkTenth to "chatData")
        categories.forEach { (box, category) -> box.text = category; box.isChecked = true }
        b.btnFirst.text = "Back up"
        b.btnFirst.setOnClickListener {
            // The ticked boxes are read when the button is clicked. If none is ticked, an empty
            // list is still passed on.
            val selected = categories.filter { it.first.isChecked }.map { it.second }
            lifecycleScope.launch {
                // A null uri means the backup was not written, so the share sheet opens only for a
                // non-null uri.
                val uri = BackupManager(requireContext()).createBackup(selected)
                b.textFirst.text = if (uri == null) "Backup failed" else "Backup saved"
                // The read-permission flag lets the app chosen in the chooser open the backup
                // through the shared uri.
                if (uri != null) startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("application/json")
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share backup"))
            }
        }
        b.btnSecond.text = "Restore"
        b.btnSecond.setOnClickListener { pickBackup.launch(arrayOf("application/json", "text/*")) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so that the fragment does not keep the destroyed view. The restore callback
        // reads binding through a safe call for this reason.
        binding = null
    }
}

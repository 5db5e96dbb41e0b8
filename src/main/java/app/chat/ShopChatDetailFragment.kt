/*
 * Shows the conversation with one customer number from the local database and sends typed replies
 * as SMS. onViewCreated reads the number from the arguments, sets up a list anchored to the
 * bottom, then collects the DAO's message flow into ChatAdapter. After each diff is applied, the
 * list scrolls to its last item. Sending stores an outgoing row first and then calls SmsManager;
 * the list itself is only changed by what the observed flow emits. The view binding exists only
 * between onCreateView and onDestroyView.
 */
package app.chat

import android.os.Bundle
import android.telephony.SmsManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ChatMessageEntity
import com.quabevel.bingwanext.databinding.FragmentShopChatDetailBinding
import com.quabevel.bingwanext.databinding.ItemChatMessageBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the SMS conversation with one customer and sends replies to it.
 */
class ShopChatDetailFragment : Fragment() {

  /**
   * Set in onCreateView and cleared in onDestroyView, so it is null outside the view lifecycle.
   */
  private var binding: FragmentShopChatDetailBinding? = null
  /**
   * Throws if read while binding is null, such as before onCreateView or after onDestroyView.
   */
  private val requireBinding get() = binding!!

  /**
   * Assigned only in onViewCreated, and only when the argument is present.
   */
  private lateinit var customerMsisdn: String
  private lateinit var adapter: ChatAdapter

  companion object {
    private const val ARG_MSISDN = "customer_msisdn"

    /**
     * The number travels in the arguments Bundle, so it is restored when the system recreates the
     * fragment.
     */
    fun newInstance(customerMsisdn: String): ShopChatDetailFragment {
      return ShopChatDetailFragment().apply {
        arguments = Bundle().apply { putString(ARG_MSISDN, customerMsisdn) }
      }
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    binding = FragmentShopChatDetailBinding.inflate(inflater, container, false)
    return requireBinding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // With no argument the screen stays bare: there is no title, list setup, send handler or
    // subscription.
    val msisdn = arguments?.getString(ARG_MSISDN) ?: return
    customerMsisdn = msisdn

    requireBinding.toolbar.title = customerMsisdn
    requireBinding.toolbar.setNavigationOnClickListener {
      requireActivity().supportFragmentManager.popBackStack()
    }

    // The adapter must exist before subscribeToMessages starts submitting lists to it.
    setupRecyclerView()
    setupSendButton()
    subscribeToMessages()
  }

  private fun setupRecyclerView() {
    adapter = ChatAdapter()
    val layoutManager = LinearLayoutManager(requireContext()).apply {
      // Keeps a short conversation pinned to the bottom, as chats usually are.
      stackFromEnd = true
    }
    requireBinding.itemList.layoutManager = layoutManager
    requireBinding.itemList.adapter = adapter
  }

  private fun setupSendButton() {
    requireBinding.addFab.setOnClickListener {
      // Because the text is trimmed, input made only of whitespace sends nothing.
      val text = requireBinding.searchInput.text.toString().trim()
      if (text.isNotEmpty()) {
        sendMessage(text)
      }
    }
  }

  private fun subscribeToMessages() {
    val database = DatabaseProvider.get(requireContext())
    // Collection is scoped to the view lifecycle, so it stops when the view is destroyed.
    viewLifecycleOwner.lifecycleScope.launch {
      // If a newer list arrives while an older one is still being handled, collectLatest cancels
      // the older handling.
      database.chatMessageDao().observeMessages(customerMsisdn).collectLatest { messages ->
        adapter.submitList(messages) {
          // This runs once the diff is committed. For example, 5 messages scroll to index 4. The
          // binding is read null-safely here.
          if (messages.isNotEmpty()) {
            binding?.itemList?.scrollToPosition(messages.size - 1)
          }
        }
      }
    }
  }

  private fun sendMessage(text: String) {
    // The inputs stay disabled while a send is in progress, which blocks repeated taps, and the
    // finally block turns them back on.
    requireBinding.addFab.isEnabled = false
    requireBinding.searchInput.isEnabled = false

    viewLifecycleOwner.lifecycleScope.launch {
      try {
        // 1. Write out to local persistence first
        val dao = DatabaseProvider.get(requireContext()).chatMessageDao()
        val outgoingMessage = ChatMessageEntity(
          customerMsisdn = customerMsisdn,
          direction = "OUTGOING",
          body = text,
          isAgentReply = true,
        )
        // The row is stored before sending, so it stays in the database even if the SMS call
        // throws.
        dao.insert(outgoingMessage)

        // 2. Send the SMS via SmsManager
        withContext(Dispatchers.Main) {
          val smsManager = SmsManager.getDefault()
          // Text longer than one SMS is split into several parts, and more than one part goes
          // through the multipart call.
          val parts = smsManager.divideMessage(text)
          if (parts.size > 1) {
            smsManager.sendMultipartTextMessage(customerMsisdn, null, parts, null, null)
          } else {
            // No sent or delivery intents are passed, so "Reply sent" only means this call
            // returned without throwing.
            smsManager.sendTextMessage(customerMsisdn, null, text, null, null)
          }

          requireBinding.searchInput.text?.clear()
          Toast.makeText(requireContext(), "Reply sent", Toast.LENGTH_SHORT).show()
        }
      } catch (e: Exception) {
        // Any exception from the insert or the send is shown with its message.
        withContext(Dispatchers.Main) {
          Toast.makeText(requireContext(), "Failed to send: ${e.message}", Toast.LENGTH_SHORT).show()
        }
      } finally {
        withContext(Dispatchers.Main) {
          requireBinding.addFab.isEnabled = true
          requireBinding.searchInput.isEnabled = true
        }
      }
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Drops the view references so the fragment does not hold them once the view is gone.
    binding = null
  }

  /**
   * Lists chat messages, showing outgoing and incoming ones in separate layouts.
   */
  class ChatAdapter :
    ListAdapter<ChatMessageEntity, ChatAdapter.MessageViewHolder>(MessageDiffCallback()) {

    /**
     * viewType is ignored; each item layout holds both an incoming and an outgoing sub-layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
      val itemBinding = ItemChatMessageBinding.inflate(
        LayoutInflater.from(parent.context), parent, false
      )
      return MessageViewHolder(itemBinding)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
      val message = getItem(position)
      holder.bind(message)
    }

    class MessageViewHolder(
      private val binding: ItemChatMessageBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

      /**
       * Each holder keeps its own formatter, showing 24-hour hours and minutes in the default
       * locale.
       */
      private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

      fun bind(message: ChatMessageEntity) {
        // Only the exact string "OUTGOING" counts as outgoing; every other value is drawn as
        // incoming.
        val isOutgoing = message.direction == "OUTGOING"
        val dateStr = timeFormat.format(Date(message.timestamp))

        binding.firstTextView.text = message.body
        binding.fourthTextView.text = dateStr

        // Both branches set the visibility of both layouts, because recycled holders keep whatever
        // state they were last given.
        if (isOutgoing) {
          // Show outgoing layout
          binding.firstLayout.visibility = android.view.View.GONE
          binding.secondLayout.visibility = android.view.View.VISIBLE
          binding.secondTextView.text = message.body
          binding.thirdTextView.text = dateStr
        } else {
          // Show incoming layout
          binding.firstLayout.visibility = android.view.View.VISIBLE
          binding.secondLayout.visibility = android.view.View.GONE
          binding.firstTextView.text = message.body
          binding.fourthTextView.text = dateStr
        }
      }
    }

    class MessageDiffCallback : DiffUtil.ItemCallback<ChatMessageEntity>() {
      override fun areItemsTheSame(oldItem: ChatMessageEntity, newItem: ChatMessageEntity): Boolean {
        // Items are matched by id, so an edited message updates its row in place.
        return oldItem.id == newItem.id
      }

      override fun areContentsTheSame(oldItem: ChatMessageEntity, newItem: ChatMessageEntity): Boolean {
        // Relies on the entity's equals to decide whether a matched row needs rebinding.
        return oldItem == newItem
      }
    }
  }
}

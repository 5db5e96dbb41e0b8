/*
 * Shows a searchable list of customer conversations built from order summaries.
 * observeConversations keeps the latest database snapshot in conversations. Every change to that
 * snapshot or to the search text goes through refreshConversations, which filters, submits to the
 * adapter and toggles the empty-state hint. Tapping a row swaps in the detail screen for that
 * number.
 */
package app.chat

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.dao.OrderConversationSummary
import com.quabevel.bingwanext.databinding.FragmentShopChatBinding
import com.quabevel.bingwanext.databinding.ItemConversationBinding
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ShopChatFragment : Fragment() {

    private var _binding: FragmentShopChatBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Reading it outside that window throws.
     */
    private val binding get() = _binding!!
    private lateinit var adapter: ChatAdapter
    
    /**
     * This holds the unfiltered snapshot, so clearing the search restores every row without
     * re-querying.
     */
    private var conversations: List<OrderConversationSummary> = emptyList()
    private var searchQuery: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentShopChatBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must exist before the search listener or the observer can call
        // refreshConversations, which reads the lateinit adapter.
        setupRecyclerView()
        setupSearch()
        observeConversations()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun setupRecyclerView() {
        adapter = ChatAdapter { conversation -> openChatDetail(conversation.msisdn) }
        binding.messageList.layoutManager = LinearLayoutManager(requireContext())
        binding.messageList.adapter = adapter
    }

    private fun setupSearch() {
        binding.editTextSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Trimming makes a query of only spaces count as empty, which hides the clear
                // button and shows everything.
                searchQuery = s?.toString()?.trim() ?: ""
                binding.buttonClearSearch.visibility = if (searchQuery.isNotEmpty()) View.VISIBLE else View.GONE
                refreshConversations()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        binding.buttonClearSearch.setOnClickListener {
            // Clearing the text fires afterTextChanged, which resets the query and the list.
            binding.editTextSearch.text?.clear()
        }
    }

    private fun refreshConversations() {
        // A blank query shows every conversation. Otherwise the match is a case-insensitive
        // substring on either the number or the customer's name.
        val filtered = if (searchQuery.isBlank()) conversations else {
            // Both sides are lowercased. So "ALI" matches a customer named "alice", and "0712"
            // matches any msisdn containing it.
            val query = searchQuery.lowercase()
            conversations.filter {
                it.msisdn.lowercase().contains(query) || it.name.orEmpty().lowercase().contains(query)
            }
        }
        adapter.submitList(filtered)
        // An empty result, whether from no data or no match, shows searchHint in place of the
        // list.
        binding.searchHint.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        binding.messageList.visibility = if (filtered.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun observeConversations() {
        val db = DatabaseProvider.get(requireContext())
        // Scoped to the view lifecycle, so collection stops at onDestroyView before the binding is
        // nulled.
        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest cancels any unfinished handling of an older emission when a newer one
            // arrives.
            db.chatMessageDao().observeOrderConversationSummaries().collectLatest { items ->
                conversations = items
                refreshConversations()
            }
        }
    }

    private fun openChatDetail(customerMsisdn: String) {
        val detailFragment = ShopChatDetailFragment.newInstance(customerMsisdn)
        // Added to the back stack, so Back returns to this list.
        requireActivity().supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragmentContainer, detailFragment)
            .addToBackStack("chat_detail")
            .commit()
    }

    private class ChatAdapter(
        private val onClick: (OrderConversationSummary) -> Unit
    ) : ListAdapter<OrderConversationSummary, ChatAdapter.ConversationViewHolder>(ChatDiffCallback()) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder {
            val binding = ItemConversationBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return ConversationViewHolder(binding, onClick)
        }

        override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        class ConversationViewHolder(
            private val binding: ItemConversationBinding,
            private val onClick: (OrderConversationSummary) -> Unit
        ) : RecyclerView.ViewHolder(binding.root) {
            /**
             * One formatter per holder gives day, short month and 24-hour time in the device
             * locale.
             */
            private val timeFormat = SimpleDateFormat("dd MMM HH:mm", Locale.getDefault())

            fun bind(item: OrderConversationSummary) {
                // The title shows the number, while the second line shows the customer name or
                // stays empty when there is none.
                binding.nameText.text = item.msisdn
                binding.snippetText.text = item.name.orEmpty()
                // lastOrderAt is read as epoch milliseconds.
                binding.timeText.text = timeFormat.format(java.util.Date(item.lastOrderAt))
                binding.root.setOnClickListener { onClick(item) }
            }
        }
    }

    private class ChatDiffCallback : DiffUtil.ItemCallback<OrderConversationSummary>() {
        override fun areItemsTheSame(oldItem: OrderConversationSummary, newItem: OrderConversationSummary): Boolean {
            // Rows are keyed by msisdn. An update to one number's summary rebinds that row rather
            // than moving it, and full equality decides whether a rebind is needed.
            return oldItem.msisdn == newItem.msisdn
        }

        override fun areContentsTheSame(oldItem: OrderConversationSummary, newItem: OrderConversationSummary): Boolean {
            return oldItem == newItem
        }
    }
}

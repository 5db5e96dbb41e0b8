package com.quabevel.bingwanext.ui.shop

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.databinding.FragmentShopTransactionsBinding
import com.quabevel.bingwanext.databinding.ItemShopOrderBinding
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The shop's orders (chat and online), newest first; an order opens its detail (ShopOrderDetailActivity). */
class ShopOrdersFragment : Fragment() {
    private var orders: List<ChatOrderEntity> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentShopTransactionsBinding.inflate(inflater, container, false)
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = OrderAdapter()
        viewLifecycleOwner.lifecycleScope.launch {
            DatabaseProvider.get(requireContext()).chatOrderDao().observeAllOrders().collect {
                orders = it
                binding.recyclerView.adapter?.notifyDataSetChanged()
                binding.tvEmpty.text = if (it.isEmpty()) "No shop orders yet" else ""
            }
        }
        return binding.root
    }

    private inner class OrderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        override fun getItemCount() = orders.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(ItemShopOrderBinding.inflate(LayoutInflater.from(parent.context), parent, false).root) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val order = orders[position]
            val row = ItemShopOrderBinding.bind(holder.itemView)
            row.titleText.text = order.offerName
            row.amountText.text = "KES ${order.amountCents / 100}"
            row.statusText.text = order.status.replace("_", " ")
            row.phoneText.text = order.recipientMsisdn
            row.dateText.text = dateFormat.format(Date(order.createdAt))
            row.timeText.text = timeFormat.format(Date(order.createdAt))
            row.codeText.text = order.mpesaReceipt.orEmpty()
            row.checkBox.visibility = View.GONE
            row.root.setOnClickListener {
                startActivity(Intent(requireContext(), ShopOrderDetailActivity::class.java).putExtra("shop_order_id", order.id))
            }
        }
    }
}

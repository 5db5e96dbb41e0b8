package com.quabevel.bingwanext.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.dashboard.InputKind
import app.dashboard.PhoneNumberHelper
import app.dashboard.TransactionAdapter
import app.dashboard.TransactionSearch
import app.res.LayoutIds
import app.res.ResourceIds
import com.google.android.material.textfield.TextInputEditText
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.dao.CustomerLifetimeExtra
import com.quabevel.bingwanext.data.local.entity.BlockedCustomerEntity
import com.quabevel.bingwanext.databinding.ActivityCustomerDetailBinding
import com.quabevel.bingwanext.databinding.ItemCustomerDetailHeaderBinding
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/** One customer ([EXTRA_PHONE]): figures, block or unblock, and their transactions. */
class CustomerDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCustomerDetailBinding
    private lateinit var header: ItemCustomerDetailHeaderBinding
    private val adapter = TransactionAdapter(
        onItemClick = { startActivity(Intent(this, TransactionDetailEnhancedActivity::class.java).putExtra("transaction_id", it.id)) },
        onItemLongClick = null,
        onSelectionChanged = null
    )

    private val phone get() = intent.getStringExtra(EXTRA_PHONE).orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCustomerDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.tvPhone.text = phone
        header = ItemCustomerDetailHeaderBinding.inflate(layoutInflater, binding.llContent, false)
        binding.llContent.addView(header.root, 0)
        header.secondButton.visibility = View.GONE
        binding.rvTransactions.layoutManager = LinearLayoutManager(this)
        binding.rvTransactions.adapter = adapter
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            val db = DatabaseProvider.get(this@CustomerDetailActivity)
            val customer = db.customerDao().getByPhone(phone)
            val imported = db.importedCustomerDao().getByPhone(phone)
            val blocked = db.blockedCustomerDao().getByMsisdn(phone)
            val name = customer?.name ?: imported?.name
            supportActionBar?.title = name ?: phone
            header.firstLabel.text = name ?: "Unknown name"
            header.secondLabel.text = phone
            val sales = CustomerLifetimeExtra.byPhone(db.parsedMessageDao(), listOf(phone)).values.firstOrNull()
            header.thirdLabel.text = "Spent: Ksh ${(sales?.totalSpentCents ?: customer?.totalSpentCents ?: imported?.totalSpentCents ?: 0L) / 100}"
            header.fourthLabel.text = "Purchases: ${sales?.totalPurchases ?: customer?.transactionCount ?: imported?.transactionCount ?: 0}"
            header.fifthLabel.text = customer?.let { "Last seen: ${DateFormat.getDateTimeInstance().format(Date(it.lastSeen))}" } ?: ""
            header.sixthLabel.text = customer?.source ?: if (imported != null) "IMPORTED" else ""
            header.seventhLabel.text = blocked?.reason?.let { "Block reason: $it" } ?: ""
            header.eighthLabel.text = blocked?.let { "Blocked ${DateFormat.getDateInstance().format(Date(it.blockedAt))}" } ?: ""
            header.firstChip.text = "Blocked"
            header.firstChip.visibility = if (blocked != null) View.VISIBLE else View.GONE
            header.secondChip.text = "Imported contact"
            header.secondChip.visibility = if (customer == null && imported != null) View.VISIBLE else View.GONE
            header.firstButton.text = if (blocked != null) "Unblock customer" else "Block customer"
            header.firstButton.setOnClickListener { if (blocked != null) unblock() else block(name) }

            val search = TransactionSearch(InputKind.PHONE, phonePrefixes = PhoneNumberHelper.phoneVariants(phone))
            val request = LogQueryBuilder.Request("All", search, null, null, "NEWEST", null, null, null, limit = 500)
            val transactions = db.parsedMessageDao().queryTransactions(LogQueryBuilder.buildQuery(request))
            adapter.submitList(transactions)
            binding.pbLoading.visibility = View.GONE
        }
    }

    private fun block(name: String?) {
        val view = layoutInflater.inflate(LayoutIds.dialogBlockCustomer, null)
        val input = view.findViewById<TextInputEditText>(ResourceIds.inputBlockReason)
        AlertDialog.Builder(this).setTitle("Block ${name ?: phone}?").setView(view)
            .setPositiveButton("Block") { _, _ ->
                lifecycleScope.launch {
                    DatabaseProvider.get(this@CustomerDetailActivity).blockedCustomerDao().block(
                        BlockedCustomerEntity(msisdn = phone, reason = input.text?.toString()?.ifBlank { null }, customerName = name))
                    load()
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun unblock() {
        lifecycleScope.launch {
            DatabaseProvider.get(this@CustomerDetailActivity).blockedCustomerDao().unblock(phone)
            load()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        const val EXTRA_PHONE = "extra_phone"
    }
}

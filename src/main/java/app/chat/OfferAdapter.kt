/*
 * Binds each offer into a row showing its name, price in whole shillings, category, a fee line and
 * a visibility switch. Switch state is read from the shared visibilityMap, and every change is
 * reported through onToggle with the offer id. Offers under 1000 cents are forced off, and their
 * switch is disabled, as it is for every row when locked.
 */
package app.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.pricing.FeeCalculator
import app.res.LayoutIds
import app.res.ResourceIds
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.google.android.material.switchmaterial.SwitchMaterial

class OfferAdapter(
    private val offers: List<OfferEntity>,
    private val visibilityMap: MutableMap<Long, Boolean>,
    private val locked: Boolean,
    private val onToggle: (Long, Boolean) -> Unit
) : RecyclerView.Adapter<OfferAdapter.OfferViewHolder>() {

    inner class OfferViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(ResourceIds.offerName)
        val priceView: TextView = view.findViewById(ResourceIds.offerPrice)
        val categoryView: TextView = view.findViewById(ResourceIds.offerCategory)
        val feeView: TextView = view.findViewById(ResourceIds.offerFeeInfo)
        val toggleSwitch: SwitchMaterial = view.findViewById(ResourceIds.offerToggle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(LayoutIds.offer_item, parent, false)
        return OfferViewHolder(view)
    }

    override fun getItemCount() = offers.size

    override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
        val offer = offers[position]
        holder.nameView.text = offer.name
        // Integer division drops the cents, so 1999 cents shows as KSh 19.
        holder.priceView.text = "KSh ${offer.priceCents / 100}"
        holder.categoryView.text = offer.category.name
        // 1000 cents is the KSh 10 minimum, and the fee calculator is skipped for cheaper offers.
        val isBelowMinimum = offer.priceCents < 1000L
        val fee = if (isBelowMinimum) 0L else FeeCalculator.feeCentsForProduct(offer.priceCents)
        if (isBelowMinimum) {
            holder.feeView.visibility = View.VISIBLE
            holder.feeView.text = "Below KSh 10 minimum \u2014 disabled for online shop"
        } else if (fee > 0) {
            // For example, 1500 cents with a 50-cent fee gives 1550, shown as KSh 15 incl. KSh 0
            // after truncation.
            val totalCents = offer.priceCents + fee
            holder.feeView.visibility = View.VISIBLE
            holder.feeView.text = "Customer pays KSh ${totalCents / 100} (incl. KSh ${fee / 100} fee)"
        } else {
            // Hiding the line here keeps a recycled row from showing the previous offer's fee
            // text.
            holder.feeView.visibility = View.GONE
        }
        // Prevent listener firing on recycle
        holder.toggleSwitch.setOnCheckedChangeListener(null)
        // Set toggle state based on flags
        holder.toggleSwitch.isChecked = !isBelowMinimum && visibilityMap[offer.id] == true
        // Force disable online visibility when product is below minimum
        if (isBelowMinimum && visibilityMap[offer.id] == true) {
            // This write-back runs during binding, so onToggle can fire while scrolling, not only
            // on user taps.
            visibilityMap[offer.id] = false
            onToggle(offer.id, false)
        }
        if (locked || isBelowMinimum) {
            holder.toggleSwitch.isEnabled = false
            holder.toggleSwitch.isClickable = false
        } else {
            holder.toggleSwitch.isEnabled = true
            holder.toggleSwitch.isClickable = true
            // The listener is attached only to editable rows, so locked or under-minimum rows
            // never report a user change.
            holder.toggleSwitch.setOnCheckedChangeListener { _, isChecked ->
                onToggle(offer.id, isChecked)
            }
        }
    }
}

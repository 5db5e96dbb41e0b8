/*
 * Renders fleet device subscriptions as selectable cards in a RecyclerView. Rows arrive through
 * submitList and are diffed by deviceId. FleetViewHolder.bind turns each item's server, online,
 * plan and subscription fields into text, colours and a card stroke. Selection lives only in
 * selectedDeviceId, which bind reads directly, so it stays outside the diffed items. Taps go back
 * through onDeviceClick; the adapter never changes the selection itself.
 */
package app.dashboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.res.AppColors
import app.res.AppDrawables
import com.quabevel.bingwanext.databinding.ItemFleetSubscriptionCardBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FleetSubscriptionAdapter(
    private val onDeviceClick: (FleetDeviceSubscription) -> Unit
) : ListAdapter<FleetDeviceSubscription, FleetSubscriptionAdapter.FleetViewHolder>(FleetItemDiffCallback()) {

    /**
     * DiffUtil cannot see a selection change, because selection is not part of any item. The
     * setter refreshes every row itself, and only when the id actually differs.
     */
    var selectedDeviceId: String? = null
        set(value) {
            val oldValue = field
            field = value
            if (oldValue != field) {
                notifyDataSetChanged()
            }
        }

    inner class FleetViewHolder(private val binding: ItemFleetSubscriptionCardBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: FleetDeviceSubscription) {
            val context = binding.root.context
            val isSelected = item.deviceId == selectedDeviceId
            
            binding.deviceNameText.setText(item.deviceName)
            binding.serverBadge.setVisibility(if (item.isServer) View.VISIBLE else View.GONE)
            
            // Server takes priority: a server row reads This Device in the positive colour
            // whatever isOnline holds.
            if (item.isServer) {
                binding.statusText.setText("● This Device")
                binding.statusText.setTextColor(ContextCompat.getColor(context, AppColors.statusPositive))
            } else if (item.isOnline) {
                binding.statusText.setText("● Online")
                binding.statusText.setTextColor(ContextCompat.getColor(context, AppColors.statusPositive))
            } else {
                binding.statusText.setText("● Offline")
                binding.statusText.setTextColor(ContextCompat.getColor(context, AppColors.statusOffline))
            }
            
            binding.planNameText.setText(if (item.planName.isBlank()) "No Plan" else item.planName)
            
            // Status is matched as exact strings. Anything other than ACTIVE or EXPIRED falls to
            // the NO PLAN badge, which sets a flat background colour instead of a drawable.
            if (item.subscriptionStatus == "ACTIVE") {
                binding.subscriptionBadge.setText("ACTIVE")
                binding.subscriptionBadge.setTextColor(ContextCompat.getColor(context, AppColors.statusPositive))
                binding.subscriptionBadge.setBackgroundResource(AppDrawables.badgeActiveBackground)
            } else if (item.subscriptionStatus == "EXPIRED") {
                binding.subscriptionBadge.setText("EXPIRED")
                binding.subscriptionBadge.setTextColor(ContextCompat.getColor(context, AppColors.statusExpired))
                binding.subscriptionBadge.setBackgroundResource(AppDrawables.badgeExpiredBackground)
            } else {
                binding.subscriptionBadge.setText("NO PLAN")
                binding.subscriptionBadge.setTextColor(ContextCompat.getColor(context, AppColors.noPlanText))
                binding.subscriptionBadge.setBackgroundColor(ContextCompat.getColor(context, AppColors.noPlanBackground))
            }
            
            // The first matching case wins. For example, a plan with tasksRemaining 3 and a
            // planExpiry set shows 3 USSD Tasks Remaining and never its expiry.
            if (item.subscriptionStatus == "NONE" || item.planName.isBlank() || item.planName == "No Plan") {
                binding.planDetailsText.setText("No active subscription")
            } else if (item.tasksRemaining > 0) {
                binding.planDetailsText.setText("${item.tasksRemaining} USSD Tasks Remaining")
            } else if (item.planExpiry > 0) {
                // planExpiry is read as epoch milliseconds and printed in the device's default
                // locale and time zone.
                val expiryFormat = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault())
                binding.planDetailsText.setText("Expires: ${expiryFormat.format(Date(item.planExpiry))}")
            } else {
                binding.planDetailsText.setText(item.planName)
            }
            
            if (isSelected) {
                binding.cardContainer.setStrokeColor(ContextCompat.getColor(context, AppColors.statusPositive))
                binding.cardContainer.setStrokeWidth(dpToPx(2, context))
            } else {
                // cardStroke may resolve to a colour state list, so its default colour is used; if
                // no list comes back, a plain colour lookup is used instead.
                val colorStateList = ContextCompat.getColorStateList(context, AppColors.cardStroke)
                binding.cardContainer.setStrokeColor(colorStateList?.defaultColor ?: ContextCompat.getColor(context, AppColors.cardStroke))
                binding.cardContainer.setStrokeWidth(dpToPx(1, context))
            }
            
            // The listener is replaced on each bind, so a recycled card reports the item it now
            // shows.
            binding.root.setOnClickListener {
                onDeviceClick.invoke(item)
            }
        }

        /**
         * Truncates rather than rounds: at density 2.625, 1dp becomes 2px and 2dp becomes 5px.
         */
        private fun dpToPx(dp: Int, context: Context): Int {
            return (dp * context.resources.displayMetrics.density).toInt()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FleetViewHolder {
        val binding = ItemFleetSubscriptionCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return FleetViewHolder(binding)
    }

    override fun onBindViewHolder(holder: FleetViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Rows match by deviceId and count as unchanged when the items are equal. Selection plays no
     * part here, which is why selectedDeviceId refreshes rows itself.
     */
    class FleetItemDiffCallback : DiffUtil.ItemCallback<FleetDeviceSubscription>() {
        override fun areItemsTheSame(oldItem: FleetDeviceSubscription, newItem: FleetDeviceSubscription): Boolean {
            return (oldItem.deviceId == newItem.deviceId)
        }
        override fun areContentsTheSame(oldItem: FleetDeviceSubscription, newItem: FleetDeviceSubscription): Boolean {
            return (oldItem == newItem)
        }
    }
}

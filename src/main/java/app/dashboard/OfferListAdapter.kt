/*
 * Shows offers in a RecyclerView list with a name, formatted price, USSD template, category icon
 * and an active switch. The adapter hands its callbacks and the readOnly flag to each
 * OfferViewHolder at creation, and bind wires them per offer. In read-only mode the switch is
 * disabled and only taps reach onEdit; otherwise switch presses go to onToggle and long presses go
 * to onLongPress when one is given. Lists are diffed by OfferDiffCallback, using id for identity
 * and equals for content.
 */
package app.dashboard

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.res.AppDrawables
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.databinding.ItemOfferBinding
import java.util.Locale

class OfferListAdapter(
    private val onToggle: (OfferEntity, Boolean) -> Unit,
    private val onEdit: (OfferEntity) -> Unit,
    private val onLongPress: ((OfferEntity) -> Unit)?,
    private val readOnly: Boolean
) : ListAdapter<OfferEntity, OfferListAdapter.OfferViewHolder>(OfferDiffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder {
        val binding = ItemOfferBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // readOnly and the callbacks are fixed for the adapter's life, so a holder never switches
        // between the two modes of bind.
        return OfferViewHolder(binding, onToggle, onEdit, onLongPress, readOnly)
    }

    override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class OfferViewHolder(
        private val binding: ItemOfferBinding,
        private val onToggle: (OfferEntity, Boolean) -> Unit,
        private val onEdit: (OfferEntity) -> Unit,
        private val onLongPress: ((OfferEntity) -> Unit)?,
        private val readOnly: Boolean
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(offer: OfferEntity) {
            binding.secondText.text = offer.name
            binding.thirdText.text = formatPrice(offer.priceCents)
            binding.firstText.text = offer.ussdTemplate
            binding.iconImage.setImageResource(categoryIcon(offer.category))

            // Set switch state
            binding.offerSwitch.setOnCheckedChangeListener(null)
            // The listener is cleared just before this line so that restoring a recycled switch's
            // checked state cannot report a toggle for the previous offer.
            binding.offerSwitch.isChecked = offer.isActive
            // Inactive offers are dimmed to 60% opacity.
            binding.root.alpha = if (offer.isActive) 1f else 0.6f

            if (readOnly) {
                // Read-only: switch disabled, a tap still opens the offer
                binding.offerSwitch.isEnabled = false
                binding.root.setOnClickListener { onEdit(offer) }
                binding.root.setOnLongClickListener(null)
                binding.root.isLongClickable = false
            } else {
                // Editable: toggling, editing and long-press enabled
                binding.offerSwitch.isEnabled = true
                // isPressed is true only during a user's touch, so setting isChecked from code on
                // later binds does not call onToggle.
                binding.offerSwitch.setOnCheckedChangeListener { button, isChecked ->
                    // Only trigger if user actually changed it (pressed the button)
                    if (button.isPressed) {
                        onToggle(offer, isChecked)
                    }
                }
                binding.root.setOnClickListener { onEdit(offer) }
                // With onLongPress null no long-click listener is set, and the item keeps its
                // default long-click behaviour.
                onLongPress?.let { lp ->
                    binding.root.setOnLongClickListener {
                        lp(offer)
                        true
                    }
                }
            }
        }

        private fun formatPrice(cents: Long): String {
            // Example: 123456 cents becomes 1234.56 and, in an English locale, KES 1,234.56; the
            // grouping and decimal marks follow the device locale.
            val amount = cents / 100.0
            return "KES ${String.format(Locale.getDefault(), "%,.2f", amount)}"
        }

        private fun categoryIcon(category: OfferCategory): Int {
            // The when has no else branch, so every OfferCategory value needs a case here for this
            // to compile.
            return when (category) {
                OfferCategory.DATA -> AppDrawables.iconData
                OfferCategory.MINUTES -> AppDrawables.iconMinutes
                OfferCategory.SMS -> AppDrawables.iconSms
            }
        }
    }

    private object OfferDiffCallback : DiffUtil.ItemCallback<OfferEntity>() {
        override fun areItemsTheSame(oldItem: OfferEntity, newItem: OfferEntity): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: OfferEntity, newItem: OfferEntity): Boolean {
            return oldItem == newItem
        }
    }
}

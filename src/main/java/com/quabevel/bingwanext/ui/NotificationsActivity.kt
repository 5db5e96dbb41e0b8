/*
 * Shows the stored in-app notifications as a list where the user can delete one, clear them all,
 * or tap one to open an update screen, a promotion screen or a link. onCreate inflates the layout,
 * then setUpViews binds the views and hands the adapter two callbacks, and refreshList reads the
 * store and switches between the empty state and the list. Rows never change the store themselves:
 * their view holders pass taps to those callbacks, and the activity updates InAppNotificationStore
 * and reloads the whole list from it.
 */
package com.quabevel.bingwanext.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.AppColors
import app.res.AppDrawables
import app.res.LayoutIds
import app.res.ResourceIds
import com.quabevel.bingwanext.notification.InAppNotificationStore
import com.quabevel.bingwanext.notification.InAppNotificationStore.InAppNotification
import com.quabevel.bingwanext.notification.PromotionRedemptionActivity
import com.quabevel.bingwanext.notification.UpdateActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Full list of in-app notifications (InAppNotificationStore).
 */
class NotificationsActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyState: View
    private lateinit var buttonClearAll: ImageButton
    /**
     * Built when the activity is constructed, before any view exists; it is only attached to the
     * RecyclerView in setUpViews.
     */
    private val adapter = NotificationAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityNotifications)
        // Must run before refreshList, which reads the lateinit views; swapping the two calls
        // would throw UninitializedPropertyAccessException.
        setUpViews()
        refreshList()
    }

    private fun setUpViews() {
        recyclerView = findViewById(ResourceIds.recyclerNotifications)
        emptyState = findViewById(ResourceIds.emptyState)
        buttonClearAll = findViewById(ResourceIds.buttonClearAll)
        findViewById<ImageButton>(ResourceIds.buttonBack).setOnClickListener {
            onBackClicked()
        }
        buttonClearAll.setOnClickListener { onClearAllClicked() }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // Deletes by id in the store and then reloads every item from the store, instead of
        // removing the row from the adapter, so the screen matches what is stored.
        adapter.deleteListener = { notification ->
            InAppNotificationStore.removeById(this, notification.id)
            refreshList()
        }
        adapter.openListener = { notification ->
            handleNotificationClick(notification)
        }
    }

    private fun handleNotificationClick(notification: InAppNotification) {
        // Branches are tried in order. An app_update always opens the update screen, even if it
        // has a url. A promotion needs a non-blank promotionId; without one it falls through to
        // the link branch when a url is present. A notification that matches no branch does
        // nothing on tap.
        when {
            notification.type == "app_update" -> {
                // Any exception from building or starting the intent, for example a missing
                // activity, becomes a short toast instead of a crash.
                try {
                    val intent = Intent(this, UpdateActivity::class.java).apply {
                        putExtra("version", notification.version)
                        putExtra("changelog", notification.changeLog)
                        putExtra("url", notification.url)
                    }
                    startActivity(intent)
                } catch (_: Exception) {
                    Toast.makeText(this, "Could not open update", Toast.LENGTH_SHORT).show()
                }
            }
            notification.type == "promotion" && !notification.promotionId.isNullOrBlank() -> {
                try {
                    val intent = Intent(this, PromotionRedemptionActivity::class.java).apply {
                        putExtra("promotion_id", notification.promotionId)
                        putExtra("title", notification.title)
                        putExtra("message", notification.message)
                    }
                    startActivity(intent)
                } catch (_: Exception) {
                    Toast.makeText(this, "Could not open promotion", Toast.LENGTH_SHORT).show()
                }
            }
            !notification.url.isNullOrBlank() -> {
                try {
                    // Passes the raw url to ACTION_VIEW. If no app can handle the Uri,
                    // startActivity throws and the catch shows a toast.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(notification.url)))
                } catch (_: Exception) {
                    Toast.makeText(this, "Could not open link", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Reloads from the store on every call. An empty result hides both the list and the clear-all
     * button, since there is nothing to clear.
     */
    private fun refreshList() {
        val list = InAppNotificationStore.getAllNotifications(this)
        if (list.isEmpty()) {
            emptyState.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            buttonClearAll.visibility = View.GONE
        } else {
            emptyState.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            buttonClearAll.visibility = View.VISIBLE
            adapter.submitList(list)
        }
    }

    /**
     * Clears the store first, so the refresh that follows finds an empty list and shows the empty
     * state.
     */
    private fun onClearAllClicked() {
        InAppNotificationStore.clear(this)
        refreshList()
    }

    private fun onBackClicked() {
        finish()
    }

    inner class NotificationAdapter :
        RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

        /**
         * Replaced as a whole by submitList; positions passed to onBindViewHolder index into this
         * list.
         */
        private var items: List<InAppNotification> = emptyList()
        var deleteListener: ((InAppNotification) -> Unit)? = null
        var openListener: ((InAppNotification) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(LayoutIds.itemNotification, parent, false)
            return NotificationViewHolder(view)
        }

        override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        fun submitList(newItems: List<InAppNotification>) {
            items = newItems
            // Redraws every row with no diffing; the lists here are small and are rebuilt
            // completely each time.
            notifyDataSetChanged()
        }

        inner class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val icon: ImageView = itemView.findViewById(ResourceIds.notificationIcon)
            private val titleView: TextView = itemView.findViewById(ResourceIds.notificationTitle)
            private val messageView: TextView = itemView.findViewById(ResourceIds.notificationMessage)
            private val timeView: TextView = itemView.findViewById(ResourceIds.notificationTime)
            private val actionButton: ImageButton = itemView.findViewById(ResourceIds.buttonDelete)

            /**
             * If no listener is set, a tap does nothing.
             */
            private fun onDeleteClicked(notification: InAppNotification) {
                deleteListener?.invoke(notification)
            }

            private fun onOpenClicked(notification: InAppNotification) {
                openListener?.invoke(notification)
            }

            private fun formatTimeAgo(time: Long): String {
                // Milliseconds between now and the stored time. A timestamp in the future gives a
                // negative diff, which falls into the "Just now" branch.
                val diff = System.currentTimeMillis() - time
                return when {
                    diff < TimeUnit.MINUTES.toMillis(1) -> "Just now"
                    // Minutes are truncated. A 90 s diff gives 1 minute, shown as "1 min ago"; 150
                    // s gives 2, shown as "2 mins ago".
                    diff < TimeUnit.HOURS.toMillis(1) ->
                        "${TimeUnit.MILLISECONDS.toMinutes(diff)} min${if (TimeUnit.MILLISECONDS.toMinutes(diff) > 1) "s" else ""} ago"
                    // Hours are also truncated, so a 3.5 h diff shows as "3 hours ago".
                    diff < TimeUnit.DAYS.toMillis(1) ->
                        "${TimeUnit.MILLISECONDS.toHours(diff)} hour${if (TimeUnit.MILLISECONDS.toHours(diff) > 1) "s" else ""} ago"
                    // Covers 1 to 6 whole days. From 7 days on, the exact date is shown instead,
                    // formatted in the device's default locale.
                    diff < TimeUnit.DAYS.toMillis(7) ->
                        "${TimeUnit.MILLISECONDS.toDays(diff)} day${if (TimeUnit.MILLISECONDS.toDays(diff) > 1) "s" else ""} ago"
                    else -> SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(time))
                }
            }

            /**
             * Runs again each time a recycled holder is reused. It resets the text, the icon and
             * both click listeners, so no value from an earlier item is left on the row.
             */
            fun bind(notification: InAppNotification) {
                titleView.text = notification.title
                messageView.text = notification.message
                timeView.text = formatTimeAgo(notification.timestamp)

                // Any type not listed gets the info icon with a neutral tint. low_tokens and
                // subscription_expiring share the alert icon but use the warning tint instead of
                // the alert tint.
                when (notification.type) {
                    "promotion" -> {
                        icon.setImageResource(AppDrawables.iconPromotion)
                        icon.setColorFilter(ContextCompat.getColor(itemView.context, AppColors.promotion))
                    }
                    "alert" -> {
                        icon.setImageResource(AppDrawables.iconAlert)
                        icon.setColorFilter(ContextCompat.getColor(itemView.context, AppColors.alert))
                    }
                    "low_tokens", "subscription_expiring" -> {
                        icon.setImageResource(AppDrawables.iconAlert)
                        icon.setColorFilter(ContextCompat.getColor(itemView.context, AppColors.warning))
                    }
                    "app_update" -> {
                        icon.setImageResource(AppDrawables.iconInfo)
                        icon.setColorFilter(ContextCompat.getColor(itemView.context, AppColors.highlight))
                    }
                    "new_feature" -> {
                        icon.setImageResource(AppDrawables.iconInfo)
                        icon.setColorFilter(ContextCompat.getColor(itemView.context, AppColors.highlight))
                    }
                    else -> {
                        icon.setImageResource(AppDrawables.iconInfo)
                        icon.setColorFilter(ContextCompat.getColor(itemView.context, AppColors.neutral))
                    }
                }

                // The listeners capture this bind's notification, so a tap acts on the item the
                // row shows at that moment.
                actionButton.setOnClickListener { onDeleteClicked(notification) }
                itemView.setOnClickListener { onOpenClicked(notification) }
            }
        }
    }
}

/*
 * Keeps a short, newest-first list of in-app notifications and an archive of dismissed ones as
 * JSON text in private SharedPreferences, with one key per list. Each public operation reads a
 * whole list through loadList, changes it in memory and writes it back through saveList, so all
 * state lives in storage rather than in the object. InAppNotification.toJson and parse carry
 * records to and from JSON, storing absent optional fields as empty strings and reading them back
 * as null. addNotification and removeObsoleteUpdates announce changes with a local broadcast, and
 * compareVersions supplies the ordering used to drop update notices for versions that are not
 * newer than the running one.
 */
package com.quabevel.bingwanext.notification

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object InAppNotificationStore {
  private const val PREFS_NAME = "in_app_notifications"
  private const val KEY_NOTIFICATIONS = "notifications"
  // Keep max 10 notifications
  private const val MAX_NOTIFICATIONS = 10

  /**
   * Records are matched by id only; count tracks how many times the same id was added, and
   * timestamp is the ordering key for getAllNotifications.
   */
  data class InAppNotification(
      val id: String,
      val title: String,
      val message: String,
      val type: String,
      val url: String? = null,
      val version: String? = null,
      val changeLog: String? = null,
      val promotionId: String? = null,
      val timestamp: Long = System.currentTimeMillis(),
      val count: Int = 1
  ) {
    /**
     * Null optional fields are written as empty strings, which parse turns back into null, so a
     * record survives a save and reload unchanged.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("title", title)
            .put("message", message)
            .put("type", type)
            .put("url", url ?: "")
            .put("version", version ?: "")
            .put("changeLog", changeLog ?: "")
            .put("promotionId", promotionId ?: "")
            .put("timestamp", timestamp)
            .put("count", count)

    companion object {
      // id, title and message are required, so getString throws on a record missing any of them. A
      // missing type falls back to general, a missing timestamp to the read time, and a missing
      // count to 1.
      fun parse(json: JSONObject): InAppNotification {
          val version = json.optString("version", null)?.takeIf { it.isNotBlank() }
          return InAppNotification(
              id = json.getString("id"),
              title = json.getString("title"),
              message = json.getString("message"),
              type = json.optString("type", "general"),
              url = json.optString("url", null)?.takeIf { it.isNotBlank() },
              version = version,
              changeLog = json.optString("changeLog", null)?.takeIf { it.isNotBlank() },
              promotionId = json.optString("promotionId", null)?.takeIf { it.isNotBlank() },
              timestamp = json.optLong("timestamp", System.currentTimeMillis()),
              count = json.optInt("count", 1))
      }
    }
  }

  private fun prefs(context: Context): SharedPreferences =
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  private const val KEY_HISTORY = "history"

  private fun loadList(context: Context, key: String): MutableList<InAppNotification> {
    // An absent key reads as an empty JSON array, so a fresh install yields an empty list.
    val raw = prefs(context).getString(key, "[]") ?: "[]"
    // Any parse failure, including a single malformed entry, makes the whole list read as empty,
    // and the next save replaces the stored text.
    return try {
      val array = JSONArray(raw)
      val list = mutableListOf<InAppNotification>()
      for (i in 0 until array.length()) {
        val item = array.getJSONObject(i)
        list.add(InAppNotification.parse(item))
      }
      list
    } catch (_: Exception) {
      mutableListOf()
    }
  }

  private fun saveList(context: Context, key: String, notifications: List<InAppNotification>) {
    val array = JSONArray()
    notifications.forEach { array.put(it.toJson()) }
    // apply writes in the background, but the new value is visible at once to later reads in this
    // process.
    prefs(context).edit().putString(key, array.toString()).apply()
  }

  private fun notifyChanged(context: Context) {
    try {
      // Only receivers registered with LocalBroadcastManager in this process see this action.
      val intent = android.content.Intent("com.quabevel.bingwanext.NEW_IN_APP_NOTIFICATION")
      androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    } catch (_: Exception) {
      // Ignore receiver notification failures.
    }
  }

  private fun saveNotifications(context: Context, notifications: List<InAppNotification>) {
      saveList(context, KEY_NOTIFICATIONS, notifications)
  }

  fun addNotification(context: Context, notification: InAppNotification) {
      val current = getNotifications(context).toMutableList()

      // Check if an identical notification ID already exists
      val existingIndex = current.indexOfFirst { it.id == notification.id }

      if (existingIndex != -1) {
          // It exists! Increment count, update timestamp, and move to top
          val existing = current[existingIndex]
          // Removing by id rather than by index also drops any further entries carrying the same
          // id.
          current.removeAll { it.id == notification.id }

          // The count comes from the stored copy, so the incoming record's own count is ignored.
          // Adding id x three times leaves one entry with count 3, holding the latest title and
          // message.
          val newCount = existing.count + 1
          val updatedNotification = notification.copy(
              timestamp = System.currentTimeMillis(),
              count = newCount
          )

          // Add to top
          current.add(0, updatedNotification)
      } else {
          // New notification
          current.add(0, notification)
      }

      // Keep only MAX_NOTIFICATIONS
      val trimmed = current.take(MAX_NOTIFICATIONS)
      // Trimming happens after the insert at the front, so with ten stored, an eleventh new id
      // pushes the oldest out without archiving it.
      saveNotifications(context, trimmed)
      notifyChanged(context)
    }

  fun getNotifications(context: Context): List<InAppNotification> {
      return loadList(context, KEY_NOTIFICATIONS)
  }

  fun dismiss(context: Context, notificationId: String) {
      val current = getNotifications(context).toMutableList()
      val dismissed = current.find { it.id == notificationId }
      // Remove from active list.
      current.removeAll { it.id == notificationId }
      saveNotifications(context, current)
      // Archive to history instead of permanently deleting.
      if (dismissed != null) {
        // History is deduplicated by id and capped at the fifty most recent dismissals.
        val history = loadList(context, KEY_HISTORY)
        history.removeAll { it.id == notificationId }
        history.add(0, dismissed)
        saveList(context, KEY_HISTORY, history.take(50))
      }
    }

  /** Active notifications plus previously dismissed (hidden) ones, newest first. */
  fun getAllNotifications(context: Context): List<InAppNotification> {
      val active = loadList(context, KEY_NOTIFICATIONS)
      val history = loadList(context, KEY_HISTORY)
      // The sort uses timestamp alone, so dismissed items interleave with active ones by age.
      return (active + history).sortedWith(compareByDescending { it.timestamp })
    }

  fun clear(context: Context) {
      // Clears both lists but sends no broadcast.
      prefs(context).edit().remove(KEY_NOTIFICATIONS).remove(KEY_HISTORY).apply()
  }

  fun hasNotifications(context: Context): Boolean {
      return getNotifications(context).isNotEmpty()
  }

  /** Remove a single notification by id without archiving it to history (unlike [dismiss]). */
  fun removeById(context: Context, notificationId: String) {
      val current = getNotifications(context).toMutableList()
      current.removeAll { it.id == notificationId }
      saveNotifications(context, current)
      val history = loadList(context, KEY_HISTORY).toMutableList()
      history.removeAll { it.id == notificationId }
      saveList(context, KEY_HISTORY, history)
  }

  /**
   * Purge 'app_update' notifications whose announced version is not newer than [currentVersion].
   * Updates newer than the running version are kept.
   */
  fun removeObsoleteUpdates(context: Context, currentVersion: String) {
      val current = getNotifications(context)
      val kept = current.filterNot { n ->
          n.type == "app_update" && !n.version.isNullOrBlank() &&
              compareVersions(n.version, currentVersion) <= 0
      }
      // Storage is rewritten and listeners told only when at least one record was removed. With
      // currentVersion 2.1, version 2.0.5 compares negative and 2.1.0 compares zero, so both are
      // removed; 2.2 is kept, and records with no version stay.
      if (kept.size != current.size) {
          saveNotifications(context, kept)
          notifyChanged(context)
      }
  }

  fun compareVersions(v1: String, v2: String): Int {
      // Parts that are not plain integers are dropped rather than compared, so the remaining
      // numbers shift left.
      val p1 = v1.split(".").mapNotNull { it.toIntOrNull() }
      val p2 = v2.split(".").mapNotNull { it.toIntOrNull() }
      val max = maxOf(p1.size, p2.size)
      for (i in 0 until max) {
          // Missing trailing parts count as 0, so 1.2 equals 1.2.0, and 1.10 beats 1.9 because 10
          // is greater than 9 numerically.
          val a = p1.getOrElse(i) { 0 }
          val b = p2.getOrElse(i) { 0 }
          if (a != b) return a.compareTo(b)
      }
      return 0
    }
  }

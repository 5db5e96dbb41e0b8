package subscription

import android.content.Context

/** The phone's role and the number check that the dial paths share. */
object NotificationTypes {
    /** A SERVER phone hands jobs to workers and never dials; no stored mode counts as STANDALONE. */
    fun isServerMode(context: Context): Boolean =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("app_mode", "STANDALONE") == "SERVER"

    fun containsDigit(text: String?): Boolean = text?.any { it.isDigit() } == true
}

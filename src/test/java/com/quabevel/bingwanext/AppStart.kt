package com.quabevel.bingwanext

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import stubs.hosts.BackOffice
import stubs.hosts.Relay
import stubs.hosts.TimeServer

/**
 * README's start command: boots the app from its manifest under Robolectric with its stand-ins
 * running (back office, relay, time server), launches the launcher activity (the splash), prints
 * what it shows, then the first screen of the route it opens.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val backOffice = BackOffice("start-key").startFor(context)
        val relay = Relay("start-key").start()
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("relay_url", relay.url).commit()
        val timeServer = TimeServer().startFor(context)
        try {
            val splash = launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
            println(screen(splash))
            val first = launch(nextStarted(splash))
            println(screen(first))
            assertTrue(first.javaClass != splash.javaClass)
        } finally {
            timeServer.close(); relay.stop(); backOffice.stop()
        }
    }

    companion object {
        /** Creates, starts and resumes the activity [intent] names. */
        fun launch(intent: Intent): Activity =
            Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()

        /** The next of the app's activities that [activity] starts, waiting (main looper run) for its background work. */
        fun nextStarted(activity: Activity): Intent {
            // Up to a minute: a screen may wait on a Firebase call that only its own timeout ends here.
            repeat(3000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                shadowOf(activity).nextStartedActivity?.let { if (it.component?.packageName == activity.packageName) return it }
                Thread.sleep(20)
            }
            throw AssertionError("${activity.javaClass.simpleName} started nothing")
        }

        fun screen(activity: Activity): String =
            StringBuilder("== ${activity.javaClass.simpleName}\n").also { print(activity.window.decorView, 0, it) }.toString()

        private fun print(view: View, depth: Int, out: StringBuilder) {
            if (view.visibility != View.VISIBLE) return
            val name = if (view.id > 0 && runCatching { view.resources.getResourcePackageName(view.id) }.getOrNull() == view.context.packageName)
                view.resources.getResourceEntryName(view.id) else null
            val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
            if (name != null || text != null) {
                out.append("  ".repeat(depth)).append(view.javaClass.simpleName)
                name?.let { out.append(" #").append(it) }
                text?.let { out.append(": ").append(it) }
                out.append('\n')
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1, out)
        }
    }
}

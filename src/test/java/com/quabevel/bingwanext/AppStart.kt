package com.quabevel.bingwanext

import android.content.Context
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

/**
 * README's start command: boots the app from its manifest under Robolectric, launches the
 * launcher activity, lets the main looper run and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = StringBuilder("== ${activity.javaClass.simpleName} (${context.packageName})\n")
        print(activity.window.decorView, 0, screen)
        println(screen)
        assertTrue(screen.isNotEmpty())
    }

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

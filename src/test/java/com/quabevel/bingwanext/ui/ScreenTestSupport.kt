package com.quabevel.bingwanext.ui

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.dashboard.HomeDashboardFragment
import cloud.AuthModeStore
import com.quabevel.bingwanext.MainActivity
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.AppConfigEntity
import com.quabevel.bingwanext.ui.auth.SplashActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper until [done] holds (database work runs on Room's own threads). */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Runs the main looper until [probe] gives a value (sales run over loopback and on other threads), at most [withinMs]. */
fun <T> waitUntil(what: String, withinMs: Long = 40_000, probe: () -> T?): T {
    val end = System.currentTimeMillis() + withinMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        probe()?.let { return it }
        Thread.sleep(25)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Presses a button of the dialog shown last. */
fun pressDialogButton(which: Int = DialogInterface.BUTTON_POSITIVE) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The row view a RecyclerView shows at [position], after a layout pass. */
fun RecyclerView.row(position: Int) = run {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    findViewHolderForAdapterPosition(position)!!.itemView
}

/** Closes the app's database so the next test starts with a new, empty one. */
fun forgetDatabase() {
    val field = DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(DatabaseProvider) as AppDatabase?)?.close()
    field.set(DatabaseProvider, null)
    appContext.deleteDatabase("quabevel_next.db")
}

/** The main screen with its home dashboard, once the start route is done (onboarding, PIN). */
fun mainScreen(): MainActivity {
    appContext.getSharedPreferences(SplashActivity.AUTH_STATE, Context.MODE_PRIVATE).edit().putBoolean("onboarding_done", true).commit()
    // Stored as a row (the key/value overload only updates an existing one): the app's start reads it back
    runBlocking { DatabaseProvider.get(appContext).appConfigDao().setValue(AppConfigEntity("auth_mode", "pin")) }
    AuthModeStore.setAuthMode("pin")
    app.security.PinManager(appContext).savePin("1357")
    shadowOf(appContext as Application).grantPermissions(*appContext.packageManager
        .getPackageInfo(appContext.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitFor("the home screen") { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is HomeDashboardFragment }
    return activity
}

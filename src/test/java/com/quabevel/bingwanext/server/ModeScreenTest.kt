/*
 * Opens MainActivity with the mode fragment, taps its server and worker buttons, and checks which
 * services each tap starts, read from Robolectric's record of started services. WorkManager is
 * initialized for tests first. tearDown closes and nulls the DatabaseProvider singleton by
 * reflection.
 */
package com.quabevel.bingwanext.server

import android.app.Application
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import app.dashboard.FragmentMode
import app.res.ResourceIds
import com.quabevel.bingwanext.MainActivity
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ModeScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun closeDatabase() {
        val instance = DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(DatabaseProvider) as AppDatabase?)?.close()
        instance.set(DatabaseProvider, null)
    }

    /**
     * Drains Robolectric's queue of started-service intents, writing each as its short class name
     * plus the last dot-segment of its action, or null when there is none. Because the queue is
     * drained, each call sees only the intents since the one before.
     */
    private fun startedServices() = generateSequence { shadowOf(context).nextStartedService }
        .map { "${it.component!!.shortClassName} ${it.action?.substringAfterLast('.')}" }.toList()

    @Test
    fun choosingAModeStartsItsServiceAndStopsTheOldOne() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().replace(ResourceIds.fragmentContainer, FragmentMode()).commitNow()

        activity.findViewById<View>(ResourceIds.buttonServer).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(".server.HttpServerService START", ".server.HttpServerService QUERY_STATUS"), startedServices())

        activity.findViewById<View>(ResourceIds.buttonWorker).performClick()
        ShadowLooper.idleMainLooper()
        // Switching to worker stops the server service first, then starts WorkerService with no
        // action.
        assertEquals(listOf(".server.HttpServerService STOP", ".worker.WorkerService null"), startedServices())
    }
}

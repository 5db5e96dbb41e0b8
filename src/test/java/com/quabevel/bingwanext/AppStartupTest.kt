/*
 * Marks the app as running in SERVER mode and runs App.onCreate again on the Robolectric
 * application. It then checks that start-up asks for HttpServerService with its start action.
 */
package com.quabevel.bingwanext

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quabevel.bingwanext.server.HttpServerService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartupTest {
    @Test
    fun startUpStartsTheMastersServerInServerMode() {
        val app = ApplicationProvider.getApplicationContext<App>()
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("app_mode", "SERVER").commit()
        app.onCreate()
        // Polls up to 500 times, 20 ms apart (about 10 seconds). A null result sleeps and moves
        // on, and the first started service ends the search.
        val started = (0 until 500).firstNotNullOfOrNull { shadowOf(app).nextStartedService ?: null.also { Thread.sleep(20) } }
        assertEquals(HttpServerService::class.java.name, started?.component?.className)
        assertEquals(HttpServerService.ACTION_START, started?.action)
    }
}

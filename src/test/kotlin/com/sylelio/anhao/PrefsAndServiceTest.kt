/*
 * Checks Prefs rules and the keep-alive service's start path under Robolectric. A blank signal URL
 * reads back as the default, and a display name is trimmed and cut to 24 characters. The peer id
 * is "p" plus 16 hex digits and stays the same in a new Prefs on the same app. The service test
 * catches the start intent, builds the service from it and runs onStartCommand. It then checks the
 * foreground notification and that the binder reaches the same engine.
 */
package com.sylelio.anhao

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sylelio.anhao.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrefsAndServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun prefsKeepTheirRules() {
        val prefs = Prefs(app)
        prefs.signalUrl = "  "
        assertEquals(Prefs.DEFAULT_SIGNAL, prefs.signalUrl)
        prefs.displayName = "  " + "名".repeat(30)
        assertEquals("名".repeat(24), prefs.displayName)
        val id = prefs.peerId
        assertTrue(id, id.matches(Regex("p[0-9a-f]{16}")))
        assertEquals(id, Prefs(app).peerId)
    }

    @Test
    fun startedServiceIsForegroundAndItsBinderHandsOutTheEngine() {
        SessionKeepAliveService.start(app)
        val started = shadowOf(app).nextStartedService
        assertEquals(SessionKeepAliveService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(SessionKeepAliveService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val binder = service.onBind(started) as SessionKeepAliveService.LocalBinder
        assertSame(service.engine, binder.service.engine)
    }
}

/*
 * Robolectric tests of route recording, driven through the Phone helper: the page starts and stops
 * a GPS watch, permission answers decide whether RecordingKeepAliveService runs in the foreground,
 * and fixes reach the page as JavaScript calls. The service's static onFix hook is set before the
 * service starts so that every fix it accepts, the seed included, is captured.
 */
package com.ixtetia.app

import android.Manifest
import android.app.Notification
import android.app.Service
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class RecordingTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own Phone and its own
     * log.
     */
    private val phone = Phone()

    @Test
    fun gpsWatchRecordsInTheForegroundAndSendsFixesToThePage() {
        phone.launch()
        phone.page("onGpsWatchStart")
        phone.answerPermissions(grant = true)
        val service = phone.service!!.get()
        // The notification checks only hold while the service runs, so they come after permission
        // is granted.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("IxteTia is recording", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        // The wake lock is kept here so that the same lock can be checked as released after the
        // stop.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)

        phone.gpsFix(52.37, 4.89, 8f)
        // Only the start of the JSON is matched, and the 8f accuracy appears as 8.
        assertTrue(phone.log.last().startsWith("page <- window.onNativeGpsFix && window.onNativeGpsFix({\"latitude\":52.37,\"longitude\":4.89,\"accuracy\":8,"))

        phone.page("onGpsWatchStop")
        // Stopping clears the Phone's service reference as well as releasing the lock.
        assertNull(phone.service)
        assertFalse(wakeLock.isHeld)
    }

    @Test
    fun withoutLocationPermissionTheServiceEndsItself() {
        // Below Android 14 the permission check ends it; from 14 on startForeground refuses the location type first.
        for (refusal in listOf(null, SecurityException("Starting FGS with type location requires permissions"))) {
            // Each refusal gets a freshly created service, so one run's self-stop cannot satisfy
            // the next check.
            val service = Robolectric.buildService(RecordingKeepAliveService::class.java).create().get()
            shadowOf(service).setThrowInStartForeground(refusal)
            // A null intent is passed, as on a restart by the system.
            assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
        phone.launch()
        phone.page("onGpsWatchStart")
        phone.answerPermissions(grant = false)
        assertEquals("toast: Location permission is needed to record your route.", phone.log.last())
    }

    @Test
    fun anOutOfOrderFixAndAMuchWorseOneSoonAfterAreDropped() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fixes = mutableListOf<Float>()
        // The hook is set before the service is started, so no fix is missed.
        RecordingKeepAliveService.onFix = { fixes += it.accuracy }
        Robolectric.buildService(RecordingKeepAliveService::class.java).create().startCommand(0, 1)
        phone.gpsFix(52.0, 4.0, 5f)
        phone.gpsFix(52.0, 4.0, 5f, secondsAgo = 3) // 2 s older than the last
        phone.gpsFix(52.0, 4.0, 50f) // 45 m worse, within 5 s
        phone.gpsFix(52.0, 4.0, 44f)
        // 44 is 39 m worse than 5 yet kept, so the cutoff for a worse fix lies above 39 m and at
        // most 45 m.
        assertEquals(listOf(5f, 44f), fixes)
    }

    @Test
    fun theSeedTakesTheMostAccurateFreshLastKnownFix() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(phone.app.getSystemService(LocationManager::class.java))
        fun known(provider: String, accuracy: Float, minutesAgo: Long) = locations.setLastKnownLocation(
            provider,
            Location(provider).apply { this.accuracy = accuracy; time = System.currentTimeMillis() - minutesAgo * 60_000 },
        )
        known(LocationManager.FUSED_PROVIDER, 30f, 0)
        known(LocationManager.GPS_PROVIDER, 3f, 3) // the most accurate, but too old
        known(LocationManager.NETWORK_PROVIDER, 12f, 1)
        var seeded: Location? = null
        RecordingKeepAliveService.onFix = { seeded = it }
        Robolectric.buildService(RecordingKeepAliveService::class.java).create().startCommand(0, 1)
        // Network wins: its 12 m beats the fused 30 m, and GPS is excluded by age, so freshness
        // ends somewhere between 1 and 3 minutes.
        assertEquals(LocationManager.NETWORK_PROVIDER, seeded?.provider)
    }
}

/*
 * Exercises the heart rate path through Phone's simulated strap: scanning, the picker for several
 * straps, the GATT connection, measurement bytes forwarded to the page, drops, and a refused
 * permission. Straps are put in range before connecting, since a scan finds only straps added
 * before it runs. Expected page calls are built by notice and bpm in the exact script form that
 * callPage produces, so any change to that form must change them too.
 */
package com.ixtetia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HeartRateTest {

    private val phone = Phone()

    private fun notice(message: String) = "page <- window.onNativeNotice && window.onNativeNotice(\"Heart rate\", \"$message\")"
    /**
     * The reading goes in as a bare number, unlike notice's JSON-quoted strings.
     */
    private fun bpm(value: Int) = "page <- window.onNativeHeartRate && window.onNativeHeartRate($value)"

    @Test
    fun oneStrapInRangeStreamsBpmToThePage() {
        val strap = phone.strapInRange("C0:FF:EE:00:00:01", "Polar H10")
        phone.launch()
        phone.connectHeartRate()
        phone.strapConnects()
        phone.strapSends(0x00, 72)
        assertEquals(
            listOf(notice("Connecting to Polar H10…"), notice("Connected to Polar H10."), bpm(72)),
            phone.log.filter { it.startsWith("page") },
        )

        // Destroying the activity runs onDestroy, which closes the connector; the one GATT
        // connection must end up closed.
        phone.controller.destroy()
        assertTrue(shadowOf(shadowOf(strap).bluetoothGatts.single()).isClosed)
    }

    @Test
    fun severalStrapsGoThroughThePickerListedByNameOrAddress() {
        phone.strapInRange("C0:FF:EE:00:00:01", "Polar H10")
        phone.strapInRange("C0:FF:EE:00:00:02", null)
        phone.launch()
        phone.connectHeartRate()
        // The scan may list them in either order.
        val dialog = phone.log.single { it.startsWith("dialog: ") }
        assertTrue(dialog in listOf("[Polar H10, C0:FF:EE:00:00:02]", "[C0:FF:EE:00:00:02, Polar H10]").map { "dialog: Choose a heart rate sensor $it" })
        phone.pick("C0:FF:EE:00:00:02")
        assertTrue(phone.log.contains(notice("Connecting to heart rate sensor…")))
        assertTrue(ShadowDialog.getLatestDialog().isShowing.not())
    }

    @Test
    fun measurementsAreReadByTheirFlagAndKeptTo30To240() {
        phone.strapInRange("C0:FF:EE:00:00:01", "Polar H10")
        phone.launch()
        phone.connectHeartRate()
        phone.strapConnects()
        // With flag bit 0 set, the value takes two bytes, low first: 0x2C + 0x01 × 256 = 300.
        phone.strapSends(0x01, 0x2C, 0x01) // 16-bit 300: out of range
        phone.strapSends(0x00, 29)
        phone.strapSends(0x01, 0x8C, 0x00) // 16-bit 140
        // Of 300, 29 and 140, only 140 may reach the page.
        assertEquals(listOf(bpm(140)), phone.log.filter { it.contains("onNativeHeartRate") })
    }

    @Test
    fun aDropBeforeAndAfterReadingsIsToldApart() {
        phone.strapInRange("C0:FF:EE:00:00:01", "Polar H10")
        phone.launch()
        phone.connectHeartRate()
        // A drop before any reading gives the could-not-connect notice; the drop at the end, after
        // a reading, gives the disconnected one instead.
        phone.strapDrops()
        assertTrue(phone.log.contains(notice("Could not connect. Use a BLE chest strap, or sync from Strava or Garmin.")))

        // Asked again 3 s into a scan, the app scans 8 s from then and connects once.
        phone.page("connectHeartRate")
        phone.passTime(3_000)
        phone.page("connectHeartRate")
        phone.passTime(8_000)
        // The first connect's notice plus exactly one from the two requests; no permission answer
        // is needed, as the permissions were granted at the first connect.
        assertEquals(2, phone.log.count { it == notice("Connecting to Polar H10…") })
        phone.strapConnects()
        phone.strapSends(0x00, 72)
        phone.strapDrops()
        assertEquals(notice("Heart rate sensor disconnected."), phone.log.last())
    }

    @Test
    fun aRefusedPermissionAndNoStrapAreToldToThePage() {
        phone.launch()
        phone.page("connectHeartRate")
        phone.answerPermissions(grant = false)
        assertEquals(notice("Bluetooth permission was denied."), phone.log.last())

        // No strap was put in range, so the scan window ends with nothing found.
        phone.connectHeartRate()
        assertEquals(notice("No heart rate strap found. Turn the sensor on and try again."), phone.log.last())
    }
}

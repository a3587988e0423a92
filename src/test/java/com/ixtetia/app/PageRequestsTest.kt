/*
 * Checks what MainActivity does for requests the page makes through the bridge or the WebView's
 * clients: sign-in links and popups opened outside the app, logout teardown, sharing, file input
 * and downloads. Tests read Phone.started for the intents the app started and Phone.log for the
 * rest, both kept across a test's steps.
 */
package com.ixtetia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageRequestsTest {

    private val phone = Phone()

    @Test
    fun signInOpensOutsideTheAppOrSaysNoAppCan() {
        phone.launch()
        // An empty URL must start nothing.
        phone.page("openOAuth", "")
        assertTrue(phone.started.isEmpty())
        phone.page("openOAuth", "https://auth.example.org/login")
        assertEquals(Intent.ACTION_VIEW, phone.started.single().action)
        assertEquals("https://auth.example.org/login", phone.started.single().dataString)

        // From here, starting an activity that nothing resolves throws, which openOutside catches
        // and turns into a toast.
        shadowOf(phone.app).checkActivities(true)
        phone.page("openOAuth", "https://auth.example.org/login")
        assertEquals("toast: No app can open this link.", phone.log.last())
    }

    @Test
    fun logoutEndsHeartRateAndRecording() {
        val strap = phone.strapInRange("C0:FF:EE:00:00:01", "Polar H10")
        phone.launch()
        phone.page("onUserLoggedIn")
        // Recording and a heart rate connection are both set up so the logout has something to
        // end.
        phone.page("onGpsWatchStart")
        phone.answerPermissions(grant = true)
        phone.connectHeartRate()

        phone.page("onUserLoggedOut")
        // settle logs this stop after onUserLoggedOut calls RecordingKeepAliveService.stop.
        assertEquals("service stopped, wake lock held false", phone.log.last())
        assertTrue(shadowOf(shadowOf(strap).bluetoothGatts.single()).isClosed)
    }

    @Test
    fun shareSendsPlainTextThroughAChooserWithMissingFieldsEmpty() {
        phone.launch()
        phone.page("share", "Morning run", "10 km", "https://example.org/r/1")
        phone.page("share", null, "10 km", null)
        // Each started intent is a chooser; EXTRA_INTENT holds the ACTION_SEND it wraps.
        val (full, partial) = phone.started.map { it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! }
        assertEquals("Share via", phone.started[0].getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(Intent.ACTION_SEND, full.action)
        assertEquals("text/plain", full.type)
        assertEquals("Morning run", full.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("10 km\nhttps://example.org/r/1", full.getStringExtra(Intent.EXTRA_TEXT))
        // The null title arrives as an empty subject, and the null url is dropped with the other
        // empty parts before the newline join, leaving just "10 km".
        assertEquals("", partial.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("10 km", partial.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aPopupOpensItsFirstUrlOutsideTheApp() {
        phone.launch()
        val popup = phone.openPopup("https://maps.example.org/")
        // onCreateWindow hands over a popup with PopupWebViewClient, and its first page start
        // opens the URL outside the app.
        assertTrue(shadowOf(popup).webViewClient is PopupWebViewClient)
        assertEquals("https://maps.example.org/", phone.started.single().dataString)
    }

    @Test
    fun popupClientIgnoresAboutBlankAndRoutesOnlyOnce() {
        val client = PopupWebViewClient(phone.launch())
        // about:blank is skipped; the first real URL is routed and overridden, so the later start
        // of a second URL starts nothing more.
        client.onPageStarted(null, "about:blank", null)
        assertTrue(client.shouldOverrideUrlLoading(WebView(phone.activity), request("https://a.example.org/")))
        client.onPageStarted(null, "https://b.example.org/", null)
        phone.settle()
        assertEquals(listOf("https://a.example.org/"), phone.started.map { it.dataString })
    }

    @Test
    fun fileInputGetsTheChoiceOrNothing() {
        phone.launch()
        phone.tapFileInput()
        assertEquals("Choose a file", phone.started.single().getStringExtra(Intent.EXTRA_TITLE))
        // An OK result with data gives the file input a one-item array; a cancel gives it null.
        phone.answerActivity(Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/7")))
        assertEquals("file input <- [content://media/7]", phone.log.last())
        phone.tapFileInput()
        phone.answerActivity(Activity.RESULT_CANCELED)
        assertEquals("file input <- null", phone.log.last())
    }

    @Test
    fun downloadsGoToTheDownloadManagerWithTheSession() {
        phone.launch()
        CookieManager.getInstance().setCookie("https://example.org/", "session=abc")
        // The cookie set for the site and the user agent Phone passes must both appear as request
        // headers.
        phone.tapDownload("https://example.org/route.gpx", "application/gpx+xml")
        assertTrue(phone.log[0].startsWith("download queued: https://example.org/route.gpx -> "))
        assertTrue(phone.log[0].endsWith("/Download/route.gpx [Pair{Cookie session=abc}, Pair{User-Agent Mozilla/5.0 (Linux; Android 15)}]"))
        assertEquals("toast: Downloading…", phone.log[1])
        // The download manager refuses a blob URL, so the catch shows the failure toast and
        // nothing is queued; the missing fourth log entry confirms it.
        phone.tapDownload("blob:https://example.org/1", "text/plain")
        assertEquals("toast: The download could not be started.", phone.log.last())
        assertNull(phone.log.getOrNull(3))
    }
}

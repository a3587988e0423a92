/*
 * Checks MainActivity's screen wiring on Robolectric: the themes and WebView setup at launch, the
 * inset bars, what a finished load hides, the error view and retry, pull-to-refresh, and two
 * checks on the generated R class and view binding.
 */
package com.ixtetia.app

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.ixtetia.app.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val phone = Phone()

    @Test
    fun launcherStartsTheWebAppBehindTheSplash() {
        val activity = phone.launch()
        val binding = ActivityMainBinding.bind(activity.findViewById(R.id.root))
        assertEquals(R.style.Theme_IxteTia, activity.themeResId)
        assertTrue(phone.web.settings.javaScriptEnabled)
        assertEquals(BuildConfig.WEB_URL, shadowOf(phone.web).lastLoadedUrl)
        assertTrue(shadowOf(phone.web).getJavascriptInterface(MainActivity.BRIDGE_NAME) is WebAppBridge)
        assertEquals(View.VISIBLE, binding.customSplash.visibility)

        // Top 24 and bottom 48 system-bar insets must become the two bars' heights through the
        // listener set in onCreate.
        ViewCompat.dispatchApplyWindowInsets(
            binding.root,
            WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build(),
        )
        assertEquals(24, binding.topInsetBar.layoutParams.height)
        assertEquals(48, binding.bottomInsetBar.layoutParams.height)

        phone.pageLoads()
        assertEquals(View.GONE, binding.customSplash.visibility)
        assertEquals(View.GONE, binding.progressBar.visibility)
    }

    @Test
    fun onlyAMainFrameErrorShowsTheErrorViewAndRetryReloads() {
        val binding = ActivityMainBinding.bind(phone.launch().findViewById(R.id.root))
        // A failed sub-resource must leave the error view hidden.
        phone.loadFails(mainFrame = false)
        assertEquals(View.GONE, binding.errorContainer.visibility)
        // loadFails also calls onPageFinished, so the view staying visible shows that a finished
        // load does not hide it.
        phone.loadFails()
        assertEquals(View.VISIBLE, binding.errorContainer.visibility)

        binding.retryButton.performClick()
        assertEquals(View.GONE, binding.errorContainer.visibility)
        assertEquals(1, shadowOf(phone.web).reloadInvocations)
    }

    @Test
    fun pullToRefreshReloadsAndStopsWhenLoaded() {
        val binding = ActivityMainBinding.bind(phone.launch().findViewById(R.id.root))
        // The single reload comes from the refresh listener, before any load finishes.
        phone.pullToRefresh()
        assertEquals(1, shadowOf(phone.web).reloadInvocations)
        // onPageFinished must clear the refreshing spinner that pullToRefresh turned on.
        phone.pageLoads()
        assertEquals(false, binding.swipeRefresh.isRefreshing)
    }

    @Test
    fun everyEntryOfRResolvesAtItsOwnId() {
        for (type in R::class.java.declaredClasses) for (field in type.fields) {
            // Style fields use '_' where the resource name has '.', so Theme_IxteTia must resolve
            // to style/Theme.IxteTia.
            val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
            assertEquals("com.ixtetia.app:${type.simpleName}/$name", phone.app.resources.getResourceName(field.getInt(null)))
        }
    }

    @Test
    fun bindNamesTheFirstMissingView() {
        val empty = ConstraintLayout(phone.app)
        val error = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(empty) }
        // The expected message names bottomInsetBar as the first view bind reports missing, so it
        // follows the layout's IDs.
        assertEquals("Missing required view with ID: com.ixtetia.app:id/bottomInsetBar", error.message)
    }
}

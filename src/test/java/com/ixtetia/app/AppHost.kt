/*
 * Each run launches MainActivity through Phone and prints a trace for every step: the step itself,
 * each log entry Phone gathered while settling, and a one-line view state from state. Phone's log
 * is cleared after each print, so each block lists only what that step caused. Step names map
 * straight onto Phone's actions, so the app is driven here the same way the tests drive it.
 */
package com.ixtetia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.ixtetia.app.databinding.ActivityMainBinding
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: launches the app on Robolectric, the stand-in for the phone, then plays the
 * steps given in -Dsteps (separated by ';', arguments by '|', null for a missing one) and prints
 * what the app does after each. Not a test: surefire runs it only when -Dtest names it.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun start() {
        val phone = Phone()
        val activity = phone.launch()
        val binding = ActivityMainBinding.bind(activity.findViewById(R.id.root))
        // The manifest's theme for this activity, printed next to themeResId, which after onCreate
        // holds the theme set there.
        val launchTheme = activity.packageManager.getActivityInfo(activity.componentName, 0).theme
        println("started ${activity.componentName.flattenToShortString()} from the launcher entry, launch theme " +
            "${activity.resources.getResourceEntryName(launchTheme)}, then ${activity.resources.getResourceEntryName(activity.themeResId)}")
        println("bound views: " + ActivityMainBinding::class.java.fields.joinToString { it.name })
        println("web view: javascript ${phone.web.settings.javaScriptEnabled}, loaded ${shadowOf(phone.web).lastLoadedUrl}, " +
            "window.${MainActivity.BRIDGE_NAME} = ${shadowOf(phone.web).getJavascriptInterface(MainActivity.BRIDGE_NAME)}")
        println(state(binding, phone))
        // An empty or missing property gives no steps, so only the launch state prints; blank
        // entries left by a stray ';' are dropped.
        val steps = System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            println("> $step")
            val name = step.substringBefore(':')
            // A step with no ':' still yields one empty argument: "ok" gives args [""], which the
            // ok branch turns into no data Intent, while "page:share|Run|null" calls share with
            // "Run" and a null.
            val args = step.substringAfter(':', "").split('|')
            // Unknown names only print a notice and the run goes on; strap-sends reads its bytes
            // as space-separated hex, so "strap-sends:00 48" sends 0x00 and 72.
            when (name) {
                "page" -> phone.page(args[0], *args.drop(1).map { it.takeUnless { arg -> arg == "null" } }.toTypedArray())
                "loaded" -> phone.pageLoads()
                "load-error" -> phone.loadFails()
                "retry" -> binding.retryButton.performClick()
                "refresh" -> phone.pullToRefresh()
                "allow", "deny" -> phone.answerPermissions(name == "allow")
                "ok" -> phone.answerActivity(Activity.RESULT_OK, args[0].ifEmpty { null }?.let { Intent().setData(Uri.parse(it)) })
                "cancel" -> phone.answerActivity(Activity.RESULT_CANCELED)
                "wait" -> phone.passTime(args[0].toLong())
                "strap" -> phone.strapInRange(args[0], args.getOrNull(1))
                "strap-connects" -> phone.strapConnects()
                "strap-sends" -> phone.strapSends(*args[0].split(' ').map { it.toInt(16) }.toIntArray())
                "strap-drops" -> phone.strapDrops()
                "pick" -> phone.pick(args[0])
                "gps" -> phone.gpsFix(args[0].toDouble(), args[1].toDouble(), args[2].toFloat())
                "no-apps" -> shadowOf(phone.app).checkActivities(true)
                "popup" -> phone.openPopup(args[0])
                "file-input" -> phone.tapFileInput()
                "download" -> phone.tapDownload(args[0], args[1])
                else -> println("  unknown step")
            }
            // Runs pending main-thread work and moves the app's output into the log before it is
            // printed.
            phone.settle()
            phone.log.forEach { println("  $it") }
            phone.log.clear()
            println("  " + state(binding, phone))
        }
    }

    private fun state(binding: ActivityMainBinding, phone: Phone): String {
        fun shown(view: View) = if (view.visibility == View.VISIBLE) "shown" else "hidden"
        return "[splash ${shown(binding.customSplash)}, error ${shown(binding.errorContainer)}, " +
            "progress ${shown(binding.progressBar)}, refreshing ${binding.swipeRefresh.isRefreshing}, " +
            "reloads ${shadowOf(phone.web).reloadInvocations}, recording ${phone.service != null}]"
    }
}

package com.ixtetia.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps location fixes coming while the screen is off
 * or the app is in the background.
 *
 * It holds a PARTIAL_WAKE_LOCK so the CPU keeps running, and starts in the
 * foreground with the location service type. Each accepted fix is handed to
 * [onFix].
 */
class RecordingKeepAliveService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null

    private var lastSent: Location? = null

    private var listening = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Raise the foreground notification first; everything below can fail
        // on a permission check. From Android 14 the location type itself needs
        // the permission, and the refusal ends the service as the check does.
        try {
            startAsForeground()
        } catch (e: SecurityException) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (!hasLocationPermission()) {
            // START_NOT_STICKY: without permission the service ends and is not restarted by the
            // system.
            stopSelf()
            return START_NOT_STICKY
        }
        // Dedup baseline starts fresh on every start.
        lastSent = null
        acquireWakeLock()
        requestUpdates()
        // Hand over what the device already knows while the first live fix
        // is still pending.
        seedLastKnown()
        // If the system kills the service it is not recreated. Recording resumes only through
        // start.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Updates are removed before the wake lock is released.
        removeUpdates()
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        super.onDestroy()
    }

    private fun startAsForeground() {
        val notification = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.recording_channel), NotificationManager.IMPORTANCE_LOW).apply {
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.recording_title))
            .setContentText(getString(R.string.recording_text))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(open)
            .build()
    }

    private fun acquireWakeLock() {
        val existing = wakeLock
        // A second start reuses the lock already held.
        if (existing != null && existing.isHeld) return
        val pm = getSystemService(PowerManager::class.java)
        val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ixtetia:recording")
        // Not reference-counted, so the single release in onDestroy frees it however often it was
        // acquired.
        lock.setReferenceCounted(false)
        // 4h is a ceiling so a missed release can never keep the device awake
        // indefinitely.
        lock.acquire(4 * 60 * 60 * 1000L)
        wakeLock = lock
    }

    @Suppress("MissingPermission")
    private fun requestUpdates() {
        // Repeated starts never register the listener twice. The flag is set if at least one
        // provider registers.
        if (listening) return
        val manager = getSystemService(LocationManager::class.java) ?: return
        // Fused first where available, then GPS and network.
        val providers = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            providers.add(LocationManager.FUSED_PROVIDER)
        }
        providers.add(LocationManager.GPS_PROVIDER)
        providers.add(LocationManager.NETWORK_PROVIDER)
        for (p in providers) {
            // A provider whose check throws counts as disabled. Disabled providers are not added
            // later, since onProviderEnabled does nothing.
            if (!runCatching { manager.isProviderEnabled(p) }.getOrDefault(false)) continue
            try {
                // Fixes are filtered in the listener.
                manager.requestLocationUpdates(p, MIN_TIME_MS, 0f, listener, Looper.getMainLooper())
                listening = true
            } catch (e: Exception) {
                // Skip the provider rather than fail the whole start
                continue
            }
        }
    }

    private fun removeUpdates() {
        if (!listening) return
        try {
            getSystemService(LocationManager::class.java)?.removeUpdates(listener)
        } catch (e: Exception) {}
        listening = false
    }

    /**
     * Passes the most accurate recent cached fix to the listener, the same
     * path a live update takes.
     */
    @Suppress("MissingPermission")
    private fun seedLastKnown() {
        val manager = getSystemService(LocationManager::class.java) ?: return
        // Mirrors the order in requestUpdates.
        val providers = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            providers.add(LocationManager.FUSED_PROVIDER)
        }
        providers.add(LocationManager.GPS_PROVIDER)
        providers.add(LocationManager.NETWORK_PROVIDER)
        var best: Location? = null
        // Location.time is wall-clock UTC, so it is compared with currentTimeMillis, not
        // elapsedRealtime.
        val now = System.currentTimeMillis()
        for (p in providers) {
            val loc = try { manager.getLastKnownLocation(p) } catch (e: Exception) { null } ?: continue
            // Skip cached fixes older than two minutes.
            if (now - loc.time > 2 * 60 * 1000L) continue
            // The first fresh fix is taken, then replaced only by one that reports a smaller
            // accuracy radius.
            if (best == null || (loc.hasAccuracy() && loc.accuracy < best.accuracy)) {
                best = loc
            }
        }
        // Seeding goes through the listener so the cached fix becomes lastSent, and live fixes are
        // filtered against it.
        best?.let { listener.onLocationChanged(it) }
    }

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val prev = lastSent
            if (prev != null) {
                // Out-of-order fix (network + gps feeding in together),
                // with a 1s tolerance.
                if (location.time + 1000 < prev.time) return
                // A fix 40m worse than a fix we already have, less than 5s
                // later, is dropped.
                if (location.hasAccuracy() && prev.hasAccuracy() &&
                    location.accuracy > prev.accuracy + 40f &&
                    location.time - prev.time < 5000) return
            }
            lastSent = location
            // This always runs on the main thread. Live updates use the main looper, and seeding
            // runs from onStartCommand.
            onFix?.invoke(location)
        }

        // Deprecated API the OS still calls on older versions.
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderDisabled(provider: String) {}
        override fun onProviderEnabled(provider: String) {}
    }

    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either fine or coarse permission is enough to request updates.
        return fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        private const val CHANNEL_ID = "recording"
        private const val NOTIFICATION_ID = 41
        // Minimum interval between provider updates.
        private const val MIN_TIME_MS = 1000L

        /** Receives every fix the listener accepts. */
        var onFix: ((Location) -> Unit)? = null

        /**
         * startForegroundService requires startForeground to be called promptly, which is why
         * onStartCommand raises the notification before anything else.
         */
        fun start(context: Context) {
            val intent = Intent(context, RecordingKeepAliveService::class.java)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RecordingKeepAliveService::class.java))
        }

    }
}

package com.ixtetia.app

import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.time.Duration
import java.util.UUID

/**
 * Stand-in for the phone around the app, used by the README's start (AppHost) and by the tests.
 * It launches the manifest's launcher activity, calls the bridge as the page would, and plays the
 * user, the system, a GPS and a BLE heart rate strap. What the app hands back (page scripts,
 * activities, toasts, dialogs, the service) is written to [log].
 */
class Phone {
    val app = RuntimeEnvironment.getApplication()!!
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    val web: WebView get() = activity.findViewById(R.id.webView)
    val log = mutableListOf<String>()
    val started = mutableListOf<Intent>()
    var service: ServiceController<RecordingKeepAliveService>? = null
    private var scriptsSeen = ShadowPageWebView.scripts.size
    private var toastsSeen = 0
    private var dialogsSeen = 0
    private val straps = mutableListOf<BluetoothDevice>()

    fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        settle()
        return activity
    }

    /** Calls the bridge object that the WebView holds, as the page's JavaScript would. */
    fun page(method: String, vararg args: String?) {
        val bridge = shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE_NAME)
        bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args)
        settle()
    }

    /** The page finishes loading. */
    fun pageLoads() {
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        shadowOf(web).webViewClient.onPageFinished(web, BuildConfig.WEB_URL)
        settle()
    }

    /** The page itself (or, with [mainFrame] false, only one of its parts) fails to load. */
    fun loadFails(mainFrame: Boolean = true) {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(web).webViewClient.onReceivedError(web, request(BuildConfig.WEB_URL, mainFrame), error)
        // A real WebView then finishes loading its own error page.
        shadowOf(web).webViewClient.onPageFinished(web, BuildConfig.WEB_URL)
        settle()
    }

    /** The user pulls the page down: the spinner shows and the layout calls its listener. */
    fun pullToRefresh() {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipe.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
    }

    /** The page calls window.open(url): the app hands over a popup WebView, which starts to load url. */
    fun openPopup(url: String): WebView {
        val transport = web.WebViewTransport()
        shadowOf(web).webChromeClient.onCreateWindow(web, false, true, Handler(Looper.getMainLooper()).obtainMessage(0, transport))
        val popup = transport.webView
        shadowOf(popup).webViewClient.onPageStarted(popup, url, null)
        settle()
        return popup
    }

    /** The user taps the page's file input; what the app answers is logged. */
    fun tapFileInput() {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        shadowOf(web).webChromeClient.onShowFileChooser(web, { log += "file input <- ${it?.toList()}" }, params)
        settle()
    }

    /** The user taps a download link on the page. */
    fun tapDownload(url: String, mimeType: String) {
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val queued = downloads.requestCount
        shadowOf(web).downloadListener.onDownloadStart(url, "Mozilla/5.0 (Linux; Android 15)", "", mimeType, 1024)
        if (downloads.requestCount > queued) {
            val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
            log += "download queued: ${request.uri} -> ${request.destination} ${request.requestHeaders}"
        }
        settle()
    }

    /** The user answers the permission dialog that the app opened last. */
    fun answerPermissions(grant: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (grant) shadowOf(app).grantPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
        settle()
    }

    /** The activity that the app started for a result answers. */
    fun answerActivity(resultCode: Int, data: Intent? = null) {
        val request = shadowOf(activity).nextStartedActivityForResult
        // Saying yes to the Bluetooth prompt turns Bluetooth on.
        if (request.intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE && resultCode == Activity.RESULT_OK) {
            shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        }
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        settle()
    }

    fun passTime(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        settle()
    }

    /** The page asks for heart rate; the user allows Bluetooth and turns it on; the scan window ends. */
    fun connectHeartRate() {
        page("connectHeartRate")
        answerPermissions(grant = true)
        answerActivity(Activity.RESULT_OK)
        passTime(8_000)
    }

    /** A strap advertising the heart rate service comes into range; the next scan finds it. */
    fun strapInRange(address: String, name: String?): BluetoothDevice {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        // An advertisement whose only field lists the 16-bit service UUID 0x180D.
        val record = ScanRecord.parseFromBytes(byteArrayOf(3, 0x03, 0x0D, 0x18))
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -50, 0L))
        straps += device
        return device
    }

    /** The strap that the app connected to accepts: GATT connects and offers the HR service. */
    fun strapConnects() {
        val gatt = gatt()
        val service = BluetoothGattService(HR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val measurement = BluetoothGattCharacteristic(HR_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        measurement.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(measurement)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        settle()
    }

    fun strapDrops() {
        shadowOf(gatt().device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        settle()
    }

    /** The strap notifies a Heart Rate Measurement (0x2A37) payload. */
    fun strapSends(vararg bytes: Int) {
        val gatt = gatt()
        val characteristic = gatt.getService(HR_SERVICE).getCharacteristic(HR_MEASUREMENT)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, ByteArray(bytes.size) { bytes[it].toByte() })
        settle()
    }

    /** The connection that the app opened to one of the straps. */
    private fun gatt(): BluetoothGatt = straps.flatMap { shadowOf(it).bluetoothGatts }.last()

    /** The user taps the item labelled [label] in the dialog on screen. */
    fun pick(label: String) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(null, index, index.toLong())
        settle()
    }

    /** A second later, the GPS reports a fix, [secondsAgo] old. */
    fun gpsFix(latitude: Double, longitude: Double, accuracy: Float, secondsAgo: Long = 0) {
        passTime(1_000)
        val fix = Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.accuracy = accuracy
            it.time = System.currentTimeMillis() - secondsAgo * 1000
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        settle()
    }

    /**
     * Plays the system after each step: runs what is due on the main thread, starts and stops the
     * service as asked, and logs what the app has shown or sent since the last step.
     */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).nextStartedService?.let {
            service = Robolectric.buildService(RecordingKeepAliveService::class.java, it).create().startCommand(0, 1)
            val notification = shadowOf(service!!.get()).lastForegroundNotification?.extras
            log += "service started: ${it.component?.shortClassName}, foreground notification " +
                "${notification?.getString(Notification.EXTRA_TITLE)}, wake lock held ${ShadowPowerManager.getLatestWakeLock()?.isHeld}"
        }
        val running = service?.get()
        if (shadowOf(app).nextStoppedService != null || (running != null && shadowOf(running).isStoppedBySelf)) {
            service?.destroy()
            service = null
            log += "service stopped, wake lock held ${ShadowPowerManager.getLatestWakeLock()?.isHeld}"
        }
        val scripts = ShadowPageWebView.scripts
        while (scriptsSeen < scripts.size) log += "page <- ${scripts[scriptsSeen++]}"
        generateSequence { shadowOf(app).nextStartedActivity }.forEach {
            started += it
            log += "activity: ${describe(it)}"
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount()
            log += "toast: ${ShadowToast.getTextOfLatestToast()}"
        }
        val dialogs = ShadowDialog.getShownDialogs()
        while (dialogsSeen < dialogs.size) log += describe(dialogs[dialogsSeen++])
    }

    private fun describe(intent: Intent): String {
        val extras = intent.extras ?: return "$intent"
        return "$intent " + extras.keySet().associateWith {
            when (val value = extras.get(it)) {
                is Intent -> describe(value)
                is Array<*> -> value.toList()
                else -> value
            }
        }
    }

    private fun describe(dialog: Dialog): String {
        val list = (dialog as? AlertDialog)?.listView
        val items = (0 until (list?.adapter?.count ?: 0)).map { list!!.adapter.getItem(it) }
        return "dialog: ${dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text} $items"
    }

    companion object {
        val HR_SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val HR_MEASUREMENT: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}

/** A GET request for [url], as the WebView describes it to its clients. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Keeps every script that the app runs in the page; Robolectric's own WebView keeps only the last. */
@Implements(WebView::class)
class ShadowPageWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = mutableListOf<String>()
    }
}

package com.ixtetia.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.ixtetia.app.databinding.ActivityMainBinding
import org.json.JSONObject

/**
 * The app's one screen: a WebView that loads [BuildConfig.WEB_URL] and does the page's native
 * work, asked for through [WebAppBridge] (exposed to JavaScript as [BRIDGE_NAME]). Answers go back
 * to the page through [callPage].
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var heartRate: HeartRateConnector

    // Set by requestEnableBluetooth, run only when the user turns Bluetooth on.
    private var onBluetoothEnabled: (() -> Unit)? = null
    // The page's file input waiting for the chooser's answer.
    private var pendingUpload: ValueCallback<Array<Uri>>? = null

    private val bluetoothPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted.values.all { it }) heartRate.connect()
            else notifyPage("Heart rate", getString(R.string.permission_denied))
        }

    private val locationPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            // Either location permission is enough, as for the service itself.
            if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            ) {
                RecordingKeepAliveService.start(this)
            } else {
                toast(R.string.location_permission_denied)
            }
        }

    private val enableBluetooth =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) onBluetoothEnabled?.invoke()
            onBluetoothEnabled = null
        }

    private val fileChooser =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // The picked file, or null when the chooser was cancelled.
            val picked = result.data?.data?.takeIf { result.resultCode == RESULT_OK }
            pendingUpload?.onReceiveValue(picked?.let { arrayOf(it) })
            pendingUpload = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest launches on Theme.IxteTia.Splash; the real theme takes over before any view.
        setTheme(R.style.Theme_IxteTia)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        heartRate = HeartRateConnector(this)

        // The content is drawn behind the system bars; the two inset bars take their heights.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.topInsetBar.layoutParams = binding.topInsetBar.layoutParams.apply { height = bars.top }
            binding.bottomInsetBar.layoutParams = binding.bottomInsetBar.layoutParams.apply { height = bars.bottom }
            insets
        }

        binding.swipeRefresh.setOnRefreshListener { binding.webView.reload() }
        binding.retryButton.setOnClickListener {
            binding.errorContainer.visibility = View.GONE
            binding.webView.reload()
        }
        RecordingKeepAliveService.onFix = { fix ->
            val json = JSONObject()
                .put("latitude", fix.latitude)
                .put("longitude", fix.longitude)
                .put("accuracy", fix.accuracy.toDouble())
                .put("time", fix.time)
            callPage("onNativeGpsFix", json.toString())
        }
        setUpWebView(binding.webView)
    }

    override fun onDestroy() {
        heartRate.close()
        RecordingKeepAliveService.onFix = null
        super.onDestroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView(web: WebView) {
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // window.open and target=_blank reach onCreateWindow.
        web.settings.setSupportMultipleWindows(true)
        web.settings.javaScriptCanOpenWindowsAutomatically = true
        web.addJavascriptInterface(WebAppBridge(this), BRIDGE_NAME)
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                binding.customSplash.visibility = View.GONE
                binding.swipeRefresh.isRefreshing = false
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // A failed image or script leaves the page usable; only the page itself shows the error view.
                if (request.isForMainFrame) binding.errorContainer.visibility = View.VISIBLE
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.progressBar.progress = newProgress
                binding.progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }

            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                val popup = WebView(this@MainActivity)
                popup.webViewClient = PopupWebViewClient(this@MainActivity)
                (resultMsg.obj as WebView.WebViewTransport).webView = popup
                resultMsg.sendToTarget()
                return true
            }

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                pendingUpload = callback
                fileChooser.launch(Intent.createChooser(params.createIntent(), getString(R.string.choose_file)))
                return true
            }
        }
        web.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            download(url, userAgent, contentDisposition, mimeType)
        }
        web.loadUrl(BuildConfig.WEB_URL)
    }

    private fun download(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        try {
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                // The page's session goes with the request, so signed-in downloads work.
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .addRequestHeader("User-Agent", userAgent)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            getSystemService(DownloadManager::class.java).enqueue(request)
            toast(R.string.download_started)
        } catch (e: Exception) {
            // The manager takes only http and https URLs, and needs shared storage.
            toast(R.string.download_failed)
        }
    }

    fun openOAuth(url: String) = openOutside(Uri.parse(url))

    fun routePopupUrl(uri: Uri) = openOutside(uri)

    private fun openOutside(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            toast(R.string.link_open_failed)
        }
    }

    /** Writes the session cookie to disk, so the sign-in outlives the process. */
    fun onUserLoggedIn() {
        CookieManager.getInstance().flush()
    }

    /** Also ends the signed-out user's live work: heart rate and recording. */
    fun onUserLoggedOut() {
        CookieManager.getInstance().flush()
        heartRate.close()
        RecordingKeepAliveService.stop(this)
    }

    fun shareFromPage(title: String, text: String, url: String) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, listOf(text, url).filter { it.isNotEmpty() }.joinToString("\n"))
        startActivity(Intent.createChooser(send, getString(R.string.share_title)))
    }

    fun connectHeartRate() {
        // Android 12 split scanning and connecting out of the location permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bluetoothPermissions.launch(
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            )
        } else {
            heartRate.connect()
        }
    }

    fun requestEnableBluetooth(onEnabled: () -> Unit) {
        onBluetoothEnabled = onEnabled
        enableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }

    fun pickHeartRateDevice(devices: List<BluetoothDevice>, onPicked: (BluetoothDevice) -> Unit) {
        val labels = devices.map { device ->
            // Reading the name can be refused; a strap with no name is listed by its address.
            val name = try { device.name } catch (e: SecurityException) { null }
            if (name.isNullOrBlank()) device.address else name
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.hr_pick_title)
            .setItems(labels.toTypedArray()) { _, which -> onPicked(devices[which]) }
            .show()
    }

    fun notifyPage(title: String, message: String) =
        callPage("onNativeNotice", JSONObject.quote(title), JSONObject.quote(message))

    fun pushHeartRate(bpm: Int) = callPage("onNativeHeartRate", bpm.toString())

    fun onGpsWatchStart() {
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // The recording notification needs this from Android 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        locationPermissions.launch(permissions.toTypedArray())
    }

    fun onGpsWatchStop() = RecordingKeepAliveService.stop(this)

    /** Calls window.[function] with [args], each already a JavaScript literal, when the page has it. */
    private fun callPage(function: String, vararg args: String) {
        binding.webView.evaluateJavascript("window.$function && window.$function(${args.joinToString(", ")})", null)
    }

    private fun toast(message: Int) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    companion object {
        /** The name the page calls the bridge by: window.IxteTiaApp. */
        const val BRIDGE_NAME = "IxteTiaApp"
    }
}

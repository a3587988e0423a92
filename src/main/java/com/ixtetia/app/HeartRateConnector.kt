package com.ixtetia.app

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import java.util.UUID

/**
 * Streams heart rate from a sensor exposing the standard BLE **Heart Rate**
 * service (0x180D) and pushes each reading to the page.
 *
 * Scanning is filtered to the HR service UUID, so only heart-rate sensors are
 * collected. A single sensor in range is connected directly; several go
 * through `pickHeartRateDevice`. Every reply to the page hops to the main
 * thread.
 */
class HeartRateConnector(private val activity: MainActivity) {

    companion object {
        private val HR_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        private val HR_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val SCAN_WINDOW_MS = 8_000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private val found = LinkedHashMap<String, BluetoothDevice>()
    private var scannerRunning = false
    private var lastDeliveredAt = 0L
    private var expectDisconnect = false
    private var pendingName = "heart rate sensor"
    private var sawMeasurement = false

    /** Start (or restart) a scan for heart rate sensors and stream the chosen one. */
    fun connect() {
        if (activity.isFinishing) return
        expectDisconnect = false
        val adapter = adapter() ?: run {
            activity.notifyPage("Heart rate", "This phone has no Bluetooth.")
            return
        }
        if (!adapter.isEnabled) {
            // connect re-runs after the user turns Bluetooth on.
            activity.requestEnableBluetooth { connect() }
            return
        }
        startScan(adapter)
    }

    /** Stop scanning and drop any live HR connection. */
    fun close() {
        // Set before closeGatt so the disconnect caused by our own close is not reported as a
        // failure. connect and connectGatt clear it again.
        expectDisconnect = true
        handler.removeCallbacks(scanTimeout)
        stopScan()
        closeGatt()
    }

    private fun startScan(adapter: BluetoothAdapter) {
        // Restarting first tears down any previous scan and connection, so two never run at once.
        handler.removeCallbacks(scanTimeout)
        stopScan()
        closeGatt()
        found.clear()
        sawMeasurement = false
        val scanner = adapter.bluetoothLeScanner ?: run {
            activity.notifyPage("Heart rate", "Bluetooth scanning is unavailable.")
            return
        }
        // Filtering by the HR service is the whole point: see the class note.
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(HR_SERVICE))
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        try {
            scanner.startScan(listOf(filter), settings, scanCallback)
            // Set only once startScan has returned without throwing, because stopScan skips the
            // stop call when this is false.
            scannerRunning = true
            handler.postDelayed(scanTimeout, SCAN_WINDOW_MS)
        } catch (e: Exception) {
            scannerRunning = false
            activity.notifyPage("Heart rate", "Could not start a Bluetooth scan.")
        }
    }

    /**
     * The scan runs for SCAN_WINDOW_MS (8 s), then finishScan decides. startScan, close and
     * onScanFailed remove this callback so a stale timeout cannot start a connection.
     */
    private val scanTimeout = Runnable { finishScan() }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            val address = device.address ?: return
            // putIfAbsent keeps the first device seen per address. Repeated advertisements don't
            // reorder the LinkedHashMap, so the picker lists sensors in discovery order.
            found.putIfAbsent(address, device)
        }

        override fun onScanFailed(errorCode: Int) {
            stopScan()
            handler.removeCallbacks(scanTimeout)
            if (!activity.isFinishing) {
                activity.notifyPage("Heart rate", "Bluetooth scan failed. Try again.")
            }
        }
    }

    private fun finishScan() {
        stopScan()
        if (activity.isFinishing) return
        val devices = found.values.toList()
        when {
            devices.isEmpty() -> activity.notifyPage(
                "Heart rate",
                "No heart rate strap found. Turn the sensor on and try again."
            )
            devices.size == 1 -> connectGatt(devices[0])
            else -> activity.pickHeartRateDevice(devices) { picked -> connectGatt(picked) }
        }
    }

    private fun connectGatt(device: BluetoothDevice) {
        closeGatt()
        expectDisconnect = false
        sawMeasurement = false
        // Reading the name can throw SecurityException without the Bluetooth connect permission,
        // so a generic label is used instead.
        pendingName = try {
            device.name?.takeIf { it.isNotBlank() } ?: "heart rate sensor"
        } catch (e: SecurityException) {
            "heart rate sensor"
        }
        activity.notifyPage("Heart rate", "Connecting to $pendingName…")
        try {
            // autoConnect false makes a direct attempt. TRANSPORT_LE keeps dual-mode devices on
            // LE.
            gatt = device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            activity.notifyPage("Heart rate", "Could not connect to $pendingName.")
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // GATT callbacks arrive off the main thread. Hopping to the UI thread orders them with
            // connect and close, which touch the same fields.
            activity.runOnUiThread {
                when {
                    // A connected state with a non-success status matches no branch and does
                    // nothing.
                    newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS -> {
                        g.discoverServices()
                    }
                    newState == BluetoothProfile.STATE_DISCONNECTED && !expectDisconnect -> {
                        // A drop after readings arrived is reported differently
                        // from a connection that never delivered anything.
                        val message = if (sawMeasurement)
                            "Heart rate sensor disconnected."
                        else
                            "Could not connect. Use a BLE chest strap, or sync from Strava or Garmin."
                        activity.notifyPage("Heart rate", message)
                        closeGatt()
                    }
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            activity.runOnUiThread {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    activity.notifyPage("Heart rate", "That sensor has no heart-rate service.")
                    closeGatt()
                    return@runOnUiThread
                }
                val service = g.getService(HR_SERVICE)
                val measurement = service?.getCharacteristic(HR_MEASUREMENT)
                if (measurement == null) {
                    activity.notifyPage("Heart rate", "That sensor has no heart-rate service.")
                    closeGatt()
                    return@runOnUiThread
                }
                // This only enables local delivery. The sensor starts sending after the CCCD write
                // below.
                g.setCharacteristicNotification(measurement, true)
                val cccd = measurement.getDescriptor(CCCD)
                if (cccd == null) {
                    activity.notifyPage("Heart rate", "Could not subscribe to heart rate.")
                    closeGatt()
                    return@runOnUiThread
                }
                // From API 33 writeDescriptor takes the value and returns a status code. Older
                // versions take the value from the descriptor and return a Boolean.
                val wrote = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                        BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        g.writeDescriptor(cccd)
                    }
                }
                if (!wrote) {
                    activity.notifyPage("Heart rate", "Could not subscribe to heart rate.")
                    closeGatt()
                }
            }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) = deliver(value)

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) {
            // Older platforms call this overload. A null payload is ignored.
            deliver(characteristic.value ?: return)
        }
    }

    private fun deliver(value: ByteArray) {
        val bpm = parseHeartRate(value) ?: return
        val now = SystemClock.elapsedRealtime()
        // Readings less than 400 ms after the last delivered one are dropped, so the page gets at
        // most about 2.5 updates a second. lastDeliveredAt is never reset, so the limit carries
        // across reconnects.
        if (now - lastDeliveredAt < 400L) return
        lastDeliveredAt = now
        // first is read before sawMeasurement flips, so "Connected to" is sent once per
        // connection, on the first accepted reading rather than when GATT connects.
        val first = !sawMeasurement
        sawMeasurement = true
        activity.runOnUiThread {
            if (first) activity.notifyPage(
                "Heart rate",
                "Connected to $pendingName."
            )
            activity.pushHeartRate(bpm)
        }
    }

    /**
     * Parses the 0x2A37 Heart Rate Measurement payload into BPM.
     *
     * Byte 0 is a flags byte whose bit 0 picks the width of the value that
     * follows: clear means a uint8 sits at byte 1, set means a little-endian
     * uint16 occupies bytes 1-2. Anything else in the payload (contact,
     * expended energy, RR intervals) is ignored — only BPM is needed.
     */
    private fun parseHeartRate(value: ByteArray): Int? {
        if (value.isEmpty()) return null
        val flags = value[0].toInt() and 0xFF
        // Example: [0x00, 0x48] gives 72. [0x01, 0x2C, 0x01] gives 0x012C = 300, which the range
        // check below then rejects.
        val bpm = if ((flags and 0x01) != 0) {
            if (value.size < 3) return null
            (value[1].toInt() and 0xFF) or ((value[2].toInt() and 0xFF) shl 8)
        } else {
            if (value.size < 2) return null
            value[1].toInt() and 0xFF
        }
        // Reject readings outside a plausible heart-rate range.
        if (bpm !in 30..240) return null
        return bpm
    }

    private fun stopScan() {
        if (!scannerRunning) return
        scannerRunning = false
        try {
            adapter()?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: Exception) {
            // The Bluetooth stack going away mid-scan leaves nothing to stop.
        }
    }

    private fun closeGatt() {
        // gatt is cleared first so a re-entrant call is a no-op. Each step has its own try so
        // close still runs if disconnect throws.
        val g = gatt ?: return
        gatt = null
        try { g.disconnect() } catch (e: Exception) {}
        try { g.close() } catch (e: Exception) {}
    }

    private fun adapter(): BluetoothAdapter? =
        activity.getSystemService(BluetoothManager::class.java)?.adapter
}

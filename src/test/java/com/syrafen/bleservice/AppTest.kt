package com.syrafen.bleservice

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ExecutorService

/** Records each printer connection, so a test reads what the printer at that MAC got. */
@Implements(BluetoothDevice::class)
class ShadowPrinter : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        reflector(DeviceReflector::class.java, device).createInsecureRfcommSocketToServiceRecord(uuid)
            .also { sockets.add(device.address to it); threads.add(Thread.currentThread()) }

    @ForType(BluetoothDevice::class)
    interface DeviceReflector {
        @Direct
        fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket
    }

    companion object {
        val sockets = mutableListOf<Pair<String, BluetoothSocket>>()
        val threads = mutableListOf<Thread>()
    }
}

/** Drives the app as a user does: the main screen's views, the service, the print broadcast. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPrinter::class])
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun clearPrinters() {
        ShadowPrinter.sockets.clear()
        ShadowPrinter.threads.clear()
    }

    private var service: M1Service? = null

    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Opens the main screen with these permissions granted; the controller lets a test close it. */
    fun open(vararg granted: String = ALL): ActivityController<MainActivity> {
        shadowOf(app).grantPermissions(*granted)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun launch(vararg granted: String = ALL): MainActivity = open(*granted).get()

    fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }

    fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The list of the list dialog now showing. */
    fun shownList(): ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView

    /** Taps the row of the list dialog now showing. */
    fun tapRow(row: Int) {
        shownList().performItemClick(null, row, 0)
        idle()
    }

    fun found(mac: String, name: String): BluetoothDevice =
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).also {
            shadowOf(it).setName(name)
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, it))
            idle()
        }

    /** Scans, finds one printer and taps it in the list. */
    fun MainActivity.bind(mac: String) {
        tap(R.id.scan)
        found(mac, "TSC")
        idle(8)
        tapRow(0)
    }

    /** Taps `tv` and starts the service from the intent it sent. */
    fun MainActivity.startService(): ServiceController<M1Service> {
        tap(R.id.tv)
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(M1Service::class.java, intent).create().startCommand(0, 1)
            .also { service = it.get() }
    }

    /** Waits until the service's print thread has done what it was handed. */
    private fun printerDone() = service?.let {
        val pool = M1Service::class.java.getDeclaredField("threadpool").apply { isAccessible = true }
        (pool.get(it) as ExecutorService).submit {}.get()
    }

    fun print(imei: String) {
        app.sendBroadcast(Intent(ACTION).putExtra("imei", imei))
        idle()
        printerDone()
    }

    /** What each printer got, one entry a connection: its MAC and the commands. */
    fun printed(): List<Pair<String, String>> {
        printerDone()
        return ShadowPrinter.sockets.map { (mac, socket) ->
            val sink = shadowOf(socket).outputStreamSink
            mac to String(sink.readNBytes(sink.available()))
        }
    }

    companion object {
        val ALL = arrayOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        const val PRINTER = "00:11:22:33:44:55"
        const val ACTION = "com.syrafen.coldchain.selfdevelopedtc.print"
    }
}

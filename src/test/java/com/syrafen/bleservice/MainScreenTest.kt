/*
 * These tests drive the main screen the way a user would, through the AppTest helpers. Each action
 * is followed by idling the main looper, and list dialogs are read back from the latest dialog
 * shown. They cover the defaults on first launch, the permission result, the density list, the
 * timed scan with its wait dialog, and the label-type and offset controls. Stored settings are
 * checked by launching a second activity, or by rerunning the Application's onCreate, and reading
 * the restored views.
 */
package com.syrafen.bleservice

import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.widget.RadioButton
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainScreenTest : AppTest() {
    /**
     * This is a getter, so each assertion asks BluetoothAdapter for the default adapter again at
     * the moment it runs.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    @Test
    fun `opening the app shows the defaults and turns Bluetooth on once all permissions are granted`() {
        // launch() with no arguments grants all three permissions in ALL before the activity is
        // set up.
        val screen = launch()
        assertTrue(adapter.isEnabled)
        assertEquals("当前未绑定打印机，请先扫描绑定", screen.text(R.id.tv_mac))
        assertEquals("浓度设定", screen.text(R.id.density))
        assertTrue(screen.findViewById<RadioButton>(R.id.rb_origin).isChecked)
        // The offset label shows progress less 20, so the starting progress of 20 reads as offset
        // 0.
        assertEquals(20, screen.findViewById<SeekBar>(R.id.seekBarOffset).progress)
        assertEquals("标签二维码或条形码横向偏移:0", screen.text(R.id.tvOffsetValue))
    }

    @Test
    fun `one denied permission leaves Bluetooth off`() {
        // Only the first two permissions are granted, so the test feeds the recorded request back
        // in with the third result set to denied.
        val screen = launch(ALL[0], ALL[1])
        val request = shadowOf(screen).lastRequestedPermission
        screen.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED)
        )
        // Idling runs any main-looper work posted by the result handler before the adapter state
        // is checked.
        idle()
        assertFalse(adapter.isEnabled)
    }

    @Test
    fun `the density list shows 1 to 15 and the tapped value on the button`() {
        val screen = launch()
        screen.tap(R.id.density)
        assertEquals(15, shownList().adapter.count)
        // Row 4 is the fifth entry, and the button shows 5, so a row maps to its index plus one.
        tapRow(4)
        assertEquals("浓度设定  当前浓度：5", screen.text(R.id.density))
    }

    @Test
    fun `scan waits 8 s behind the wait dialog, then lists each device once and binds the tapped one`() {
        val screen = launch()
        screen.tap(R.id.scan)
        val wait = ShadowDialog.getLatestDialog()
        assertTrue(wait is PbDialog && wait.isShowing)
        // PRINTER is reported twice, and the list below is expected to hold it only once, in
        // first-found order.
        found(PRINTER, "TSC A")
        found("66:77:88:99:AA:BB", "TSC B")
        found(PRINTER, "TSC A")
        // At 7 s the wait dialog is still up, and one more second closes it. This pins the delay
        // at exactly 8 s.
        idle(7)
        assertTrue(wait.isShowing)
        idle(1)
        assertFalse(wait.isShowing)
        val list = shownList().adapter
        assertEquals(listOf("TSC A $PRINTER", "TSC B 66:77:88:99:AA:BB"), (0 until list.count).map { list.getItem(it) })
        tapRow(1)
        assertEquals("当前打印机为:TSC B MAC:66:77:88:99:AA:BB", screen.text(R.id.tv_mac))
    }

    @Test
    fun `a screen closed during the scan shows no list afterwards`() {
        // open() returns the controller rather than the activity, so the test can take the screen
        // through pause, stop and destroy mid-scan.
        val screen = open()
        screen.get().tap(R.id.scan)
        screen.pause().stop().destroy()
        idle(8)
        // PbDialog is a plain Dialog, not an AlertDialog, so this check fails only if a device
        // list was shown after the destroy.
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)
    }

    @Test
    fun `each label type radio button stores its type`() {
        for (id in listOf(R.id.rb_40_10_imei, R.id.rb_40_10_mac, R.id.rb_38_9_mac, R.id.rb_origin)) {
            launch().tap(id)
            // A fresh launch must show the tapped button as checked, which proves the choice
            // outlived the first screen.
            assertTrue(launch().findViewById<RadioButton>(id).isChecked)
        }
    }

    @Test
    fun `the seek bar stores and shows its progress less 20`() {
        val screen = launch()
        screen.findViewById<SeekBar>(R.id.seekBarOffset).progress = 5
        // Progress 5 less 20 gives the -15 in the label.
        assertEquals("标签二维码或条形码横向偏移: -15", screen.text(R.id.tvOffsetValue))
        assertEquals(5, launch().findViewById<SeekBar>(R.id.seekBarOffset).progress)
    }

    @Test
    fun `printer, density and label type are shown again when the app is opened anew`() {
        val screen = launch()
        screen.bind(PRINTER)
        screen.tap(R.id.density)
        // Row 9 selects density 10.
        tapRow(9)
        screen.tap(R.id.rb_40_10_mac)
        // Rerunning the Application's start-up before the next launch checks that the settings are
        // read back from storage, not from state held by the old screen.
        app.onCreate()
        val again = launch()
        assertEquals("当前打印机为:TSC MAC:$PRINTER", again.text(R.id.tv_mac))
        assertEquals("浓度设定  当前浓度：10", again.text(R.id.density))
        assertTrue(again.findViewById<RadioButton>(R.id.rb_40_10_mac).isChecked)
    }
}

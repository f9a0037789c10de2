/*
 * These tests cover the print path from the main screen through M1Service to the printer
 * connection. startService taps tv and builds the service from the intent that was sent. print
 * broadcasts ACTION with an imei extra, then waits on the service's thread pool. printed()
 * returns, for each connection ShadowPrinter recorded, the MAC paired with the command text
 * written to its socket. The checks cover the foreground notification, stopping the service, the
 * QR label printed to a fixed MAC for type 0, barcode labels for types 1 to 3 that need a bound
 * printer, and the path density and offset take to the commands.
 */
package com.syrafen.bleservice

import android.widget.SeekBar
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PrintTest : AppTest() {
    /**
     * This value is sent as the broadcast's imei extra and is expected verbatim inside the QRCODE,
     * BARCODE and TEXT commands.
     */
    private val imei = "E04E7A9CC364"

    /**
     * This is true while any registered receiver's filter matches ACTION. It shows whether the
     * service has registered or unregistered its print receiver.
     */
    private fun listening() = shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(ACTION) }

    @Test
    fun `tv starts the service in the foreground, listening for print requests`() {
        val service = launch().startService().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("33", notification.channelId)
        assertEquals("蓝牙服务", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        assertTrue(listening())
    }

    @Test
    fun `tv2 stops the service, which then prints nothing`() {
        val screen = launch()
        val service = screen.startService()
        screen.tap(R.id.tv2)
        assertEquals(M1Service::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // stopService is only recorded under Robolectric, so the test destroys the controller
        // itself to run the service's teardown.
        service.destroy()
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertFalse(listening())
        // With the receiver gone, this broadcast reaches nothing, so no socket is opened and
        // printed() is empty.
        print(imei)
        assertEquals(emptyList<Any>(), printed())
    }

    @Test
    fun `type 0 prints a 65x15 QR label to the default printer, the two positions in turn, off the main thread`() {
        // No printer is bound and rb_origin is checked by default, so this runs type 0.
        launch().startService()
        print(imei)
        print(imei)
        // The destructuring needs at least two recorded connections, one for each print.
        val (first, second) = printed()
        // The test thread is the main looper here, so no socket may be opened on it.
        assertFalse(Thread.currentThread() in ShadowPrinter.threads)
        // Type 0 goes to this fixed MAC even though nothing was bound.
        assertEquals("00:0C:BF:0A:EA:EF", first.first)
        assertTrue(first.second.contains("SIZE 65 mm, 15 mm\r\nSPEED 1\r\nDENSITY 15\r\n"))
        assertTrue(first.second.contains("QRCODE 150,20,H,4,A,0,M2,S7,\"$imei\"\r\nTEXT 123,130,\"2\",0,1,1,\"$imei\"\r\nPRINT 1,1"))
        assertFalse(first.second.contains("BACKUP"))
        // The second label adds BACKUP 460 and moves the QR code to 535,0, so consecutive prints
        // alternate positions.
        assertTrue(second.second.contains("BACKUP 460\nQRCODE 535,0,H,4,A,0,M2,S7,\"$imei\"\r\nTEXT 503,110,"))
    }

    @Test
    fun `test prints its imei on the bound printer`() {
        val screen = launch()
        screen.bind(PRINTER)
        screen.startService()
        screen.tap(R.id.test)
        // single() fails unless exactly one connection was made.
        val (mac, commands) = printed().single()
        assertEquals(PRINTER, mac)
        assertTrue(commands.contains("QRCODE 150,20,H,4,A,0,M2,S7,\"$imei\""))
    }

    @Test
    fun `types 1 to 3 print barcode labels centred by the text's width in STFANG_TTF`() {
        val screen = launch()
        screen.bind(PRINTER)
        screen.startService()
        // mapOf keeps insertion order, so the zip below pairs each expected label with the print
        // made for that radio button.
        val labels = mapOf(
            R.id.rb_40_10_imei to "SIZE 40 mm, 10 mm\r\nSPEED 2\r\nDENSITY 15\r\nGAP 2 mm, 0 mm\r\nGAP 2 mm,0\r\n" +
                "BARCODE 41,12,\"128\",47,0,0,3,3,\"$imei\"\r\nTEXT 230,71,\"STFANG.TTF\",0,8,8,\"$imei\"\r\nPRINT 1,1\r\nCLS\r\n",
            R.id.rb_40_10_mac to "BARCODE 18,12,\"128\",47,0,0,2,2,\"$imei\"\r\nTEXT 230,71,",
            R.id.rb_38_9_mac to "SIZE 38.5 mm, 9 mm\r\nSPEED 2\r\nDENSITY 15\r\nGAP 2 mm, 0 mm\r\nGAP 2 mm,0\r\n" +
                "BARCODE 18,12,\"128\",47,0,0,2,2,\"$imei\"\r\nTEXT 221,71,"
        )
        for (radio in labels.keys) {
            screen.tap(radio)
            print(imei)
        }
        val got = printed()
        assertEquals(List(3) { PRINTER }, got.map { it.first })
        // The full command text is the failure message, so a mismatch shows what was actually
        // sent.
        labels.values.zip(got).forEach { (label, printer) -> assertTrue(printer.second, printer.second.contains(label)) }
    }

    @Test
    fun `types 1 to 3 print nothing while no printer is bound`() {
        val screen = launch()
        screen.startService()
        for (radio in listOf(R.id.rb_40_10_imei, R.id.rb_40_10_mac, R.id.rb_38_9_mac)) {
            screen.tap(radio)
            print(imei)
        }
        assertEquals(emptyList<Any>(), printed())
    }

    @Test
    fun `the chosen density and offset reach the printer`() {
        val screen = launch()
        screen.bind(PRINTER)
        screen.tap(R.id.density)
        // Row 7 gives DENSITY 8, and progress 30 gives offset 10.
        tapRow(7)
        screen.findViewById<SeekBar>(R.id.seekBarOffset).progress = 30
        screen.tap(R.id.rb_40_10_imei)
        screen.startService()
        print(imei)
        val commands = printed().single().second
        assertTrue(commands.contains("DENSITY 8\r\n"))
        // With offset 0 the type 1 barcode sits at x 41 in the test above, so offset 10 must move
        // it to 159.
        assertTrue(commands.contains("BARCODE 159,12,"))
    }
}

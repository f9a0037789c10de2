/*
 * Stand-in for TSC's printer SDK (com.example.tscdll.TSCActivity), which no registry serves.
 * Written from this app's calls alone: each member the app calls becomes its TSPL command text,
 * written over an insecure Bluetooth RFCOMM socket (serial port profile) to the printer whose MAC
 * was opened. The printer itself is a device; under Robolectric the socket stands in for it.
 */
package com.example.tscdll

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.graphics.Bitmap
import android.graphics.Color
import java.io.IOException
import java.util.UUID

class TSCActivity {
    private val spp: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private var socket: BluetoothSocket? = null

    /** Connects to the printer; "1" when connected, "-1" when not. */
    fun openport_without_security(mac: String): String {
        return try {
            val s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createInsecureRfcommSocketToServiceRecord(spp)
            s.connect()
            socket = s
            "1"
        } catch (e: IOException) {
            socket = null
            "-1"
        }
    }

    fun sendcommand(command: String): String = sendcommand(command.toByteArray())

    /** "1" when the bytes were written to the printer, "-1" when not. */
    fun sendcommand(data: ByteArray): String {
        val out = socket?.outputStream ?: return "-1"
        return try {
            out.write(data)
            out.flush()
            "1"
        } catch (e: IOException) {
            "-1"
        }
    }

    fun clearbuffer(): String = sendcommand("CLS\r\n")

    fun setup(
        width: Int, height: Int, speed: Int, density: Int,
        sensor: Int, sensor_distance: Int, sensor_offset: Int
    ): String {
        val sensorMode = when (sensor) {
            0 -> "GAP $sensor_distance mm, $sensor_offset mm"
            1 -> "BLINE $sensor_distance mm, $sensor_offset mm"
            else -> ""
        }
        return sendcommand("SIZE $width mm, $height mm\r\nSPEED $speed\r\nDENSITY $density\r\n$sensorMode\r\n")
    }

    fun qrcode(
        x: Int, y: Int, ecc: String, cell: String, mode: String,
        rotation: String, model: String, mask: String, content: String
    ): String = sendcommand("QRCODE $x,$y,$ecc,$cell,$mode,$rotation,$model,$mask,\"$content\"\r\n")

    fun barcode(
        x: Int, y: Int, type: String, height: Int, human_readable: Int,
        rotation: Int, narrow: Int, wide: Int, content: String
    ): String =
        sendcommand("BARCODE $x,$y,\"$type\",$height,$human_readable,$rotation,$narrow,$wide,\"$content\"\r\n")

    fun printerfont(
        x: Int, y: Int, size: String, rotation: Int,
        x_multiplication: Int, y_multiplication: Int, content: String
    ): String = sendcommand("TEXT $x,$y,\"$size\",$rotation,$x_multiplication,$y_multiplication,\"$content\"\r\n")

    fun bar(x: String, y: String, width: String, height: String): String =
        sendcommand("BAR $x,$y,$width,$height\r\n")

    /** Scales the bitmap, turns it to one bit a dot (dark pixels print) and sends it as BITMAP. */
    fun sendbitmap_gray_resize(x: Int, y: Int, bitmap: Bitmap, width: Int, height: Int): String {
        val scaled = Bitmap.createScaledBitmap(bitmap, width, height, true)
        val rowBytes = (width + 7) / 8
        val data = ByteArray(rowBytes * height) { 0xFF.toByte() }
        for (row in 0 until height) {
            for (col in 0 until width) {
                val c = scaled.getPixel(col, row)
                val gray = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
                if (Color.alpha(c) >= 128 && gray < 128) {
                    val i = row * rowBytes + col / 8
                    data[i] = (data[i].toInt() and (0x80 shr (col % 8)).inv()).toByte()
                }
            }
        }
        return sendcommand("BITMAP $x,$y,$rowBytes,$height,0,".toByteArray() + data + "\r\n".toByteArray())
    }

    fun printlabel(quantity: Int, copy: Int): String = sendcommand("PRINT $quantity,$copy\r\n")

    /** Gives the printer [timeout] ms to take what was sent, then closes the connection. */
    fun closeport(timeout: Int): String {
        val s = socket ?: return "-1"
        socket = null
        Thread.sleep(timeout.toLong())
        return try {
            s.close()
            "1"
        } catch (e: IOException) {
            "-1"
        }
    }
}

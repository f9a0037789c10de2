/*
 * Prints small labels on a TSC label printer, reached by its MAC address through one shared
 * TSCActivity connection. Each print routine first calls tscInit to open the port and send the
 * label size, speed, density and gap. It then places a Code 128 barcode and a caption centred
 * under it, converting millimetres to printer dots at 300 DPI. It prints one copy, clears the
 * buffer and closes the port in a finally block. Caption widths are measured on the device with
 * Paint, using the asset font that the TEXT command names, so centring only lines up when the
 * printer has the same font.
 */
package com.syrafen.bleservice

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Typeface

import com.example.tscdll.TSCActivity
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

class PrinterHandler(private val context: Context) {
    /**
     * One TSCActivity is reused by every print call, so the port opened in tscInit and closed in
     * each finally block belongs to this object.
     */
    private var TscDll = TSCActivity()
    /**
     * The same name serves as the printer font in TEXT commands and as the asset file loaded for
     * width measurement.
     */
    private val FONT = "STFANG.TTF"
    /**
     * 300 DPI gives about 11.81 dots per mm, so mmToDot(1f) is 12 and mmToDot(4f) is 47.
     */
    private val DPI = 300f
    /**
     * Loaded on the first width measurement, not when the handler is built.
     */
    private val customTypeFace by lazy {
        Typeface.createFromAsset(
            context.assets, FONT
        )
    }
    /**
     * Decoded only when the demo layout first draws the logo.
     */
    private val targetBitmap by lazy { BitmapFactory.decodeStream(context.assets.open("logo.png")) }
    private val formater by lazy {
        // Year-and-month pattern used for the production date on the demo label.
        SimpleDateFormat("yyyy年MM月", Locale.getDefault())
    }

    private fun tscText(
        x: Int,
        y: Int,
        size: Int,
        content: String,
        boldLevel: Int = 0,
        font: String = FONT
    ) {
        // The size value fills both scale fields, and measureTextWidthDots assumes this same value
        // is a point size.
        val s = "TEXT $x,$y,\"$font\",0,$size,$size,\"$content\"\r\n"

        // 主绘制
        val code = TscDll.sendcommand(s)

        // Bolding overprints the same text shifted by one dot. Level 1 adds a copy to the right,
        // and level 2 also adds one below.
        when (boldLevel) {
            1 -> {
                // 轻微加粗：x + 1 重叠一次
                val s2 = "TEXT ${x + 1},$y,\"$font\",0,$size,$size,\"$content\"\r\n"
                TscDll.sendcommand(s2)
            }

            2 -> {
                // 明显加粗：x+1,y+1 各补一层
                val s2 = "TEXT ${x + 1},$y,\"$font\",0,$size,$size,\"$content\"\r\n"
                val s3 = "TEXT $x,${y + 1},\"$font\",0,$size,$size,\"$content\"\r\n"
                TscDll.sendcommand(s2)
                TscDll.sendcommand(s3)
            }
            // 0 或其他：不加粗
        }

        // Only the first TEXT command's return code is checked, and a failure is only logged.
        if (code != "1") Logger.d("TEXT 打印失败: $content, code=$code")
    }

    private fun tscInit(mac: String, gap: Int, width: Int, height: Int) {
        // The port must be open before any command, so this runs first.
        TscDll.openport_without_security(mac)
        TscDll.sendcommand("CLS\r\n")
        TscDll.sendcommand("CODEPAGE UTF-8\r\n")
        TscDll.sendcommand("SET TEAR ON\r\n")
        TscDll.clearbuffer()
        // Density comes from MMKV key DENSITY and defaults to 15. Speed is 2, and sensor 0 selects
        // gap sensing with a 2 mm gap and 0 offset.
        TscDll.setup(width, height, 2, MMKV.defaultMMKV().decodeInt("DENSITY", 15), 0, 2, 0)
        // Sent after setup, so this gap value is the one the printer last receives.
        TscDll.sendcommand("GAP $gap mm,0\r\n")
    }

    /**
     * String overload, so fractional sizes such as "38.5" reach the SIZE command unchanged.
     */
    private fun tscInit(mac: String, gap: Int, width: String, height: String) {
        TscDll.openport_without_security(mac)
        TscDll.sendcommand("CLS\r\n")
        TscDll.sendcommand("CODEPAGE UTF-8\r\n")
        TscDll.sendcommand("SET TEAR ON\r\n")
        TscDll.clearbuffer()
        setup(width, height, 2, MMKV.defaultMMKV().decodeInt("DENSITY", 15), 0, 2, 0)
        TscDll.sendcommand("GAP $gap mm,0\r\n")
    }

    private fun setup(
        width: String,
        height: String,
        speed: Int,
        density: Int,
        sensor: Int,
        sensor_distance: Int,
        sensor_offset: Int
    ) {
        //方法说明：  设置标签尺寸，定义打印浓度、速度，以及标签定位方式
        //参数说明：width : 标签宽度
        //          height : 标签高度
        //			speed : 打印速度
        //			density : 打印浓度
        //			sensor : 标签定位类型(0：GAP(间隙定位）；1：BLINE（黑标定位)；其他：不设置)
        //			sensor_distance : 标签间Gap距离、Black标签高
        //			sensor_offset : 标签间Gap偏移量、Black偏移量
        var sensor_mode = ""
        // Built from strings, for example SIZE 38.5 mm, 9 mm.
        val sizecomd = "SIZE $width mm, $height mm"
        val speedcomd = "SPEED $speed"
        val densitycomd = "DENSITY $density"
        when (sensor) {
            0 -> sensor_mode = "GAP $sensor_distance mm, $sensor_offset mm"
            1 -> sensor_mode = "BLINE $sensor_distance mm, $sensor_offset mm"
        }
        // A sensor value other than 0 or 1 leaves an empty line where the sensor command would go.
        val commandsettings = "$sizecomd\r\n$speedcomd\r\n$densitycomd\r\n$sensor_mode\r\n"
        val data = commandsettings.toByteArray()
        TscDll.sendcommand(data)
    }

    private fun mmToDot(mm: Float): Int {
        // 3.5 mm gives 3.5 × 300 / 25.4 = 41.34, which rounds to 41 dots.
        return (mm * DPI / 25.4f).roundToInt()
    }

    fun dotToMm(dot: Int): Float {
        // Inverse of mmToDot without rounding: 47 dots gives about 3.98 mm.
        return dot * 25.4f / DPI
    }

    fun pointToDot(point: Double): Int {
        // 8 pt gives 8 × 300 / 72 = 33.3, which rounds to 33 dots.
        return (point * DPI / 72.0).roundToInt()
    }

    fun measureTextWidthDots(text: String, size: Int, dpi: Float = DPI): Int {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = customTypeFace
            // Setting the paint size to the point size converted to dots makes measureText return
            // a width in printer dots. For example, size 8 gives a textSize of 33.33.
            textSize = size * dpi / 72f
        }
        return paint.measureText(text).roundToInt() // 原本就是 dots
    }

    fun fitTextSize(text: String, startSize: Int, minSize: Int, maxWidthDots: Int): Int {
        // No measuring is done when minSize already exceeds startSize.
        if (minSize > startSize) return minSize
        var size = startSize
        // Steps down one point at a time. If even minSize is too wide, minSize is still returned.
        while (measureTextWidthDots(text, size) > maxWidthDots) {
            if (size == minSize) return minSize
            size--
        }
        return size
    }

    fun print_40_10_imei(content: String, mac: String) {
        try {
            tscInit(mac, 2, 40, 10)
            // X starts at 3.5 mm plus the PRINT_XOFFSET value, which is whole millimetres because
            // it is read as an int. Y is 1 mm, height is 4 mm (47 dots), there is no
            // human-readable line, and narrow and wide are both 3.
            TscDll.barcode(
                mmToDot(3.5f) + mmToDot(MMKV.defaultMMKV().decodeInt(PRINT_XOFFSET, 0).toFloat()),
                mmToDot(1f),
                "128",
                mmToDot(4f),
                0,
                0,
                3,
                3,
                content
            )
            // Centres the caption on the 40 mm label: 236 dots minus half the text width, at 6 mm
            // (71 dots), below the barcode that ends near 5 mm.
            tscText(mmToDot(40 / 2f) - measureTextWidthDots(content, 8) / 2, mmToDot(6f), 8, content)
            TscDll.printlabel(1, 1)
            TscDll.clearbuffer()
        } catch (e: Exception) {
            // Errors are only printed, so the caller never learns that a print failed.
            e.printStackTrace()
        } finally {
            try {
                // Runs even after a failure, so the port never stays open; its own errors are
                // swallowed too.
                TscDll.closeport(500)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun print_40_10_mac(content: String, mac: String) {
        try {
            tscInit(mac, 2, 40, 10)
            // Starts 1.5 mm (18 dots) from the left, with narrower modules (2 and 2) than the IMEI
            // label.
            TscDll.barcode(
                mmToDot(1.5f) + mmToDot(
                    MMKV.defaultMMKV().decodeInt(PRINT_XOFFSET, 0).toFloat()
                ),
                mmToDot(1f),
                "128",
                mmToDot(4f),
                0,
                0,
                2,
                2,
                content
            )
            tscText(mmToDot(40 / 2f) - measureTextWidthDots(content, 8) / 2, mmToDot(6f), 8, content)
            TscDll.printlabel(1, 1)
            TscDll.clearbuffer()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                TscDll.closeport(500)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun print_38_9_mac(content: String, mac: String) {
        try {
            // Sends "38.5" and "9" through the string overload, because the int overload cannot
            // express the half millimetre.
            tscInit(mac, 2, 38.5.toString(), 9.toString())
            TscDll.barcode(
                mmToDot(1.5f) + mmToDot(
                    MMKV.defaultMMKV().decodeInt(PRINT_XOFFSET, 0).toFloat()
                ),
                mmToDot(1f),
                "128",
                mmToDot(4f),
                0,
                0,
                2,
                2,
                content
            )
            // The centre is 19.25 mm, which is 227 dots.
            tscText(
                mmToDot((38.5 / 2f).toFloat()) - measureTextWidthDots(
                    content, 8
                ) / 2, mmToDot(6f), 8, content
            )
            TscDll.printlabel(1, 1)
            TscDll.clearbuffer()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                TscDll.closeport(500)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    //测试纸50*30
    private fun demo(
        content: String, qrContent: String, mac: String
    ) {
        try {
            tscInit(mac, 2, 50, 30)
            // Vertical rule 0.3 mm wide and 20 mm tall at x 32 mm, separating the text from the QR
            // code.
            TscDll.bar(
                mmToDot(32f).toString(),
                mmToDot(3f).toString(),
                mmToDot(0.3f).toString(),
                mmToDot(20f).toString()
            )
            TscDll.qrcode(mmToDot(35f), mmToDot(4.5f), "H", "5", "A", "0", "M2", "S7", qrContent)
            tscText(mmToDot(34f), mmToDot(20f), 7, "扫码绑定设备")
            // The title is passed with bold level 0, so it is printed without overprinting.
            tscText(mmToDot(3f), mmToDot(4f), 12, "核销宝", 0)
            tscText(mmToDot(3f), mmToDot(10f), 6, "产品型号: HD-SC1")
            tscText(mmToDot(3f), mmToDot(13f), 6, "输入: 5V   1A")
            // X where the text "输入: 5V" ends, counting the 3 mm margin. The marks below are drawn
            // in the spaces before "1A".
            val item = measureTextWidthDots("输入: 5V", 6) + mmToDot(3f)
            // A 25-by-1-dot line, followed by three 5-by-5-dot squares spaced 10 dots apart just
            // beneath it.
            TscDll.bar(
                (item + 1).toString(), mmToDot(13.5f).toString(), "25", "1"
            )
            TscDll.bar((item + 1).toString(), mmToDot(14f).toString(), "5", "5")
            TscDll.bar((item + 11).toString(), mmToDot(14f).toString(), "5", "5")
            TscDll.bar((item + 21).toString(), mmToDot(14f).toString(), "5", "5")
            // Lines continue at 3 mm steps from 10 mm, so this one is at 16 mm and the SN line is
            // at 19 mm.
            tscText(mmToDot(3f), mmToDot(2 * 3f + 10), 6, "生产日期: ${formater.format(Date())}")
            tscText(mmToDot(3f), mmToDot(3 * 3f + 10), 6, "SN: HDSC$content")
            // Full-width separator from 1 mm to 49 mm at 24 mm, above the logo row.
            TscDll.bar(
                mmToDot(1f).toString(), mmToDot(24f).toString(),
                mmToDot(50 - 2f).toString(), mmToDot(0.3f).toString()
            )
            TscDll.sendbitmap_gray_resize(mmToDot(3f), mmToDot(25f), targetBitmap, 45, 45)
            tscText(mmToDot(8f), mmToDot(26f), 6, "制造商:示例制造厂")
            TscDll.printlabel(1, 1)
            TscDll.clearbuffer()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                TscDll.closeport(500)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
}

/*
 * Runs as a foreground service that turns each print broadcast into a label print job. The
 * receiver reads the "imei" extra plus the stored TYPE and MAC from MMKV, then queues the work on
 * a one-thread executor. TYPE 0 prints a QR-code label here through the TSC library, and TYPE 1 to
 * 3 hand off to PrinterHandler. doPrint alternates between two label positions through isSingle,
 * which lasts for the life of the service. onCreate sets up the notification channel, goes
 * foreground and registers the receiver, and onDestroy undoes both.
 */
package com.syrafen.bleservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.example.tscdll.TSCActivity
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV

import java.text.SimpleDateFormat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class M1Service : Service() {

    /**
     * The single worker runs jobs one at a time in arrival order, so no two jobs use the shared
     * TscDll instance or isSingle at once.
     */
    private val threadpool: ExecutorService = Executors.newFixedThreadPool(1)

    // 初始化打印库实例
    private var TscDll: TSCActivity = TSCActivity()

    val CHANNEL_NAME = "33_name"
    val CHANNEL_ID = "33"
    private val printerHandler by lazy {
        PrinterHandler(this)
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The printer's connect, send and close block, so they run on the service's own thread.
            threadpool.execute {

                // The fallback text only feeds the log; the branches below read the extra again
                // and do nothing when it is missing.
                val imei = intent?.getStringExtra("imei") ?: "imei is null"
                Logger.d(imei)
                // MApp seeds TYPE with 0, and values outside 0 to 3 print nothing. TYPE is read on
                // every broadcast, so a changed setting applies to the next job.
                val type = MMKV.defaultMMKV().decodeInt("TYPE", 0)
                if (type == 0) {
                    // For TYPE 0 a stored MAC is used if there is one; otherwise doPrint falls
                    // back to its default address.
                    intent?.getStringExtra("imei")?.let { s ->
                        MMKV.defaultMMKV().decodeString("MAC")?.let {
                            doPrint(s, it)
                        } ?: doPrint(s)
                    }
                }

                // TYPE 1 to 3 need a stored MAC; without one the job is dropped silently.
                if (type == 1) {

                    intent?.getStringExtra("imei")?.let { s ->

                        MMKV.defaultMMKV().decodeString("MAC")?.let {
                            printerHandler.print_40_10_imei(s, it)
                        }

                    }
                }
                if (type == 2) {

                    intent?.getStringExtra("imei")?.let { s ->

                        MMKV.defaultMMKV().decodeString("MAC")?.let {
                            printerHandler.print_40_10_mac(s, it)
                        }

                    }
                }
                if (type == 3) {

                    intent?.getStringExtra("imei")?.let { s ->

                        MMKV.defaultMMKV().decodeString("MAC")?.let {
                            printerHandler.print_38_9_mac(s, it)
                        }

                    }
                }


            }
        }
    }

    // 打印位置切换状态，每次打印后交替
    private var isSingle = true
    val formatter = SimpleDateFormat("yyyy-MM-dd hh:mm:ss")


    /**
     * 打印二维码标签
     * @param content 打印内容
     * @param mac 打印机MAC地址
     */
    fun doPrint(content: String, mac: String = "00:0C:BF:0A:EA:EF") {
        // Any exception from opening, sending or closing is caught and printed, so one failed job
        // does not stop the worker. A failure before the toggle leaves the next job on the same
        // position.
        try {
            // 1. 打开打印机端口
            TscDll.openport_without_security(mac)
            TscDll.sendcommand("CODEPAGE UTF-8\r\n")
            TscDll.sendcommand("SET TEAR ON\r\n")
            TscDll.clearbuffer()
            TscDll.setup(65, 15, 1, 15, 0, 2, 0)
            // 2. 根据尺寸布局打印
            if (!isSingle) {

                // The second position sends BACKUP before drawing and uses x values around 535 to
                // 575 instead of 150 to 195.
                TscDll.sendcommand("BACKUP 460\n")
                TscDll.qrcode(535, 0, "H", "4", "A", "0", "M2", "S7", content)
                // Text x is centred on 575 by subtracting half of length times 12; a 15-character
                // IMEI gives 575 - 90 = 485.
                TscDll.printerfont(575 - (content.length * 12) / 2, 110, "2", 0, 1, 1, content)
                TscDll.printlabel(1, 1)
            } else {

                TscDll.qrcode(150, 20, "H", "4", "A", "0", "M2", "S7", content)
                TscDll.printerfont(195 - (content.length * 12) / 2, 130, "2", 0, 1, 1, content)
                TscDll.printlabel(1, 1)
            }
            // Flipping after each label makes consecutive jobs alternate between the two
            // positions, starting with the single one.
            isSingle = !isSingle

            TscDll.clearbuffer()
            // 3. 关闭端口
            TscDll.closeport(500)


        } catch (e: Exception) {
            // 统一异常处理
            e.printStackTrace()
        }
    }


    /**
     * Same flow as doPrint, but it draws a Code 128 barcode with its own coordinates and shares
     * the isSingle toggle with doPrint.
     */
    private fun doPrint3(content: String, MAC: String = "00:0C:BF:0A:EA:EF") {
        try {
            // 1. 打开打印机端口
            TscDll.openport_without_security(MAC)
            TscDll.sendcommand("CODEPAGE UTF-8\r\n")
            TscDll.sendcommand("SET TEAR ON\r\n")
            TscDll.clearbuffer()
            TscDll.setup(65, 15, 1, 15, 0, 2, 0)
            // 2. 根据尺寸布局打印
            if (!isSingle) {
                TscDll.sendcommand("BACKUP 440\n")
                TscDll.barcode(500, 0, "128", 40, 0, 0, 1, 5, content)
                TscDll.printerfont(595 - (content.length * 12) / 2, 50, "2", 0, 1, 1, content)
                TscDll.printlabel(1, 1)
            } else {
                TscDll.barcode(100, 45, "128", 40, 0, 0, 1, 5, content)
                TscDll.printerfont(195 - (content.length * 12) / 2, 95, "2", 0, 1, 1, content)
                TscDll.printlabel(1, 1)
            }
            isSingle = !isSingle

            TscDll.clearbuffer()
            // 3. 关闭端口
            TscDll.closeport(500)


        } catch (e: Exception) {
            // 统一异常处理
            e.printStackTrace()
        }
    }


    /**
     * Prints one barcode label with a different setup and no position toggle. Its text is centred
     * on 300 at 16 units per character, so 15 characters start at 300 - 120 = 180.
     */
    private fun doPrint2(content: String, MAC: String = "00:0C:BF:0A:EA:EF") {
        try {
            TscDll.openport_without_security(MAC)
            TscDll.setup(50, 25, 1, 8, 0, 2, 0)
            TscDll.sendcommand("CODEPAGE UTF-8\r\n")
            TscDll.sendcommand("SET TEAR ON\r\n")
            TscDll.clearbuffer()

            TscDll.barcode(100, 100, "128", 100, 0, 0, 2, 2, content)
            TscDll.printerfont(300 - (content.length * 16) / 2, 220, "3", 0, 1, 1, content)
            TscDll.printlabel(1, 1)
            TscDll.closeport(500)

        } catch (e: Exception) {
            // 统一异常处理
            e.printStackTrace()

        }
    }

    override fun onCreate() {
        super.onCreate()

        doBuz()
    }

    private fun doBuz() {

        val manager: NotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later the channel must exist before startForeground posts a
            // notification on it.
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            manager.createNotificationChannel(channel)
        }
        val notification = getNotification()
        // Going foreground keeps the service and its receiver running in the background.
        startForeground(11, notification)
        manager.notify(11, notification)
        val intentFilter = IntentFilter()
        // The receiver is registered only in onCreate, so repeated start commands do not add more
        // receivers.
        intentFilter.addAction("com.syrafen.coldchain.selfdevelopedtc.print")
        registerReceiver(receiver, intentFilter)
    }

    private fun getNotification(): Notification {

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("蓝牙服务")
            .setContentText("蓝牙服务正在运行").setWhen(System.currentTimeMillis())


        val nfIntent = Intent(this, MainActivity::class.java)
        nfIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK


        // FLAG_IMMUTABLE exists only from API 23, hence the version check.
        builder.setContentIntent(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.getActivity(
                this,
                1,
                nfIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            ) else PendingIntent.getActivity(
                this,
                1,
                nfIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        ) // 设置PendingIntent
            .setPriority(NotificationCompat.PRIORITY_HIGH) // 设置该通知优先级
            .setOngoing(true)


        return builder.build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        stopForeground(true) // 移除前台通知
        // unregisterReceiver throws if the receiver is not registered, so that failure is only
        // logged.
        try {
            unregisterReceiver(receiver) // 注销广播接收器
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

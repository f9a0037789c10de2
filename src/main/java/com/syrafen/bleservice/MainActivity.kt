/*
 * Provides a settings screen for a Bluetooth label printer: it asks for Bluetooth and location
 * permissions, starts or stops M1Service, and keeps the density, label type, horizontal offset and
 * the chosen printer's MAC and name in the default MMKV store. A printer is chosen through scanBL,
 * which registers blReceiver, runs classic discovery for eight seconds, then shows a list with
 * duplicates removed and saves the choice under "MAC" and "NAME". onCreate reads these same keys
 * back to fill the controls, and the test button broadcasts the saved MAC. doPrint drives the TSC
 * library directly through TscDll, and isSingle picks one of its two label layouts.
 */
package com.syrafen.bleservice

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.example.tscdll.TSCActivity
import com.tencent.mmkv.MMKV

class MainActivity : BaseActivity() {
    var TscDll = TSCActivity()
    /**
     * Bluetooth is switched on only when every requested permission was granted, because a single
     * denial sets success to false. An empty result map also counts as success.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions->
            var success = true
            for (permission in permissions) {
                if (!permission.value) {
                    success = false
                }
            }
            if (success) {
                val bluetoothAdapter: BluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                bluetoothAdapter.enable()
            }
        }
    /**
     * Read by doPrint: false selects the layout that sends BACKUP and places the QR code at x 535,
     * and true places it at x 150.
     */
    var isSingle = true //是否是单标签
    /**
     * Filled by blReceiver with every device it reports, duplicates included. scanBL removes
     * duplicates by address only when it builds its list.
     */
    private val blDatas = arrayListOf<BluetoothDevice>()
    private val blReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        ?.let {
                            blDatas.add(it) }
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        checkPermission()
        findViewById<Button>(R.id.tv).setOnClickListener {
            val i= Intent(this,M1Service::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(i)
            } else {
                this.startService(i)
            }
        }
        findViewById<TextView>(R.id.tv2).setOnClickListener {
            stopService(Intent(this,M1Service::class.java))
        }
        if(MMKV.defaultMMKV().containsKey("DENSITY")) {
            findViewById<Button>(R.id.density).text = "浓度设定  当前浓度：" + MMKV.defaultMMKV().decodeInt("DENSITY", -1)
        }
        findViewById<Button>(R.id.density).setOnClickListener {
            // The list shows 1 to 15, and which is a zero-based index into it, so picking the
            // first row (which 0) stores a density of 1.
            val data = (1..15).toList()
            AlertDialog.Builder(this).setTitle("浓度列表").setItems(data.map { "$it" }.toTypedArray()) { _, which ->
                MMKV.defaultMMKV().encode("DENSITY",data[which])
                findViewById<Button>(R.id.density).text = "浓度设定  当前浓度：" + MMKV.defaultMMKV().decodeInt("DENSITY", -1)
            }.create().show()
        }
        findViewById<TextView>(R.id.scan).setOnClickListener {
           scanBL()
        }
        findViewById<TextView>(R.id.test).setOnClickListener {
            val intent = Intent("com.syrafen.coldchain.selfdevelopedtc.print")
            intent.putExtra("imei","E04E7A9CC364")
            intent.putExtra("MAC",MMKV.defaultMMKV().decodeString("MAC"))
            sendBroadcast(intent)
        }
        // decodeInt returns 0 for a missing key, so on first start the origin button is checked.
        // These checks are set before the listener below is attached, so they write nothing back.
        when(MMKV.defaultMMKV().decodeInt("TYPE")) {
            0 -> findViewById<RadioButton>(R.id.rb_origin).isChecked = true
            1 -> findViewById<RadioButton>(R.id.rb_40_10_imei).isChecked = true
            2 -> findViewById<RadioButton>(R.id.rb_40_10_mac).isChecked = true
            3 -> findViewById<RadioButton>(R.id.rb_38_9_mac).isChecked = true
        }
        findViewById<RadioGroup>(R.id.rg).setOnCheckedChangeListener { group, checkedId ->
            when(checkedId){
                R.id.rb_origin -> MMKV.defaultMMKV().encode("TYPE",0)
                R.id.rb_40_10_imei -> MMKV.defaultMMKV().encode("TYPE",1)
                R.id.rb_40_10_mac -> MMKV.defaultMMKV().encode("TYPE",2)
                R.id.rb_38_9_mac -> MMKV.defaultMMKV().encode("TYPE",3)
            }
        }
        // The seek bar starts at -20, so progress is shifted by 20
        val tvOffsetValue = findViewById<TextView>(R.id.tvOffsetValue)
        val sb = findViewById<SeekBar>(R.id.seekBarOffset)
        // A stored offset of -5 puts the thumb at progress 15, and moving the thumb to 15 writes
        // -5 back. The progress is set before the listener is attached, so this line stores
        // nothing.
        sb.progress = 20 + MMKV.defaultMMKV().decodeInt(PRINT_XOFFSET)
        tvOffsetValue.text = "标签二维码或条形码横向偏移:${MMKV.defaultMMKV().decodeInt(PRINT_XOFFSET)}"
        sb.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tvOffsetValue.text = "标签二维码或条形码横向偏移: ${progress - 20}"
                MMKV.defaultMMKV().encode(PRINT_XOFFSET,progress - 20)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        // With no MAC stored, the label asks the user to scan and bind a printer first.
        MMKV.defaultMMKV().decodeString("MAC",null)?.let {
            findViewById<TextView>(R.id.tv_mac).text = "当前打印机为:" + MMKV.defaultMMKV().decodeString("NAME","") + " MAC:$it"
        } ?: run {
            findViewById<TextView>(R.id.tv_mac).text = "当前未绑定打印机，请先扫描绑定"
        }



    }
    /**
     * Each call opens the port for the given MAC, prints one label and closes it again, so no
     * connection stays open between calls. Exceptions are only printed.
     */
    fun doPrint(content:String, mac: String = "00:0C:BF:0A:EA:EF") {
        try {
            TscDll.openport_without_security(mac)
            TscDll.sendcommand("CODEPAGE UTF-8\r\n")
            TscDll.sendcommand("SET TEAR ON\r\n")
            TscDll.clearbuffer()
            TscDll.setup(65, 15, 1, 15, 0, 2, 0)
            if(!isSingle) {
                TscDll.sendcommand("BACKUP 460\n")
                TscDll.qrcode(535, 0, "H", "4", "A", "0", "M2", "S7", content)
                // Centres the text under the code by allowing 6 dots for half of each character's
                // 12-dot width, so a 10-character content starts at 575 - 60 = 515.
                TscDll.printerfont(575 - content.length * 12 / 2, 110, "2", 0, 1, 1, content)
                TscDll.printlabel(1, 1)
            } else {
                TscDll.qrcode(150, 20, "H", "4", "A", "0", "M2", "S7", content)
                // Uses the same centring around x 195, so 10 characters start at 135.
                TscDll.printerfont(195 - content.length * 12 / 2, 130, "2", 0, 1, 1,content)
                TscDll.printlabel(1, 1)
            }
            TscDll.clearbuffer()
            TscDll.closeport(500)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    fun scanBL(){
        showDialog()
        // While discovery runs, the receiver adds each ACTION_FOUND device to blDatas.
        blReceiver?.let {
            val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
            registerReceiver(it, filter)
        }
        val blMa = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
        blMa.adapter.startDiscovery()
        // After 8000 ms, discovery is cancelled and, unless the screen was closed meanwhile, the
        // picker is shown. blDatas is not cleared here, so the list also holds devices found by
        // earlier scans.
        Handler(mainLooper).postDelayed(
            {
                dismissDialog()
                blMa.adapter.cancelDiscovery()
                if (isDestroyed) return@postDelayed
                // The set keeps only the first entry seen for each address. A device reported
                // twice therefore shows once, taken from its first report.
                val map = hashSetOf<String>()
                val datas = arrayListOf<BluetoothDevice>()
                blDatas.forEach {
                    if(map.add(it.address)) {
                        datas.add(it)
                    }
                }
                // Choosing a row stores both the address and the name, which onCreate reads back
                // to show the bound printer.
                AlertDialog.Builder(this).setTitle("设备列表").setItems(datas.map { "${it.name} ${it.address}" }.toTypedArray()) { _, which ->
                    MMKV.defaultMMKV().encode("MAC",datas[which].address)
                    MMKV.defaultMMKV().encode("NAME",datas[which].name)
                    findViewById<TextView>(R.id.tv_mac).text = "当前打印机为:" + MMKV.defaultMMKV().decodeString("NAME") + " MAC:" + MMKV.defaultMMKV().decodeString("MAC")
                }.create().show()
            },
            8000
        )
    }
    /**
     * Works like scanBL but uses BLE: results arrive through the callback for three seconds and
     * duplicates are removed by device address. The choice saves only "MAC" and not "NAME", so the
     * label in onCreate may show a stale or empty name.
     */
    fun scan() {
        val bl = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
        val datas = arrayListOf<ScanResult>()
        val callback = object : ScanCallback() {
            override fun onScanFailed(errorCode: Int) {
                Toast.makeText(this@MainActivity,"ErrorCode:$errorCode",Toast.LENGTH_SHORT).show()
            }
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                super.onScanResult(callbackType, result)
                result?.let {
                    datas.add(it)
                }
            }
        }
        // A null filter list reports every advertising device in range.
        bl.startScan(null, getBleSettings(),callback)
        Handler(mainLooper).postDelayed(
            {
                bl.stopScan(callback)
                val map = hashSetOf<String>()
                val datas2 = arrayListOf<ScanResult>()
                datas.forEach {
                    if(map.add(it.device.address)) {
                        datas2.add(it)
                    }
                }
                AlertDialog.Builder(this).setTitle("设备列表").setItems(datas2.map { "${it.device.name} ${it.device.address}" }.toTypedArray()) { _, which ->
                    MMKV.defaultMMKV().encode("MAC",datas2[which].device.address)
                    Toast.makeText(this,datas2[which].device.name.toString(),Toast.LENGTH_SHORT).show()
                }.create().show()
            },
            3000
        )
    }
    /**
     * Scans in balanced mode. On API 23 and later, every matching advertisement is reported and
     * matching is aggressive. A report delay of 0 delivers results one at a time instead of in
     * batches, and it is set only when the adapter supports offloaded batching.
     */
    fun getBleSettings(): ScanSettings {
        val builder = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
        }
        val bluetoothAdapter: BluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (bluetoothAdapter.isOffloadedScanBatchingSupported) {
            builder.setReportDelay(0L)
        }
        return builder.build()
    }
    /**
     * From API 31 the scan and connect permissions are requested along with fine location, while
     * older versions ask for fine location only. permissionLauncher handles the result.
     */
    fun checkPermission() {
        permissionLauncher.launch(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayOf(
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            } else {
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is registered only once scanBL has run, and unregistering a receiver that
        // was never registered throws IllegalArgumentException, which this catch absorbs.
        try {
            unregisterReceiver(blReceiver)
        } catch (e : Throwable) {
            e.printStackTrace()
        }
    }
}

/*
 * Base activity that owns one waiting dialog and a main-thread handler that closes it after a
 * delay; onDestroy closes it so no timer outlives the activity.
 */
package com.syrafen.bleservice

import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    private val dialog by lazy { PbDialog(this) } // 只初始化一次，避免重复创建

    private val handler = Handler(Looper.getMainLooper())

    /**
     * 显示等待框（可选自动关闭）
     * @param dismissTime 传入秒数则自动关闭，null 表示不自动关闭
     * @param callback 自动关闭时的回调
     */
    protected fun showDialog(
        dismissTime: Int? = null,
        callback: (() -> Unit)? = null // 函数类型回调，可为 null
    ) {
        if (!dialog.isShowing) dialog.show()
        // The callback runs before the dismissal; for example, dismissTime 3 posts the job 3000 ms
        // later.
        dismissTime?.let { delay ->
            handler.postDelayed({
                callback?.invoke() // null 安全调用
                dismissDialog()
            }, delay * 1000L)
        }
    }

    /**
     * 关闭等待框
     */
    protected fun dismissDialog() {
        // This also cancels timers from earlier showDialog calls, so the first timer to fire ends
        // every pending one.
        handler.removeCallbacksAndMessages(null) // 清空所有消息，避免重复触发回调
        if (dialog.isShowing) dialog.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        dismissDialog()
    }
}

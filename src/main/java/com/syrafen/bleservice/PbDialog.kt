/*
 * A dialog whose whole content view is one ProgressBar, built from the dialog's own context.
 */
package com.syrafen.bleservice

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * 等待框：只显示一个转圈的进度条
 */
class PbDialog(context: Context) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
    }
}

/*
 * Sets up app-wide state at process start: it keeps the instance in app, initialises MMKV before
 * defaultMMKV is read, and seeds TYPE and PRINT_XOFFSET with 0 only when absent.
 */
package com.syrafen.bleservice

import android.app.Application

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV

import kotlin.properties.Delegates

class MApp:Application()
{
    companion object {
        /**
         * Reading this before onCreate assigns it throws IllegalStateException.
         */
        var app: Application by Delegates.notNull()
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        MMKV.initialize(this)
        if (!MMKV.defaultMMKV().contains("TYPE")){
            MMKV.defaultMMKV().encode("TYPE", 0)
        }
        if (!MMKV.defaultMMKV().contains(PRINT_XOFFSET)) {
            MMKV.defaultMMKV().encode(PRINT_XOFFSET, 0)
        }
        Logger.addLogAdapter(AndroidLogAdapter())
    }
}

/*
 * Runs work on the main thread: inline when already there, otherwise posted to a lazily created
 * main-looper Handler, which runs it later in queue order.
 */
package com.welderex.framework.api

import android.os.Handler
import android.os.Looper

/** 线程调度 */
object WelderexAppThreadApi {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** 在主线程执行，已在主线程时立即执行 */
    fun executeUiTask(task: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task()
        } else {
            mainHandler.post(task)
        }
    }
}

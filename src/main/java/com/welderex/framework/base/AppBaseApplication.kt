/*
 * Holds the running Application in a static field set in onCreate and read by four companion
 * accessors that all return the same object. It also keeps a list of release callbacks that runs
 * when the app terminates.
 */
package com.welderex.framework.base

import android.app.Application
import android.content.Context

import com.welderex.log.api.WelderexLogApi

/** 应用入口：保存运行中的实例，应用终止时执行登记的释放回调 */
open class AppBaseApplication : Application() {

    /**
     * Callbacks are kept in the order they were added and run in that order.
     */
    private val releaseCallbacks = mutableListOf<() -> Unit>()

    override fun onCreate() {
        super.onCreate()
        // Until this line runs, every accessor throws UninitializedPropertyAccessException,
        // because app is lateinit.
        app = this
    }

    /** 登记应用终止时执行的释放回调 */
    fun addReleaseCallback(callback: () -> Unit) {
        releaseCallbacks.add(callback)
    }

    override fun onTerminate() {
        WelderexLogApi.nLog("$TAG->onTerminate() releaseCallbacks=${releaseCallbacks.size}")
        releaseCallbacks.forEach { it() }
        // The list is cleared, so a repeated onTerminate runs no callback twice.
        releaseCallbacks.clear()
        super.onTerminate()
    }

    companion object {
        private val TAG by lazy { AppBaseApplication::class.java.simpleName }
        private lateinit var app: AppBaseApplication

        // The getter is renamed on the JVM because getInstance() below takes its default name.
        @get:JvmName("runningInstance")
        val instance: AppBaseApplication
            get() = app

        fun instance(): AppBaseApplication = app

        fun getInstance(): AppBaseApplication = app

        fun getContext(): Context = app
    }
}

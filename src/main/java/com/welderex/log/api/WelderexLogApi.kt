/*
 * Exposes the app's logging as a single Kotlin object. Its calls forward to the LogManager
 * singleton, except encrypt and decrypt, which go to LogCrypto. initAppLog hands LogManager the
 * application context plus callbacks for uploading a log string and for supplying cid and channel
 * values. The pause, resume, upload and level calls all act on that same instance. Only
 * getExceptionStackTrace and the two-argument fLog add logic of their own.
 */
package com.welderex.log.api

import android.content.Context
import android.util.Log

import welderex.hub.LogCrypto
import welderex.hub.LogManager

import java.io.PrintWriter
import java.io.StringWriter

object WelderexLogApi {

    /**
     * When no password is passed, the default key string is used. encrypt has the same default.
     */
    fun decrypt(content: String?, password: String? = "REPLACE_WITH_KEY"): String? {
        return LogCrypto.decrypt(content, password)
    }

    fun encrypt(content: String?, password: String? = "REPLACE_WITH_KEY"): String? {
        return LogCrypto.encrypt(content, password)
    }

    /**
     * The master flag is passed along with six per-level flags that all default to true.
     */
    fun enableDebug(
        enable: Boolean,
        v: Boolean = true,
        d: Boolean = true,
        i: Boolean = true,
        w: Boolean = true,
        e: Boolean = true,
        a: Boolean = true
    ) {
        LogManager.getInstance()
            .enableDebug(enable, v, d, i, w, e, a)
    }

    fun pauseAppLog() {
        LogManager.getInstance().pause()
    }

    fun uploadAppLog() {
        LogManager.getInstance().upload()
    }

    fun resumeAppLog() {
        LogManager.getInstance().resume()
    }

    fun isDebuggable(): Boolean {
        return LogManager.getInstance().isDebuggable()
    }

    fun initAppLog(
        applicationContext: Context,
        logUploadTask: (String) -> Boolean,
        getCidTask: () -> String,
        getChannelTask: () -> String
    ) {
        // Passes the context and three callbacks straight to LogManager.init. One callback takes a
        // String and returns a Boolean, and the other two supply strings on demand.
        LogManager.getInstance().init(applicationContext, logUploadTask, getCidTask, getChannelTask)
    }

    fun getExceptionStackTrace(ex: Throwable?): String {
        if (ex != null) {
            val stringWriter = StringWriter()
            // use closes the PrintWriter, which flushes the trace into the StringWriter before it
            // is read. A null throwable yields an empty string.
            PrintWriter(stringWriter).use { ex.printStackTrace(it) }
            return stringWriter.toString()
        }
        return ""
    }

    /**
     * tag has a default but th does not, so a call that leaves out tag must pass th by name.
     */
    fun exception(tag: String? = null, th: Throwable?) {
        LogManager.getInstance().logException(tag, th)
    }

    /**
     * Same as the overload above, but it also takes a method name and is routed to
     * logMethodException.
     */
    fun exception(tag: String? = null, th: Throwable?, method: String) {
        LogManager.getInstance().logMethodException(tag, th, method)
    }

    fun error(tag: String?, msg: String?) {
        LogManager.getInstance().error(tag, msg)
    }

    fun info(tag: String?, msg: String?) {
        LogManager.getInstance().info(tag, msg)
    }

    fun debug(tag: String?, msg: String?) {
        LogManager.getInstance().debug(tag, msg)
    }

    fun setDelta(delta: Long) {
        LogManager.getInstance().setDelta(delta)
    }

    @JvmStatic
    fun jniLog(message: String?) {
        LogManager.getInstance().log(Log.WARN, message)
    }

    fun nLog(message: String?) {
        LogManager.getInstance().log(Log.INFO, message)
    }

    fun wLog(message: String?) {
        LogManager.getInstance().log(Log.VERBOSE, message)
    }

    fun iLog(message: String?) {
        LogManager.getInstance().log(Log.WARN, message)
    }

    fun dLog(message: String?) {
        LogManager.getInstance().log(Log.ERROR, message)
    }

    fun fLog(message: String?) {
        LogManager.getInstance().log(0, message)
    }

    fun uLog(message: String?) {
        LogManager.getInstance().log(Log.DEBUG, message)
    }

    fun eLog(message: String?) {
        LogManager.getInstance().log(1, message)
    }

    fun getCrashInfo(channel: String?, e: Throwable): String {
        return LogManager.getInstance().getCrashInfo(channel, e)
    }

    /**
     * Does nothing for a null throwable. Otherwise it logs the text from getCrashInfo at the same
     * level value as fLog(message).
     */
    fun fLog(prefix: String?, ex: Throwable?) {
        if (ex != null) {
            LogManager.getInstance().log(0, LogManager.getInstance().getCrashInfo(prefix, ex))
        }
    }
}

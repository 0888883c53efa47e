package welderex.hub

import android.content.Context
import android.os.Build
import android.util.Log
import com.welderex.framework.constant.AppBaseConstant
import com.welderex.log.api.WelderexLogApi
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes each line to Android's log when debugging is on for its level and, once init has run, to
 * the log file in the app's files folder, stamped with the local time corrected by the server delta.
 * Priorities 2..7 are Android's levels; 0 and 1 (the app's fatal and event lines) count as assert.
 */
class LogManager private constructor() {

    private var debuggable = false
    // Indexed by Android priority, VERBOSE (2) to ASSERT (7).
    private var levels = BooleanArray(8)
    private var logFile: File? = null
    private var uploadTask: ((String) -> Boolean)? = null
    private var cidTask: (() -> String)? = null
    private var channelTask: (() -> String)? = null
    @Volatile
    private var paused = false
    @Volatile
    private var delta = 0L
    private val timeFormat = SimpleDateFormat(AppBaseConstant.DATE_TIME_FORMAT, Locale.US)

    fun init(context: Context, uploadTask: (String) -> Boolean, cidTask: () -> String, channelTask: () -> String) {
        val dir = File(context.filesDir, "log").apply { mkdirs() }
        logFile = File(dir, "app.log")
        this.uploadTask = uploadTask
        this.cidTask = cidTask
        this.channelTask = channelTask
    }

    fun enableDebug(enable: Boolean, v: Boolean, d: Boolean, i: Boolean, w: Boolean, e: Boolean, a: Boolean) {
        debuggable = enable
        levels = booleanArrayOf(false, false, v, d, i, w, e, a)
    }

    fun isDebuggable(): Boolean = debuggable

    fun log(priority: Int, message: String?) = write(priority, TAG, message)

    fun error(tag: String?, msg: String?) = write(Log.ERROR, tag, msg)

    fun info(tag: String?, msg: String?) = write(Log.INFO, tag, msg)

    fun debug(tag: String?, msg: String?) = write(Log.DEBUG, tag, msg)

    fun logException(tag: String?, th: Throwable?) = write(Log.ERROR, tag, WelderexLogApi.getExceptionStackTrace(th))

    fun logMethodException(tag: String?, th: Throwable?, method: String) =
        write(Log.ERROR, tag, "$method ${WelderexLogApi.getExceptionStackTrace(th)}")

    /** Crash text: channel (the task's when none is given), client id, device and stack trace. */
    fun getCrashInfo(channel: String?, e: Throwable): String {
        return "channel=${channel ?: channelTask?.invoke()}\n" +
            "cid=${cidTask?.invoke()}\n" +
            "device=${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE}\n" +
            WelderexLogApi.getExceptionStackTrace(e)
    }

    fun setDelta(delta: Long) {
        this.delta = delta
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    /** Hands the log file's path to the upload task and clears the file once the task succeeds. */
    @Synchronized
    fun upload() {
        val file = logFile ?: return
        if (file.exists() && uploadTask?.invoke(file.absolutePath) == true) {
            file.writeText("")
        }
    }

    private fun write(priority: Int, tag: String?, message: String?) {
        val level = if (priority in Log.VERBOSE..Log.ASSERT) priority else Log.ASSERT
        if (debuggable && levels[level]) {
            Log.println(level, tag ?: TAG, message ?: "null")
        }
        val file = logFile
        if (file != null && !paused) {
            synchronized(this) {
                try {
                    file.appendText("${timeFormat.format(Date(System.currentTimeMillis() + delta))} [$priority] $tag: $message\n")
                } catch (e: Exception) {
                    Log.e(TAG, "write log file failed", e)
                }
            }
        }
    }

    companion object {
        private const val TAG = "WelderexLog"
        private val manager by lazy { LogManager() }

        fun getInstance(): LogManager = manager
    }
}

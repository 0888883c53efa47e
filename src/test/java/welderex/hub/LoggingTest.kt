/*
 * Tests WelderexLogApi, whose state is global. setUp initialises it on the Robolectric application
 * with an upload callback that records the file path and returns uploadResult, plus a client id
 * supplier and a channel supplier. It then resumes logging and zeroes the clock delta, so no pause
 * or offset carries over from another test. The tests read the log file under filesDir and the
 * android.util.Log output that Robolectric captures.
 */
package welderex.hub

import android.util.Log
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    private val uploaded = mutableListOf<String>()
    private var uploadResult = true
    private lateinit var logFile: File

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric must have created the app's own application class, since the log API is
        // initialised from it.
        assertSame(app, AppBaseApplication.getInstance())
        WelderexLogApi.initAppLog(app, { uploaded.add(it); uploadResult }, { "cid-7" }, { "google" })
        WelderexLogApi.resumeAppLog()
        WelderexLogApi.setDelta(0)
        logFile = File(app.filesDir, "log/app.log")
    }

    @Test
    fun linesReachTheFileUntilPausedAndUploadClearsIt() {
        WelderexLogApi.info("Page", "opened")
        WelderexLogApi.error("Page", "failed")
        WelderexLogApi.nLog("notice line")
        WelderexLogApi.pauseAppLog()
        WelderexLogApi.nLog("while paused")
        WelderexLogApi.resumeAppLog()
        WelderexLogApi.eLog("after resume")
        val text = logFile.readText()
        // Each line carries a bracketed number and the tag before the message; eLog writes under
        // the tag WelderexLog.
        assertTrue(text.contains("[4] Page: opened") && text.contains("[6] Page: failed"))
        assertTrue(text.contains("notice line") && text.contains("[1] WelderexLog: after resume"))
        // Lines written while paused are dropped, not held back until resume.
        assertFalse(text.contains("while paused"))

        WelderexLogApi.uploadAppLog()
        // A successful upload receives the log file's absolute path and leaves the file empty.
        assertEquals(listOf(logFile.absolutePath), uploaded)
        assertEquals("", logFile.readText())
    }

    @Test
    fun encryptedTextDecryptsOnlyWithItsPassword() {
        val secret = WelderexLogApi.encrypt("日志 line")
        assertNotEquals("日志 line", secret)
        assertEquals("日志 line", WelderexLogApi.decrypt(secret))
        val other = WelderexLogApi.encrypt("text", "other")
        assertEquals("text", WelderexLogApi.decrypt(other, "other"))
        // Text encrypted with another password does not decrypt with the default one; decrypt
        // answers null rather than throwing, also for input that is not Base64.
        assertNull(WelderexLogApi.decrypt(other))
        assertNull(WelderexLogApi.decrypt("not base64 at all!"))
        assertNull(WelderexLogApi.encrypt(null))
    }

    @Test
    fun failedUploadKeepsTheFile() {
        uploadResult = false
        WelderexLogApi.nLog("kept")
        WelderexLogApi.uploadAppLog()
        // A false result from the upload callback leaves the logged lines in place.
        assertTrue(logFile.readText().contains("kept"))
    }

    @Test
    fun stampIsCorrectedByTheServerDelta() {
        // 3 days is 259,200,000 ms; the stamp is expected to be the local time plus this delta, so
        // the last line starts with the date three days ahead.
        WelderexLogApi.setDelta(3L * 24 * 3600 * 1000)
        WelderexLogApi.nLog("late")
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + 3L * 24 * 3600 * 1000))
        assertTrue(logFile.readLines().last().startsWith(day))
    }

    @Test
    fun androidLogGetsOnlyTheEnabledLevels() {
        // Android logging is on but info is off: the info line is withheld while error and fatal
        // go out, fLog as Log.ASSERT under the tag WelderexLog; once debug is off, not even errors
        // reach it.
        WelderexLogApi.enableDebug(true, i = false)
        WelderexLogApi.info("T", "hidden")
        WelderexLogApi.error("T", "shown")
        WelderexLogApi.fLog("fatal")
        WelderexLogApi.enableDebug(false)
        WelderexLogApi.error("T", "off")
        // Keeping only the two tags used here stops other logging from disturbing the expected
        // list.
        val logged = ShadowLog.getLogs().filter { it.tag == "T" || it.tag == "WelderexLog" }.map { it.type to it.msg }
        assertEquals(listOf(Log.ERROR to "shown", Log.ASSERT to "fatal"), logged)
        assertTrue(WelderexLogApi.isDebuggable().not())
    }

    @Test
    fun crashInfoNamesChannelClientDeviceAndStack() {
        val info = WelderexLogApi.getCrashInfo(null, IllegalStateException("boom"))
        // The header uses the suppliers from setUp, channel google and client id cid-7, then the
        // device, with the exception and its stack after it.
        assertTrue(info.startsWith("channel=google\ncid=cid-7\ndevice="))
        assertTrue(info.contains("IllegalStateException: boom"))
        // A channel passed to fLog replaces the supplier's channel in the written line.
        WelderexLogApi.fLog("huawei", RuntimeException("x"))
        assertTrue(logFile.readText().contains("[0] WelderexLog: channel=huawei"))
    }
}

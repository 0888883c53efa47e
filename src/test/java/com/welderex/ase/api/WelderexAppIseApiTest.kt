/*
 * Runs the speech evaluator under Robolectric on synthetic WAV recordings and logs listener
 * callbacks as short strings in events, so each test compares the whole callback sequence at once.
 * recording() writes the audio file, start() hands it to onIseEvaluatorStart with the text and
 * category, and idle() advances the main looper so queued evaluation work runs. The tests cover
 * scoring, the record-audio permission path, bad input, ending, cancelling and pausing mid-run,
 * release when the application terminates, and the XML result parser.
 */
package com.welderex.ase.api

import android.Manifest
import android.content.pm.PackageManager
import com.welderex.ase.constant.WelderexAppIseConstant.IseCategory
import com.welderex.ase.impl.AppIseEvaluatorListener
import com.welderex.ase.result.IseResult
import com.welderex.ase.result.xml.XmlResultParser
import com.welderex.framework.base.AppDispatcherActivity
import com.welderex.log.api.WelderexLogApi
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import welderex.hub.R

@RunWith(RobolectricTestRunner::class)
class WelderexAppIseApiTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test, so this list starts empty in every test.
     */
    private val events = mutableListOf<String>()
    private val listener = object : AppIseEvaluatorListener {
        override fun onVolumeChanged(volume: Int) {
            // Consecutive volume callbacks collapse into one entry, so an expected list needs one
            // "volume" however many level updates the recording produces.
            if (events.lastOrNull() != "volume") events.add("volume")
        }

        override fun onBeginOfSpeech() {
            events.add("begin")
        }

        override fun onEndOfSpeech() {
            events.add("end")
        }

        override fun onResult(totalScore: Float, result: IseResult?, xml: String) {
            events.add("result $totalScore")
        }

        override fun onError(code: Int, message: String?) {
            events.add("error $code")
        }
    }

    /** A 16 kHz WAV of (milliseconds, spoken) parts: a 220 Hz tone for speech, zeros for silence. */
    private fun recording(vararg parts: Pair<Int, Boolean>): String {
        // At 16000 samples per second each millisecond is 16 samples; the phase step 0.0864 is
        // 2π·220/16000 radians per sample, and amplitude 8000 stays well inside the 16-bit range.
        val samples = parts.flatMap { (millis, spoken) -> List(16 * millis) { if (spoken) (8000 * sin(it * 0.0864)).toInt() else 0 } }
        // A canonical 44-byte PCM header: the RIFF size is 36 plus the data bytes, then a 16-byte
        // fmt chunk with format 1, one channel, 16000 Hz, byte rate 32000 (16000 × 2 bytes), block
        // align 2 and 16 bits per sample.
        val wav = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples.size * 2)
        // The buffer is little-endian, so each sample is written low byte first, as WAV requires.
        samples.forEach { wav.putShort(it.toShort()) }
        return File.createTempFile("ise", ".wav", app.cacheDir).apply { writeBytes(wav.array()) }.path
    }

    private fun page() = Robolectric.buildActivity(AppDispatcherActivity::class.java).setup()

    private fun start(page: AppDispatcherActivity?, text: String, path: String, category: IseCategory = IseCategory.READ_SENTENCE) =
        WelderexAppIseApi.onIseEvaluatorStart(page, "zh_cn", category, text, path, listener)

    /**
     * Advances the looper clock by the given time and runs the tasks that fall due; the default 2
     * s covers each recording used with it.
     */
    private fun idle(millis: Long = 2_000) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    @Test
    fun sentenceAndWordScoresFollowTheirRecordings() {
        val page = page().get()
        // With the permission already granted, start evaluates at once; test two shows that
        // without it a request with code 1003 comes first.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start(page, "中国人", recording(400 to true, 200 to false))
        idle()
        // The expected 66.7 equals the spoken share of the recording, 400 of 600 ms, to one
        // decimal.
        assertEquals(listOf("begin", "volume", "end", "result 66.7"), events)
        // Cleared so the next assertion sees only the word run.
        events.clear()
        start(page, "好", recording(200 to false), IseCategory.READ_WORD)
        idle()
        // A recording of silence only gives 0.0.
        assertEquals(listOf("begin", "volume", "end", "result 0.0"), events)
    }

    @Test
    fun deniedPermissionGivesAnErrorAndTheRecordingToast() {
        val page = page().get()
        // No grant here, so starting asks for the permission instead of evaluating.
        start(page, "中国人", recording(400 to true))
        assertEquals(1003, shadowOf(page).lastRequestedPermission.requestCode)
        // Delivering the denial by hand stands in for the system dialog's answer.
        page.onRequestPermissionsResult(1003, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("error -1"), events)
        assertEquals(app.getString(R.string.common_need_recording_permission), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyTextOrMissingRecordingGivesAnError() {
        // Both runs pass a null page; the later tests start with null and get results without any
        // grant, so no permission step applies here.
        start(null, "", recording(400 to true))
        start(null, "中", File(app.cacheDir, "none.wav").path)
        idle()
        // The empty-text error arrives first, and the missing file gives only error 20001 after
        // it.
        assertEquals("error -1", events.first())
        assertEquals(listOf("error 20001"), events.drop(1))
    }

    @Test
    fun endEvaluatesWhatWasSaidCancelAndThePagesPauseGiveNoResult() {
        // A 2 s recording that is ended after 200 ms: the 100.0 result shows only the spoken part
        // heard so far was scored.
        start(null, "中国", recording(2_000 to true))
        idle(200)
        WelderexAppIseApi.onIseEvaluatorEnd()
        idle()
        assertEquals(listOf("begin", "volume", "end", "result 100.0"), events)
        events.clear()
        start(null, "中国", recording(400 to true))
        // Cancelling right after start suppresses every callback, even "begin".
        WelderexAppIseApi.onIseEvaluatorCancel()
        idle()
        assertEquals(emptyList<String>(), events)
        val controller = page()
        // A non-null page needs the grant, or start would only request the permission and the
        // pause would prove nothing.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start(controller.get(), "中国", recording(400 to true))
        // Pausing the page stops the run with no callbacks.
        controller.pause()
        idle()
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun terminatingTheApplicationReleasesTheEvaluator() {
        // A short run first, so an evaluator exists before the application terminates.
        start(null, "中", recording(40 to true))
        idle()
        // Debug logging is on only around the call, so the message checked below gets written to
        // ShadowLog.
        WelderexLogApi.enableDebug(true)
        app.onTerminate()
        WelderexAppIseApi.onIseEvaluatorEnd()
        WelderexLogApi.enableDebug(false)
        // After onTerminate, end finds no evaluator and logs this instead of acting.
        assertTrue(ShadowLog.getLogs().any { it.msg.endsWith("onIseEvaluatorEnd() evaluator not init") })
    }

    @Test
    fun parserReadsTheTotalUnderRecPaperOnly() {
        // The outer read_sentence scores 5 and the nested word scores 90, so 72.5 proves the total
        // comes from the read_sentence inside rec_paper.
        val xml = "<xml_result><read_sentence total_score=\"5\"/><rec_paper><read_sentence total_score=\"72.5\"><word total_score=\"90\"/></read_sentence></rec_paper></xml_result>"
        assertEquals(72.5f, XmlResultParser().parse(xml).total_score, 0f)
        // Without a rec_paper element the parser throws rather than returning the outer score.
        assertThrows(IllegalArgumentException::class.java) { XmlResultParser().parse("<xml_result><read_sentence total_score=\"5\"/></xml_result>") }
    }
}

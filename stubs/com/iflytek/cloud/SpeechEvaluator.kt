/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud) and its evaluation cloud, which can't be
 * had here; it stands in for the microphone too. The recording is the WAV file (16-bit mono PCM,
 * 44-byte header) at the ise_audio_path parameter, written there beforehand in place of speaking.
 * After startEvaluating returns 0 it reports on the main thread, paced like speech at one 40 ms
 * frame at a time: onBeginOfSpeech, a volume (0..30) for each frame, onEndOfSpeech, then
 * onResult(last) with
 *   <xml_result><rec_paper><{category} content=".." total_score=".."><word content=".." total_score=".."/>...
 * Each word of the text (each character for Chinese) takes an equal slice of the frames heard and
 * scores the share of them that is not silence, out of 100; the total is their mean. Without a
 * recording it reports onError; cancel() ends with no result; stopEvaluating() ends the speech there.
 */
package com.iflytek.cloud

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.sqrt

class SpeechUtility private constructor() {
    companion object {
        @Volatile
        internal var utility: SpeechUtility? = null

        /** params holds "appid=..."; null without an appid. */
        fun createUtility(context: Context, params: String): SpeechUtility? {
            val appId = params.split(',').firstOrNull { it.startsWith("appid=") }?.substringAfter('=')
            return if (appId.isNullOrEmpty()) null else SpeechUtility().also { utility = it }
        }
    }
}

class EvaluatorResult(val resultString: String)

class SpeechError(val errorCode: Int, val errorDescription: String)

interface EvaluatorListener {
    fun onVolumeChanged(volume: Int, data: ByteArray?)
    fun onBeginOfSpeech()
    fun onEndOfSpeech()
    fun onResult(result: EvaluatorResult?, isLast: Boolean)
    fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?)
    fun onError(e: SpeechError?)
}

class SpeechEvaluator private constructor() {
    private class Run(val words: List<String>, val category: String, val content: String, val volumes: IntArray, val listener: EvaluatorListener) {
        var heard = 0
    }

    private val handler = Handler(Looper.getMainLooper())
    private val params = HashMap<String, String>()
    private var run: Run? = null

    val isEvaluating: Boolean
        get() = run != null

    fun setParameter(key: String, value: String?): Boolean {
        if (value == null) params.remove(key) else params[key] = value
        return true
    }

    fun startEvaluating(text: String, params: String?, listener: EvaluatorListener): Int {
        cancel()
        val content = text.replace(Regex("^\\[\\w+]"), "")
        val words = if (this.params["language"] == "zh_cn") {
            content.filter { it.isLetterOrDigit() }.map { it.toString() }
        } else {
            content.split(Regex("[^\\p{L}\\p{N}']+")).filter { it.isNotEmpty() }
        }
        val volumes = this.params["ise_audio_path"]?.let { readVolumes(File(it)) }
        val current = Run(words, this.params["category"] ?: "read_sentence", content, volumes ?: IntArray(0), listener)
        run = current
        if (volumes == null) {
            post(current, 0) {
                run = null
                listener.onError(SpeechError(ERROR_NO_RECORDING, "no recording"))
            }
            return 0
        }
        post(current, 0) { listener.onBeginOfSpeech() }
        volumes.forEachIndexed { i, volume ->
            post(current, i * FRAME_MILLIS) {
                current.heard++
                listener.onVolumeChanged(volume, null)
            }
        }
        post(current, volumes.size * FRAME_MILLIS) { finish(current) }
        return 0
    }

    /** The speaker stops: the frames heard so far are evaluated. */
    fun stopEvaluating() {
        val current = run ?: return
        handler.removeCallbacksAndMessages(current)
        post(current, 0) { finish(current) }
    }

    fun cancel() {
        run?.let { handler.removeCallbacksAndMessages(it) }
        run = null
    }

    fun destroy(): Boolean {
        cancel()
        return true
    }

    private fun post(current: Run, delayMillis: Long, action: () -> Unit) {
        handler.postAtTime(action, current, SystemClock.uptimeMillis() + delayMillis)
    }

    private fun finish(current: Run) {
        current.listener.onEndOfSpeech()
        val heard = current.volumes.copyOf(current.heard)
        val scores = current.words.indices.map { i ->
            val slice = heard.copyOfRange(i * heard.size / current.words.size, (i + 1) * heard.size / current.words.size)
            if (slice.isEmpty()) 0f else 100f * slice.count { it >= SPEECH_VOLUME } / slice.size
        }
        fun attr(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
        fun score(value: Float) = String.format(Locale.US, "%.1f", value)
        val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml_result><rec_paper>" +
            "<${current.category} content=\"${attr(current.content)}\" total_score=\"${score(scores.average().takeIf { !it.isNaN() }?.toFloat() ?: 0f)}\">" +
            current.words.indices.joinToString("") { "<word content=\"${attr(current.words[it])}\" total_score=\"${score(scores[it])}\"/>" } +
            "</${current.category}></rec_paper></xml_result>"
        run = null
        current.listener.onResult(EvaluatorResult(xml), true)
    }

    companion object {
        private const val FRAME_MILLIS = 40L
        private const val SPEECH_VOLUME = 2
        private const val ERROR_NO_RECORDING = 20001

        /** Needs the utility: null before createUtility succeeded. */
        fun createEvaluator(context: Context, initListener: Any?): SpeechEvaluator? =
            if (SpeechUtility.utility == null) null else SpeechEvaluator()

        /** The volume of each 40 ms frame, 0..30 from its RMS level; null when there is no readable recording. */
        private fun readVolumes(file: File): IntArray? {
            if (!file.isFile || file.length() <= 44) {
                return null
            }
            val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            val frameSamples = bytes.getInt(24) * FRAME_MILLIS.toInt() / 1000
            val samples = ShortArray((bytes.capacity() - 44) / 2) { bytes.getShort(44 + it * 2) }
            return IntArray((samples.size + frameSamples - 1) / frameSamples) { frame ->
                val part = samples.copyOfRange(frame * frameSamples, minOf(samples.size, (frame + 1) * frameSamples))
                val rms = sqrt(part.sumOf { it.toDouble() * it } / part.size)
                (rms * 30 / 10_000).toInt().coerceAtMost(30)
            }
        }
    }
}

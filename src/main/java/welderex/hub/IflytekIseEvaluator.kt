/*
 * Connects the app's speech-evaluation interface to an iFlytek SpeechEvaluator. onIseEvaluatorInit
 * must run first to create the evaluator. Start then sets parameters, prefixes the text by
 * category and begins evaluation with one shared listener object. That listener relays volume,
 * speech begin and end, and errors to iseEvaluatorListener. It also collects result fragments in
 * resultBuffer until the last one arrives, then parses it as XML into a score. Release destroys
 * the evaluator, so any later start reports "evaluator not init" until init runs again.
 */
package welderex.hub

import android.content.Context
import android.os.Bundle
import com.welderex.ase.constant.WelderexAppIseConstant
import com.welderex.ase.impl.AppIseEvaluatorImpl
import com.welderex.ase.impl.AppIseEvaluatorListener
import com.welderex.ase.result.xml.XmlResultParser
import com.welderex.framework.api.WelderexAppFileApi
import com.welderex.log.api.WelderexLogApi
import com.iflytek.cloud.EvaluatorListener
import com.iflytek.cloud.EvaluatorResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechEvaluator

class IflytekIseEvaluator : AppIseEvaluatorImpl {
    private val tag by lazy { IflytekIseEvaluator::class.java.simpleName }

    override var iseEvaluatorListener: AppIseEvaluatorListener? = null

    /**
     * Null before init and after release; start reports error -1 while it is null.
     */
    private var evaluator: SpeechEvaluator? = null
    /**
     * Holds the result fragments of one evaluation; cleared at each start and read when the last
     * fragment arrives.
     */
    private val resultBuffer = StringBuilder()

    override fun onIseEvaluatorInit(context: Context): Boolean {
        // Reuses an existing evaluator, so repeated init calls do not create a second one.
        if (evaluator == null) {
            evaluator = SpeechEvaluator.createEvaluator(context, null)
        }
        val ok = evaluator != null
        WelderexLogApi.nLog("$tag->onIseEvaluatorInit() ok=$ok")
        return ok
    }

    override fun onIseEvaluatorRelease() {
        evaluator?.destroy()
        evaluator = null
    }

    override fun onIseEvaluatorStart(
        language: String,
        category: WelderexAppIseConstant.IseCategory,
        inputText: String,
        audioPath: String?,
    ) {
        // A local copy keeps the null check and the later calls on the same instance.
        val curEvaluator = evaluator
        if (curEvaluator == null) {
            WelderexLogApi.eLog("$tag->onIseEvaluatorStart() evaluator not init")
            iseEvaluatorListener?.onError(-1, "evaluator not init")
            return
        }
        // Empty text is rejected before the buffer is cleared or any parameter is set.
        if (inputText.isEmpty()) {
            iseEvaluatorListener?.onError(-1, "inputText is empty")
            return
        }

        // Cleared first so fragments from an earlier run cannot prefix this result.
        resultBuffer.setLength(0)
        configureParams(curEvaluator, language, category, audioPath)

        // Only READ_WORD gets the [word] prefix; every other category, listed or not, gets
        // [content]. Example: READ_WORD with "cat" gives "[word]cat".
        val evaText = when (category) {
            WelderexAppIseConstant.IseCategory.READ_SYLLABLE -> "[content]$inputText"
            WelderexAppIseConstant.IseCategory.READ_WORD -> "[word]$inputText"
            WelderexAppIseConstant.IseCategory.READ_SENTENCE -> "[content]$inputText"
            WelderexAppIseConstant.IseCategory.READ_CHAPTER -> "[content]$inputText"
            else -> "[content]$inputText"
        }
        val ret = curEvaluator.startEvaluating(evaText, null, evaluatorListener)
        WelderexLogApi.nLog(
            "$tag->onIseEvaluatorStart() language=$language category=${category.value} " +
                "inputText=$inputText evaText=$evaText ret=$ret",
        )
        // A nonzero start code is forwarded unchanged as the error code.
        if (ret != 0) {
            iseEvaluatorListener?.onError(ret, "startEvaluating failed")
        }
    }

    override fun onIseEvaluatorCancel() {
        evaluator?.cancel()
    }

    override fun onIseEvaluatorEnd() {
        // Stops only while an evaluation is running; otherwise nothing happens.
        evaluator?.takeIf { it.isEvaluating }?.stopEvaluating()
    }

    private fun configureParams(
        evaluator: SpeechEvaluator,
        language: String,
        category: WelderexAppIseConstant.IseCategory,
        audioPath: String?,
    ) {
        // Only zh_cn and en_us set ent here; any other language sets no ent value.
        when (language) {
            "zh_cn" -> evaluator.setParameter("ent", "cn_vip")
            "en_us" -> evaluator.setParameter("ent", "en_vip")
        }

        evaluator.setParameter("subject", "ise")
        evaluator.setParameter("plev", "0")
        evaluator.setParameter("ise_unite", "1")
        evaluator.setParameter("rst", "entirety")
        evaluator.setParameter("extra_ability", "syll_phone_err_msg;pitch;multi_dimension")
        evaluator.setParameter("language", language)
        evaluator.setParameter("category", category.value)
        evaluator.setParameter("text_encoding", "utf-8")
        evaluator.setParameter("vad_bos", "5000")
        evaluator.setParameter("vad_eos", "5000")
        evaluator.setParameter("speech_timeout", "-1")
        evaluator.setParameter("result_level", "complete")
        evaluator.setParameter("aue", "opus")
        evaluator.setParameter("audio_format", "wav")
        // A null or empty path falls back to the path from
        // WelderexAppFileApi.getEvaluateRecordPath(null).
        if (audioPath.isNullOrEmpty()) {
            evaluator.setParameter(
                "ise_audio_path",
                WelderexAppFileApi.getEvaluateRecordPath(null),
            )
        } else {
            evaluator.setParameter("ise_audio_path", audioPath)
        }
    }

    private val evaluatorListener: EvaluatorListener = object : EvaluatorListener {
        override fun onVolumeChanged(volume: Int, data: ByteArray?) {
            iseEvaluatorListener?.onVolumeChanged(volume)
        }

        override fun onBeginOfSpeech() {
            WelderexLogApi.nLog("[讯飞ISE][开始]")
            iseEvaluatorListener?.onBeginOfSpeech()
        }

        override fun onEndOfSpeech() {
            WelderexLogApi.nLog("[讯飞ISE][结束录音]")
            iseEvaluatorListener?.onEndOfSpeech()
        }

        override fun onResult(result: EvaluatorResult?, isLast: Boolean) {
            // Null results or strings are skipped; fragments are appended in arrival order.
            result?.resultString?.let { resultBuffer.append(it) }
            if (isLast) {
                val xml = resultBuffer.toString()
                WelderexLogApi.nLog("[讯飞ISE][结果][len=${xml.length}]")
                // A parse failure is logged and yields null, so onResult still fires with score 0
                // and the raw XML.
                val parsedResult = try {
                    XmlResultParser().parse(xml)
                } catch (e: Exception) {
                    WelderexLogApi.exception(tag, e)
                    null
                }
                val totalScore = parsedResult?.total_score ?: 0f
                iseEvaluatorListener?.onResult(totalScore, parsedResult, xml)
            }
        }

        // Events are ignored.
        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {
        }

        override fun onError(e: SpeechError?) {
            WelderexLogApi.eLog("[讯飞ISE][错误][code=${e?.errorCode} desc=${e?.errorDescription}]")
            // A null error is reported as code -1 with a null description.
            iseEvaluatorListener?.onError(e?.errorCode ?: -1, e?.errorDescription)
        }
    }
}

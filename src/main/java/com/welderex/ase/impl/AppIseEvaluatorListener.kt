/*
 * Receives the events of one evaluation session: volume changes, the start and end of speech, then
 * either a scored result with its raw XML or an error.
 */
package com.welderex.ase.impl

import com.welderex.ase.result.IseResult

/** 语音评测回调 */
interface AppIseEvaluatorListener {
    fun onVolumeChanged(volume: Int)

    fun onBeginOfSpeech()

    fun onEndOfSpeech()

    /** result 为解析后的结果，解析失败时为 null；xml 为原始结果 */
    fun onResult(totalScore: Float, result: IseResult?, xml: String)

    fun onError(code: Int, message: String?)
}

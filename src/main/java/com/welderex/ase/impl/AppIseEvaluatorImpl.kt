/*
 * Declares the speech evaluation engine's lifecycle. It is set up with a Context, then a session
 * starts, ends or is cancelled, and finally the engine is released; events go to
 * iseEvaluatorListener.
 */
package com.welderex.ase.impl

import android.content.Context
import com.welderex.ase.constant.WelderexAppIseConstant

/** 语音评测引擎 */
interface AppIseEvaluatorImpl {
    var iseEvaluatorListener: AppIseEvaluatorListener?

    fun onIseEvaluatorInit(context: Context): Boolean

    fun onIseEvaluatorStart(language: String, category: WelderexAppIseConstant.IseCategory, inputText: String, audioPath: String?)

    fun onIseEvaluatorEnd()

    fun onIseEvaluatorCancel()

    fun onIseEvaluatorRelease()
}

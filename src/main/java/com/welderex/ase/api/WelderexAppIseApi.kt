/*
 * Starts and controls iFlytek speech evaluation through one shared evaluator. onIseEvaluatorStart
 * can first check RECORD_AUDIO in a given activity. doStart then initialises the MSC SDK once
 * through ensureMscReady, creates the evaluator on first use, registers its release with the
 * application, and hands it the listener and text. Cancel and end forward to the current
 * evaluator, or log when none exists. Release drops the evaluator so that the next start builds a
 * new one.
 */
package com.welderex.ase.api

import android.Manifest
import com.welderex.ase.constant.WelderexAppIseConstant
import com.welderex.ase.impl.AppIseEvaluatorImpl
import com.welderex.ase.impl.AppIseEvaluatorListener
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppPermissionApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.base.AppDispatcherActivity
import com.welderex.framework.repo.config.AppNativeApi
import com.welderex.log.api.WelderexLogApi
import com.iflytek.cloud.SpeechUtility
import welderex.hub.IflytekIseEvaluator

object WelderexAppIseApi {

    private val tag by lazy { WelderexAppIseApi::class.java.simpleName }
    /**
     * Set only after initialisation succeeds, so a failed attempt leaves it false and the next
     * start retries.
     */
    @Volatile
    private var mscReady: Boolean = false
    private var evaluator: AppIseEvaluatorImpl? = null

    private fun getTAG(): String {
        return tag
    }

    @Synchronized
    fun onIseEvaluatorStart(
        activity: AppDispatcherActivity?, language: String, category: WelderexAppIseConstant.IseCategory,
        evaText: String, evaAudioOutputPath: String? = null, listener: AppIseEvaluatorListener
    ) {
        // Without an activity no permission check is made and evaluation starts at once.
        if (activity == null) {
            doStart(language, category, evaText, evaAudioOutputPath, listener)
        } else {
            WelderexAppPermissionApi.doSomethingWithCheckPermissionInActivity(activity,
                Manifest.permission.RECORD_AUDIO, 1003,
                {
                    // Once permission is granted, pausing the activity cancels the running
                    // evaluation.
                    activity.pauseCallback = {
                        onIseEvaluatorCancel()
                    }
                    doStart(language, category, evaText, evaAudioOutputPath, listener)
                },
                {
                    // Denial is reported with -1, the same code that doStart uses for its init
                    // failures.
                    listener.onError(-1, "RECORD_AUDIO permission denied")
                })
        }
    }

    private fun doStart(
        language: String, category: WelderexAppIseConstant.IseCategory, evaText: String,
        evaAudioOutputPath: String?, listener: AppIseEvaluatorListener
    ) {
        if (!ensureMscReady()) {
            listener.onError(-1, "iflytek MSC init failed")
            return
        }
        if (evaluator == null) {
            val iseEvaluator = IflytekIseEvaluator()
            // A failed init is not kept, so the next call creates and initialises a fresh
            // instance.
            if (!iseEvaluator.onIseEvaluatorInit(AppBaseApplication.instance())) {
                listener.onError(-1, "evaluator init failed")
                return
            }
            evaluator = iseEvaluator
            // The release callback is registered once per created evaluator, which clears the
            // field for later starts.
            AppBaseApplication.instance().addReleaseCallback {
                onIseEvaluatorRelease()
            }
        }
        // The listener is replaced on every start, so only the latest caller receives results.
        evaluator!!.iseEvaluatorListener = listener
        evaluator!!.onIseEvaluatorStart(language, category, evaText, evaAudioOutputPath)
    }

    fun onIseEvaluatorCancel() {
        evaluator?.onIseEvaluatorCancel()
            ?: WelderexLogApi.eLog("${getTAG()}->onIseEvaluatorCancel() evaluator not init")
    }

    fun onIseEvaluatorEnd() {
        evaluator?.onIseEvaluatorEnd()
            ?: WelderexLogApi.eLog("${getTAG()}->onIseEvaluatorEnd() evaluator not init")
    }

    internal fun onIseEvaluatorRelease() {
        evaluator?.onIseEvaluatorRelease()
        evaluator = null
    }

    @Synchronized
    private fun ensureMscReady(): Boolean {
        if (mscReady) return true
        val appCtx = AppBaseApplication.instance()

        // A throwing lookup becomes null, and like an empty value it aborts initialisation.
        val xfAppId = runCatching { AppNativeApi.j(WelderexAppEnvApi.getAtypeId()) }.getOrNull()
        if (xfAppId.isNullOrEmpty()) {
            WelderexLogApi.eLog("${getTAG()}->ensureMscReady() xf appid empty")
            return false
        }

        // createUtility returning null and createUtility throwing both leave mscReady false.
        mscReady = runCatching {
            SpeechUtility.createUtility(appCtx, "appid=$xfAppId")
        }.onFailure {
            WelderexLogApi.exception(getTAG(), it)
        }.getOrNull() != null

        WelderexLogApi.nLog("${getTAG()}->ensureMscReady() mscReady=$mscReady appId=$xfAppId")
        return mscReady
    }
}

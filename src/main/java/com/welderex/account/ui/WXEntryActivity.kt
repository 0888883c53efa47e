/*
 * Receives the WeChat SDK's callbacks after the app has sent it an auth, share or mini-program
 * request, and turns each result into a broadcast and, for some outcomes, a toast. The launching
 * intent, or a new one delivered to the running instance, is passed to the lazily obtained IWXAPI,
 * which calls back into onResp. onResp runs in a coroutine on the main dispatcher. For a
 * successful auth it exchanges the code for login info on an IO coroutine. It then broadcasts the
 * outcome on wx_event_receiver or mini_pro_resp_receiver and finishes the activity.
 */
package com.welderex.account.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welderex.account.repo.network.pojo.AccountWeiXinLoginEvent
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseActivity
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.constant.AppBaseConstant
import com.welderex.log.api.WelderexLogApi
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import welderex.hub.AppComponents
import welderex.hub.Analytics
import welderex.hub.R
import welderex.hub.WxConfig
import welderex.hub.WxLoginRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class WXEntryActivity : AppBaseActivity(), IWXAPIEventHandler {

    /**
     * The component lookup happens only when an intent is first handled, and initViews and
     * onNewIntent share the same IWXAPI.
     */
    private val wxApiLazy = lazy { AppComponents.instance.accountComponent().wxApi() }

    override fun getLayoutResId(): Int {
        // On devices reported as pads the orientation follows the sensor; otherwise it is left
        // unchanged.
        if (WelderexAppEnvApi.isSupportPad()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
        return R.layout.activity_wx_entry
    }

    override fun initViews() {
        try {
            val wxApi = getWxApi()
            // When there is no API, or handleIntent returns false, the activity closes at once,
            // because otherwise finish() is only reached at the end of onResp.
            if (wxApi == null || !wxApi.handleIntent(intent, this)) {
                finish()
                return
            }
        } catch (e: Exception) {
            // An exception here is only logged, so the activity stays open.
            WelderexLogApi.exception(getTag(), e)
        }
    }

    override fun initData() {
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() pointing at the latest delivery instead of the intent that
        // first launched the activity.
        setIntent(intent)
        val wxApi = getWxApi()
        wxApi?.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq) {
    }

    private fun getWxApi(): IWXAPI? = wxApiLazy.value

    override fun onResp(resp: BaseResp?) {
        if (null == resp) {
            return
        }
        // Every response is handled in one main-thread coroutine, so the network call below
        // suspends without blocking the UI, and the toast and finish() run after it returns.
        launch(Dispatchers.Main) {
            // tips stays empty for outcomes that show no message. For example, an auth cancel
            // shows nothing, while an auth denial shows wx_auth_denied.
            var tips = ""
            when (resp.type) {
                ConstantsAPI.COMMAND_SENDAUTH -> when (resp.errCode) {
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                        WelderexLogApi.nLog("wx onResp COMMAND_SENDAUTH ERR_AUTH_DENIED.")
                        tips = getString(R.string.wx_auth_denied)
                        val wxLoginIntent = Intent(AppBaseConstant.wx_event_receiver)
                        // Failure broadcasts carry no extra, so receivers can tell a failed login
                        // by the absence of wx_login_event.
                        AppBaseApplication.instance().sendBroadcast(wxLoginIntent)
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        WelderexLogApi.nLog("wx onResp COMMAND_SENDAUTH ERR_USER_CANCEL.")
                        val wxLoginIntent = Intent(AppBaseConstant.wx_event_receiver)
                        AppBaseApplication.instance().sendBroadcast(wxLoginIntent)
                    }
                    BaseResp.ErrCode.ERR_OK -> {
                        WelderexLogApi.nLog("wx onResp ERR_OK cancle.")
                        // A COMMAND_SENDAUTH type is taken to mean the response is a SendAuth.Resp
                        // carrying the authorization code.
                        val code = (resp as SendAuth.Resp).code
                        // The auth code is a credential, so only its presence is logged
                        WelderexLogApi.error(getTag(), "code received: ${!code.isNullOrEmpty()}")
                        // async followed by an immediate await only moves fetchLogin onto IO and
                        // resumes on Main with its result. An exception thrown there leaves the
                        // coroutine before the toast and finish().
                        val accessTokenInfo = async(Dispatchers.IO) {
                            WxLoginRepository.fetchLogin(WxConfig.appId, WxConfig.appSecret, code)
                        }.await()
                        // A state of 1 marks success; any other value falls through to the
                        // extra-less failure broadcast.
                        if (accessTokenInfo.state == 1) {
                            WelderexLogApi.nLog("wx onResp COMMAND_SENDAUTH ERROR_CODE_SUCCESS ERROR_CODE_SUCCESS.")
                            val wxLoginIntent = Intent(AppBaseConstant.wx_event_receiver)
                            // setPackage limits this broadcast, which carries the unionid and
                            // access token, to receivers in this app's own package.
                            wxLoginIntent.setPackage(packageName)
                            wxLoginIntent.putExtra(
                                "wx_login_event",
                                AccountWeiXinLoginEvent(
                                    accessTokenInfo.unionid,
                                    accessTokenInfo.access_token
                                )
                            )
                            // A null openid is sent as an empty string.
                            Analytics.onEvent("0063", accessTokenInfo.openid ?: "")
                            AppBaseApplication.instance().sendBroadcast(wxLoginIntent)
                        } else {
                            WelderexLogApi.nLog("wx onResp COMMAND_SENDAUTH ERROR_CODE_SUCCESS accessToken failed.")
                            val wxLoginIntent = Intent(AppBaseConstant.wx_event_receiver)
                            AppBaseApplication.instance().sendBroadcast(wxLoginIntent)
                        }
                    }
                }
                ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> when (resp.errCode) {
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        tips = getString(R.string.wx_share_cancel)
                    }
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                        tips = getString(R.string.wx_share_denied)
                    }
                    BaseResp.ErrCode.ERR_OK -> {
                        tips = getString(R.string.wx_share_success)
                        // 微信通用分享/分享成功
                        val msgBroadIntent = Intent(AppBaseConstant.wx_event_receiver)
                        // The boolean extra lets receivers on the shared action tell a share
                        // success apart from a login result.
                        msgBroadIntent.putExtra("wx_share_event", true)
                        AppBaseApplication.instance().sendBroadcast(msgBroadIntent)
                    }
                }
                ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM -> {
                    try {
                        // The safe cast yields null for any other response class, and the check
                        // below treats that like an empty extMsg, so nothing is sent.
                        val respResult = (resp as? WXLaunchMiniProgram.Resp)
                        if (!respResult?.extMsg.isNullOrEmpty()) {
                            val miniProgramRespIntent = Intent(AppBaseConstant.mini_pro_resp_receiver)
                            miniProgramRespIntent.putExtra("mini_pro_resp_event", respResult?.extMsg)
                            // Unlike the other results, this one goes through
                            // LocalBroadcastManager, so only receivers registered with it in this
                            // process get it.
                            LocalBroadcastManager.getInstance(this@WXEntryActivity).sendBroadcast(miniProgramRespIntent)
                        }
                    } catch (e: Exception) {
                        WelderexLogApi.exception(getTag(), e)
                    }
                }
            }
            if (!TextUtils.isEmpty(tips)) {
                WelderexAppUiApi.showToast(tips)
            }
            // finish() also runs for unmatched types and error codes, so each handled response
            // closes the activity.
            finish()
        }
    }
}

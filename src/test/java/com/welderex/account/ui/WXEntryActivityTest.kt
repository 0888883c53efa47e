/*
 * Robolectric tests of WXEntryActivity that feed it answers built by the WeChat SDK's own sender
 * and check the app-wide broadcasts and toasts it leaves. fromWeChat makes the intent, and answer
 * resolves it, starts the screen and idles the main looper until the screen finishes, then returns
 * every wx_event_receiver broadcast sent so far. Broadcasts and toasts accumulate within a test,
 * so later counts include earlier answers. Each test instance starts its own WxSignInServer and
 * points WxLoginRepository at it.
 */
package com.welderex.account.ui

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.welderex.account.repo.network.pojo.AccountWeiXinLoginEvent
import com.welderex.framework.base.AppDispatcherActivity
import com.welderex.framework.constant.AppBaseConstant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import welderex.hub.R
import welderex.hub.WxLoginRepository
import welderex.hub.WxSignInServer

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a fresh instance for each test, so each test gets its own server, and setting
     * baseUrl here makes fetchLogin call it.
     */
    private val server = WxSignInServer().also { WxLoginRepository.baseUrl = it.url() }

    @After
    fun tearDown() = server.stop()

    /** The intent WeChat sends with its answer, made by the SDK's own sender as WeChat's package. */
    private fun fromWeChat(resp: BaseResp): Intent {
        // Filled by startActivity below when the SDK sends.
        var sent: Intent? = null
        val weChat = object : ContextWrapper(app) {
            // The wrapper reports WeChat's package to the sender, and startActivity keeps the
            // intent instead of launching it.
            override fun getPackageName() = "com.tencent.mm"

            override fun startActivity(intent: Intent) {
                sent = intent
            }
        }
        MMessageActV2.send(weChat, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendresp"
            launchMode = 0
            bundle = Bundle().also { resp.toBundle(it) }
        })
        // The !! relies on the send above having called startActivity; the token extra is added on
        // top of what the sender set.
        return sent!!.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
    }

    /** Runs the screen on WeChat's answer until it finishes; the app-wide broadcasts it sent. */
    private fun answer(resp: BaseResp): List<Intent> {
        val intent = fromWeChat(resp)
        // targetActivity is set for an activity alias, so this checks that the intent resolves to
        // an alias whose real class is WXEntryActivity.
        assertEquals(WXEntryActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.targetActivity)
        val screen = Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
        // Up to 200 rounds of idling plus a 20 ms sleep, about 4 s, give work that finishes off
        // the main looper time before the screen finishes.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            // broadcastIntents holds every broadcast of the test so far, not only this answer's.
            if (screen.isFinishing) return shadowOf(app).broadcastIntents.filter { it.action == AppBaseConstant.wx_event_receiver }
            Thread.sleep(20)
        }
        throw AssertionError("the screen did not finish")
    }

    private fun auth(errCode: Int, code: String? = null) = SendAuth.Resp().apply { this.errCode = errCode; this.code = code }

    @Test
    fun loginCodeIsExchangedAndTheEventBroadcast() {
        val event = answer(auth(BaseResp.ErrCode.ERR_OK, "code-1")).single().getSerializableExtra("wx_login_event") as AccountWeiXinLoginEvent
        assertTrue(event.access_token!!.startsWith("token_"))
        assertTrue(event.unionid!!.startsWith("union_"))
    }

    @Test
    fun failedExchangeBroadcastsNoLoginEvent() {
        // An empty code gives exactly one broadcast, and it carries no login event.
        assertNull(answer(auth(BaseResp.ErrCode.ERR_OK, "")).single().getSerializableExtra("wx_login_event"))
        // With the server stopped the exchange fails. The 2 counted are this answer's broadcast
        // plus the earlier one from the empty code.
        server.stop()
        assertEquals(2, answer(auth(BaseResp.ErrCode.ERR_OK, "code-2")).count { !it.hasExtra("wx_login_event") })
    }

    @Test
    fun deniedToastsAndBroadcastsCancelOnlyBroadcasts() {
        // Denied gives one broadcast and a toast. Cancel adds a second broadcast but no toast, so
        // the toast count stays 1.
        assertEquals(1, answer(auth(BaseResp.ErrCode.ERR_AUTH_DENIED)).size)
        assertEquals(app.getString(R.string.wx_auth_denied), ShadowToast.getTextOfLatestToast())
        assertEquals(2, answer(auth(BaseResp.ErrCode.ERR_USER_CANCEL)).size)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun shareAnswersToastAndSuccessBroadcasts() {
        fun share(errCode: Int) = answer(SendMessageToWX.Resp().apply { this.errCode = errCode })
        // Share answers broadcast only on success, and each of the three shows its own toast.
        assertEquals(emptyList<Intent>(), share(BaseResp.ErrCode.ERR_USER_CANCEL))
        assertEquals(app.getString(R.string.wx_share_cancel), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Intent>(), share(BaseResp.ErrCode.ERR_AUTH_DENIED))
        assertEquals(app.getString(R.string.wx_share_denied), ShadowToast.getTextOfLatestToast())
        assertTrue(share(BaseResp.ErrCode.ERR_OK).single().getBooleanExtra("wx_share_event", false))
        assertEquals(app.getString(R.string.wx_share_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun miniProgramAnswerReachesThePage() {
        val page = Robolectric.buildActivity(AppDispatcherActivity::class.java).setup().get()
        val messages = mutableListOf<String>()
        page.addMiniProRespListener { messages.add(it) }
        // The extMsg is expected to reach the page's listener unchanged once the main looper
        // idles.
        answer(WXLaunchMiniProgram.Resp().apply { extMsg = "{\"paid\":true}" })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("{\"paid\":true}"), messages)
    }

    @Test
    fun intentNotFromWeChatFinishesTheScreen() {
        // A plain intent carries none of WeChat's data.
        val intent = Intent().setComponent(ComponentName(app, WXEntryActivity::class.java))
        // The screen is expected to be finishing already when setup returns.
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get().isFinishing)
    }
}

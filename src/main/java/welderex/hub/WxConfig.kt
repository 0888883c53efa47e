package welderex.hub

import com.welderex.framework.repo.config.AppNativeApi

/** WeChat open platform credentials, from the app's key source. */
object WxConfig {
    val appId: String by lazy { AppNativeApi.j("wx_app_id") }
    val appSecret: String by lazy { AppNativeApi.j("wx_app_secret") }
}

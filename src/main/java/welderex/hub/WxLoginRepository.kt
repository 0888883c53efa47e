/*
 * Builds the access_token url on baseUrl and runs it synchronously on NetClientHub's default
 * client, then maps the JSON answer into WxAccessTokenInfo. Because execute blocks, fetchLogin
 * must not run on Android's main thread.
 */
package welderex.hub

import com.welderex.log.api.WelderexLogApi
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/** Exchanges a WeChat sign-in code for an access token at the sign-in server. */
object WxLoginRepository {
    private const val TAG = "WxLoginRepository"

    /** The sign-in server's base address: a setting. */
    @Volatile
    var baseUrl = "https://api.weixin.qq.com/"

    /** state is 1 when a token came back. */
    class WxAccessTokenInfo(val state: Int, val unionid: String?, val access_token: String?, val openid: String?)

    fun fetchLogin(appId: String, appSecret: String, code: String?): WxAccessTokenInfo {
        val url = baseUrl.toHttpUrl().newBuilder().addPathSegments("sns/oauth2/access_token")
            .addQueryParameter("appid", appId)
            .addQueryParameter("secret", appSecret)
            .addQueryParameter("code", code)
            .addQueryParameter("grant_type", "authorization_code")
            .build()
        return try {
            // An empty or non-JSON body makes JSONObject throw, which lands in the catch below.
            NetClientHub.defaultHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                val json = JSONObject(response.body?.string().orEmpty())
                // Missing or empty fields become null, and state is 1 only when access_token is
                // present.
                fun text(name: String) = json.optString(name).ifEmpty { null }
                WxAccessTokenInfo(if (text("access_token") != null) 1 else 0, text("unionid"), text("access_token"), text("openid"))
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
            // Exceptions from the call or the parsing are logged and turned into state 0 with all
            // fields null.
            WxAccessTokenInfo(0, null, null, null)
        }
    }
}

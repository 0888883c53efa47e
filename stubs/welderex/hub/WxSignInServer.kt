/*
 * Stand-in for the WeChat sign-in server's access-token endpoint, which can't be had here: a small
 * HTTP server on loopback. GET /sns/oauth2/access_token with an appid, a secret and a non-empty
 * code answers a token, an openid and a unionid made from them; anything else answers an error.
 * Point WxLoginRepository.baseUrl at url().
 */
package welderex.hub

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

class WxSignInServer {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/sns/oauth2/access_token") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val appId = query["appid"].orEmpty()
            val code = query["code"].orEmpty()
            val answer = if (appId.isNotEmpty() && query["secret"].orEmpty().isNotEmpty() && code.isNotEmpty()) {
                JSONObject().put("access_token", "token_" + TextKeys.keyOf("$appId:$code")).put("expires_in", 7200)
                    .put("openid", "openid_" + TextKeys.keyOf(appId).take(12)).put("unionid", "union_" + TextKeys.keyOf(code).take(12))
            } else {
                JSONObject().put("errcode", 40029).put("errmsg", "invalid code")
            }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun url(): String = "http://${server.address.hostString}:${server.address.port}/"

    fun stop() = server.stop(0)
}

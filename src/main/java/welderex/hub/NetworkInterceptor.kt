/*
 * Logs each network exchange's method, url, status code and elapsed milliseconds at debug level
 * under NetHelper's tag, then returns the response unchanged.
 */
package welderex.hub

import com.welderex.log.api.WelderexLogApi
import okhttp3.Interceptor
import okhttp3.Response

/** Logs each exchange on the wire: method, url, code and time taken. */
class NetworkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val begin = System.currentTimeMillis()
        // The log line comes after proceed, so a call that throws here is not logged.
        val response = chain.proceed(request)
        WelderexLogApi.debug(
            NetHelper.tag(NetClientHub.helper),
            "[net] ${request.method} ${request.url} code=${response.code} consume=${System.currentTimeMillis() - begin}",
        )
        return response
    }
}

/*
 * Rewrites each outgoing request with a User-Agent of the app's package name and the Android
 * release, replacing any User-Agent already set.
 */
package welderex.hub

import android.os.Build
import com.welderex.framework.base.AppBaseApplication
import okhttp3.Interceptor
import okhttp3.Response

/** Adds the app's common headers to every request. */
class CommonInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("User-Agent", "${AppBaseApplication.getContext().packageName} Android/${Build.VERSION.RELEASE}")
            .build()
        return chain.proceed(request)
    }
}

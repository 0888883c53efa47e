package welderex.hub

import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/** TLS trust of the DNS client: the platform's, unless trustManager is set. */
class SslConfigurator private constructor() {
    @Volatile
    var trustManager: X509TrustManager? = null

    fun configure(builder: OkHttpClient.Builder) {
        val manager = trustManager ?: return
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(manager), null) }
        builder.sslSocketFactory(context.socketFactory, manager)
    }

    companion object {
        val instance by lazy { SslConfigurator() }
    }
}

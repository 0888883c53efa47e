/*
 * Provides shared OkHttp client factories and the helper used by the network callbacks. Each
 * client property is a lambda, so every call builds a new client. defaultHttpClient and
 * longTimeoutHttpClient start from NetHelper.createClient and set 30 s connect and 300 s timeouts
 * respectively. dnsHttpClient is built from scratch with 10 s timeouts, interceptors, custom DNS,
 * a multi-domain hostname verifier and settings from SslConfigurator.
 */
package welderex.hub

import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestDns
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import okhttp3.OkHttpClient

internal object NetClientHub {
    internal val cpuCountProvider: () -> Int = { Runtime.getRuntime().availableProcessors() }
    internal val classNameProvider: () -> String = { NetClientHub::class.java.simpleName }
    /**
     * A single NetHelper instance that NetFileCallback and StreamReadCallback use for log tags and
     * response recording.
     */
    internal val helper: NetHelper = NetHelper()

    internal val defaultHttpClient: () -> OkHttpClient = {
        NetHelper.createClient(helper)
            .newBuilder()
            .connectTimeout(30 * 1000L, TimeUnit.MILLISECONDS)
            .build()
    }

    internal val dnsHttpClient: () -> OkHttpClient = {
        OkHttpClient.Builder().apply {
            connectTimeout(10 * 1000L, TimeUnit.MILLISECONDS)
            readTimeout(10 * 1000L, TimeUnit.MILLISECONDS)
            writeTimeout(10 * 1000L, TimeUnit.MILLISECONDS)
            // A random ping interval of 50 to 54 seconds is chosen each time a client is built.
            pingInterval((50L..54L).random(), TimeUnit.SECONDS)
            retryOnConnectionFailure(true)
            addInterceptor(CommonInterceptor())
            dns(WelderexRequestDns())
            addNetworkInterceptor(NetworkInterceptor())
            // Every verification is logged at error level before it is checked.
            hostnameVerifier { hostname, session ->
                WelderexLogApi.error(NetHelper.tag(helper), "HostnameVerifier() hostname=$hostname")
                // welderex.cn hosts are verified under their welderex.com name
                if (hostname.startsWith("welderex.cn")) {
                    val alterDomain = hostname.replace("welderex.cn", "welderex.com")
                    return@hostnameVerifier HttpsURLConnection.getDefaultHostnameVerifier()
                        .verify(alterDomain, session)
                }
                // Accept the session if it is valid for the same api on any alternative domain
                val apiName = WelderexRequestDns.getInstance().getApiByHost(hostname)
                val alterDomains = DomainConfig.instance.getAlterDomains()
                // Returns true at the first alternative host the session is valid for; each
                // failure is logged and the loop continues.
                for (alterDomain in alterDomains) {
                    // Example: for api "chat" and domain "example.org" the host checked is
                    // "chat.example.org".
                    val alterHost = "$apiName.$alterDomain"
                    if (HttpsURLConnection.getDefaultHostnameVerifier().verify(alterHost, session)) {
                        WelderexLogApi.nLog("[dns] verify() success hostname=$hostname alterDomain=$alterHost")
                        return@hostnameVerifier true
                    }
                    WelderexLogApi.error(NetHelper.tag(helper), "[dns] verify() failed hostname=$hostname alterDomain=$alterHost")
                }
                // With no matching alternative, or an empty domain list, the original hostname
                // alone decides the result.
                return@hostnameVerifier HttpsURLConnection.getDefaultHostnameVerifier()
                    .verify(hostname, session)
            }
            SslConfigurator.instance.configure(this)
        }.build()
    }

    internal val longTimeoutHttpClient: () -> OkHttpClient = {
        NetHelper.createClient(helper)
            .newBuilder()
            .connectTimeout(300 * 1000L, TimeUnit.MILLISECONDS)
            .readTimeout(300 * 1000L, TimeUnit.MILLISECONDS)
            .writeTimeout(300 * 1000L, TimeUnit.MILLISECONDS)
            .build()
    }
}

package welderex.hub

import com.welderex.log.api.WelderexLogApi
import okhttp3.OkHttpClient
import okhttp3.Response

/** Shared by NetClientHub's clients: their base client, their log tag, and what responses tell. */
class NetHelper {
    private val baseClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(CommonInterceptor())
            .addNetworkInterceptor(NetworkInterceptor())
            .build()
    }
    private val tag: String by lazy { NetClientHub.classNameProvider() }

    companion object {
        fun createClient(helper: NetHelper): OkHttpClient = helper.baseClient

        fun tag(helper: NetHelper): String = helper.tag

        /** The server's clock, from the Date header, corrects the log's time stamps. */
        fun recordResponse(helper: NetHelper, response: Response) {
            val serverDate = response.headers.getDate("Date") ?: return
            WelderexLogApi.setDelta(serverDate.time - System.currentTimeMillis())
        }
    }
}

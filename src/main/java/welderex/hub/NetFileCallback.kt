/*
 * Handles the outcome of a file request, logs the elapsed time, and passes the URL to the callback
 * with either the body bytes or null. A network failure, an empty body or a non-success code all
 * give null.
 */
package welderex.hub

import com.welderex.log.api.WelderexLogApi
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class NetFileCallback(
    private val url: String,
    private val callback: (String, ByteArray?) -> Unit,
    private val startTime: Long,
    private val isDsdJpeg: Boolean,
) : Callback {
    /**
     * The failure message is logged and null is reported, so the caller always gets one callback.
     */
    override fun onFailure(call: Call, e: IOException) {
        WelderexLogApi.error(
            NetHelper.tag(NetClientHub.helper),
            "requestNetFile()->$url onFailure() error=${e.message}",
        )
        callback(url, null)
    }

    override fun onResponse(call: Call, response: Response) {
        WelderexLogApi.debug(
            NetHelper.tag(NetClientHub.helper),
            "requestNetFile() url=$url response protocol=${response.protocol} contentType=${response.body?.contentType()}",
        )
        NetHelper.recordResponse(NetClientHub.helper, response)
        // bytes() reads the whole body into memory.
        val bytes = response.body?.bytes()
        val rspLen = bytes?.size ?: 0
        WelderexLogApi.uLog(
            "requestNetFile(${System.currentTimeMillis() - startTime})->" +
                "$url isDsdJpeg=$isDsdJpeg response=${response.code} rsp len=$rspLen",
        )
        if (rspLen > 0 && response.isSuccessful) {
            // DSD jpeg payloads carry two extra bytes at each end
            val resultBytes = if (isDsdJpeg) {
                // Example: a 10-byte body becomes copyOfRange(2, 8), which is the six bytes at
                // indices 2 to 7.
                bytes!!.copyOfRange(2, rspLen - 2)
            } else {
                bytes
            }
            callback(url, resultBytes)
        } else {
            callback(url, null)
        }
    }
}

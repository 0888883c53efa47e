/*
 * Reads a streamed response as a sequence of framed blocks and delivers each processed block to
 * onData. Failures and bad responses go to onError, unless the call was canceled. Each header is
 * checked against the magic, and the content is read in full. It is then passed with the apk id
 * and the signer's ts to AppNcNativeApi.a, and only non-null results are forwarded. The loop ends
 * at end of stream on a block boundary, or when the call is canceled.
 */
package welderex.hub

import com.welderex.log.api.WelderexLogApi
import com.welderex.request.repo.AppNcNativeApi
import com.welderex.request.repo.AppRequestNativeApi
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class StreamReadCallback(
    private val onError: (Throwable) -> Unit,
    private val startTime: Long,
    private val url: String,
    private val signer: RequestSigner,
    private val onData: (ByteArray) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // A canceled call is only logged, so callers get no error for their own cancel.
        if (call.isCanceled()) {
            WelderexLogApi.iLog("[agent] requestStream() canceled by user")
        } else {
            WelderexLogApi.exception(NetHelper.tag(NetClientHub.helper), e, "[agent] requestStream() onFailure")
            onError(e)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response and its stream on every exit path, including the early returns.
        response.use {
            WelderexLogApi.uLog(
                "[agent] requestStream(${System.currentTimeMillis() - startTime}) url=$url response=${response.code}",
            )
            if (!response.isSuccessful) {
                WelderexLogApi.eLog("[agent] requestStream() failed code=${response.code}")
                onError(IOException("Unexpected code $response"))
                return
            }
            val inputStream = response.body?.byteStream()
            if (inputStream == null) {
                onError(IOException("Response body is null"))
                return
            }
            try {
                // Each block: 4-byte magic "haid", 2-byte big-endian length, then the content
                val headerBuffer = ByteArray(6)
                // ts is read once and reused for every block.
                val ts = signer.config()["ts"]
                val magicBytes = "haid".toByteArray(Charsets.UTF_8)
                WelderexLogApi.debug(NetHelper.tag(NetClientHub.helper), "requestStream() onReady()")
                // Cancellation is checked between blocks, not while a read is blocked.
                while (!call.isCanceled()) {
                    var totalHeaderRead = 0
                    // read may return fewer bytes than requested, so this loops until all six
                    // header bytes are in.
                    while (totalHeaderRead < 6) {
                        val read = inputStream.read(headerBuffer, totalHeaderRead, 6 - totalHeaderRead)
                        if (read == -1) {
                            // End of stream before any header byte means normal completion; end of
                            // stream inside a header is an error.
                            if (totalHeaderRead != 0) {
                                throw IOException(
                                    "[agent] requestStream() Unexpected end of stream while reading header",
                                )
                            }
                            WelderexLogApi.debug(
                                NetHelper.tag(NetClientHub.helper),
                                "requestStream() onComplete()",
                            )
                            return
                        }
                        totalHeaderRead += read
                    }
                    // Only bytes 0 to 3 are compared; bytes 4 and 5 hold the length.
                    if (!(0 until 4).all { headerBuffer[it] == magicBytes[it] }) {
                        val msg = "[agent] requestStream() url=$url block magic mismatch."
                        WelderexLogApi.eLog(msg)
                        throw IOException(msg)
                    }
                    // Example: bytes 0x01 0x2C give (1 shl 8) or 44 = 300; the masks treat
                    // negative bytes as 0 to 255, so lengths range from 0 to 65535.
                    val contentLen = ((headerBuffer[4].toInt() and 0xFF) shl 8) or
                        (headerBuffer[5].toInt() and 0xFF)
                    val contentBuffer = ByteArray(contentLen)
                    var totalContentRead = 0
                    while (totalContentRead < contentLen) {
                        val read = inputStream.read(
                            contentBuffer,
                            totalContentRead,
                            contentLen - totalContentRead,
                        )
                        // A short read at end of stream is caught by the check below.
                        if (read == -1) break
                        totalContentRead += read
                    }
                    if (totalContentRead < contentLen) {
                        throw IOException(
                            "[agent] requestStream() Unexpected end of stream while reading content",
                        )
                    }
                    val chatBytes = AppNcNativeApi.a(
                        contentBuffer,
                        AppRequestNativeApi.getApkId(),
                        ts,
                    )
                    // Null results are dropped without an error.
                    if (chatBytes != null) {
                        onData(chatBytes)
                    }
                }
            } catch (e: Exception) {
                // Errors from cancellation, found by the call state or a "Canceled" message, are
                // only logged.
                if (!call.isCanceled() && "Canceled" != e.message) {
                    WelderexLogApi.exception(
                        NetHelper.tag(NetClientHub.helper),
                        e,
                        "[agent] requestStream() read error",
                    )
                    onError(e)
                } else {
                    WelderexLogApi.iLog("[agent] requestStream() loop canceled")
                }
            }
        }
    }
}

/*
 * Adapts request progress events to an optional callback of bytes written and content length,
 * dropping the done flag.
 */
package welderex.hub

import com.welderex.request.listener.WelderexRequestProgressListener

class DownloadProgressAdapter(
    private val callback: ((Long, Long) -> Unit)?,
) : WelderexRequestProgressListener {
    override fun onRequestProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
        callback?.invoke(bytesWritten, contentLength)
    }
}

package welderex.hub

/** Signs one request; its config carries the time ("ts", in seconds) the request was signed at. */
class RequestSigner(private val ts: Long = System.currentTimeMillis() / 1000) {
    fun config(): Map<String, String> = mapOf("ts" to ts.toString())
}

/*
 * Tests the app's OkHttp layer against MockWebServer: file fetches through NetFileCallback, framed
 * streaming through StreamReadCallback, the DNS client's host mapping and certificate check, and
 * the progress adapters. Callbacks run on OkHttp's threads, so each puts its result into the
 * events queue, which the test polls with a timeout. A stream is a run of blocks, each holding a
 * four-character magic, a 2-byte big-endian length and that many content bytes; every whole block
 * reaches onData on its own.
 */
package welderex.hub

import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestDns
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Headers
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val server = MockWebServer()
    /**
     * Holds callback results of any type: ByteArray or String data, the string none for a null
     * file, or the exception passed to onError.
     */
    private val events = LinkedBlockingQueue<Any>()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Waits up to 5 s, so a callback that never fires fails the test instead of hanging it; gives
     * null on timeout.
     */
    private fun next(): Any? = events.poll(5, TimeUnit.SECONDS)

    private fun request(path: String = "/") = Request.Builder().url(server.url(path)).build()

    /**
     * The length counts UTF-8 bytes, not characters: 两个 has 2 characters but a length of 6.
     */
    private fun block(content: String, magic: String = "haid") = content.toByteArray().let { Buffer().writeUtf8(magic).writeShort(it.size).write(it) }

    private fun stream(body: Buffer) = NetClientHub.longTimeoutHttpClient().newCall(request("/agent")).also {
        // The response is queued before the call is made, so the server already has it when the
        // request arrives.
        server.enqueue(MockResponse().setBody(body))
        it.enqueue(StreamReadCallback({ e -> events.put(e) }, 0, server.url("/agent").toString(), RequestSigner(), { b -> events.put(String(b)) }))
    }

    @Test
    fun fileReachesTheCallbackTrimmedAndTheServerClockCorrectsTheLog() {
        val threeDays = 3L * 24 * 3600 * 1000
        val serverClock = Headers.Builder().add("Date", Date(System.currentTimeMillis() + threeDays)).build()
        // The body's first two and last two bytes are expected to be dropped, leaving 10, 20, 30
        // for the callback.
        server.enqueue(MockResponse().setHeaders(serverClock).setBody(Buffer().write(byteArrayOf(-1, -40, 10, 20, 30, -1, -39))))
        val url = server.url("/a.jpg").toString()
        NetClientHub.defaultHttpClient().newCall(request("/a.jpg")).enqueue(NetFileCallback(url, { _, b -> events.put(b ?: "none") }, 0, true))
        assertArrayEquals(byteArrayOf(10, 20, 30), next() as ByteArray)
        // The default client is expected to send its own User-Agent.
        assertTrue(server.takeRequest().getHeader("User-Agent")!!.startsWith("welderex.hub Android/"))

        val app = RuntimeEnvironment.getApplication()
        // The log is expected to keep the clock delta taken from the response's Date header, three
        // days ahead, even across this initAppLog; the date of the new line shows it.
        WelderexLogApi.initAppLog(app, { true }, { "" }, { "" })
        WelderexLogApi.nLog("after response")
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + threeDays))
        assertTrue(File(app.filesDir, "log/app.log").readLines().last().startsWith(day))
        // Resets the global delta so later tests stamp with the local clock.
        WelderexLogApi.setDelta(0)
    }

    @Test
    fun failedFetchGivesNull() {
        server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))
        // Started explicitly so the url below names a fixed port; the second fetch to that port
        // after shutdown then fails to connect.
        server.start()
        val url = server.url("/gone").toString()
        NetClientHub.defaultHttpClient().newCall(request("/gone"))
            .enqueue(NetFileCallback(url, { _, b -> events.put(b ?: "none") }, 0, false))
        // A 404 body is not delivered: the callback gets null.
        assertEquals("none", next())
        server.shutdown()
        NetClientHub.defaultHttpClient().newCall(Request.Builder().url(url).build())
            .enqueue(NetFileCallback(url, { _, b -> events.put(b ?: "none") }, 0, false))
        assertEquals("none", next())
    }

    @Test
    fun haidBlocksReachOnDataOneByOne() {
        stream(block("one").apply { writeAll(block("两个")) })
        assertEquals("one", next())
        assertEquals("两个", next())
        // An end of stream right after a whole block adds no event, so no error is reported.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun wrongMagicOrCutBlockEndsInOnError() {
        // The second block's magic differs, so onError follows the first block's data.
        stream(block("one").apply { writeAll(block("x", "hai!")) })
        assertEquals("one", next())
        assertTrue((next() as IOException).message!!.contains("magic mismatch"))
        // The header claims 10 content bytes, but only 3 follow before the body ends.
        stream(Buffer().writeUtf8("haid").writeShort(10).writeUtf8("abc"))
        assertTrue((next() as IOException).message!!.contains("while reading content"))
    }

    @Test
    fun cancelledStreamReportsNoError() {
        val body = block("one").apply { repeat(50) { writeAll(block("more")) } }
        // Throttling sends 10 bytes every 100 ms; the first 9-byte block arrives in the first
        // chunk, so the call is still reading when cancelled.
        server.enqueue(MockResponse().setBody(body).throttleBody(10, 100, TimeUnit.MILLISECONDS))
        val call = NetClientHub.longTimeoutHttpClient().newCall(request())
        call.enqueue(StreamReadCallback({ e -> events.put(e) }, 0, "", RequestSigner(), { b -> events.put(String(b)) }))
        assertEquals("one", next())
        call.cancel()
        // Until 500 ms pass with no event, any event that still arrives must be a more block; the
        // cancel must not surface as an IOException in onError.
        assertTrue(generateSequence { events.poll(500, TimeUnit.MILLISECONDS) }.all { it == "more" })
    }

    /**
     * Serves HTTPS with a certificate for certifiedHost signed by a fresh CA, installs a trust
     * manager holding that CA on SslConfigurator, and maps the requested host to the mock server,
     * so the hostname check decides the outcome.
     */
    private fun fetchOverDns(certifiedHost: String): Result<Int> {
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val cert = HeldCertificate.Builder().addSubjectAlternativeName(certifiedHost).signedBy(root).build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.enqueue(MockResponse().setBody("ok"))
        server.start()
        SslConfigurator.instance.trustManager = HandshakeCertificates.Builder().addTrustedCertificate(root.certificate).build().trustManager
        WelderexRequestDns.hosts["api.welderex.cn"] = server.hostName
        return runCatching {
            // The port is the server's own, since the mapping replaces only the host name.
            NetClientHub.dnsHttpClient().newCall(Request.Builder().url("https://api.welderex.cn:${server.port}/").build()).execute().code
        }
    }

    @Test
    fun dnsClientAcceptsTheSameApiOnAnAlternateDomain() {
        // The certificate names the same api host under a different domain from the one requested,
        // and the call still gets 200.
        assertEquals(200, fetchOverDns("api.welderex.com").getOrThrow())
    }

    @Test
    fun dnsClientRefusesAnotherApi() {
        // A certificate for a different host under the same domain fails verification with
        // SSLPeerUnverifiedException.
        assertTrue(fetchOverDns("other.welderex.com").exceptionOrNull() is SSLPeerUnverifiedException)
    }

    @Test
    fun adaptersRelayProgress() {
        val seen = mutableListOf<Pair<Long, Long>>()
        DownloadProgressAdapter { done, total -> seen.add(done to total) }.onRequestProgress(5, 10, false)
        ProgressCallbackAdapter { done, total -> seen.add(done to total) }.onRequestProgress(10, 10, true)
        // A null callback is ignored without throwing, so only the two earlier adapters add pairs
        // to the expected list.
        ProgressCallbackAdapter(null).onRequestProgress(1, 1, true)
        assertEquals(listOf(5L to 10L, 10L to 10L), seen)
    }
}

/*
 * Tests Web against a MockWebServer: ranged downloads that resume or refuse, the per-host cookie
 * store, HTTP errors carried as DetailedError, and the jsonAfter and https helpers. Each test
 * queues responses in the order the code will request them, and stop shuts the server down after
 * each test.
 */
package com.norralor.horizon.net

import com.norralor.horizon.R
import com.norralor.horizon.model.DetailedError
import com.norralor.horizon.model.FetchError
import com.norralor.horizon.model.Platform
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebTest {
    private val server = MockWebServer()
    /**
     * 100,000 bytes cycling from 0 to 250, so a misplaced offset shows up in the content check.
     */
    private val bytes = ByteArray(100_000) { (it % 251).toByte() }
    private val file = File.createTempFile("download", ".bin")

    @After
    fun stop() = server.shutdown()

    /**
     * A 206 reply carrying the bytes from the given offset to the end, with a matching
     * Content-Range header.
     */
    private fun part(from: Int) = MockResponse().setResponseCode(206)
        .setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
        .setBody(Buffer().write(bytes, from, bytes.size - from))

    @Test
    fun rangedDownloadResumesAfterABrokenTransfer() = runBlocking {
        // MockWebServer cuts this body halfway, after 50,000 bytes, so the second request must
        // resume at 50,000.
        server.enqueue(part(0).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        server.enqueue(part(50_000))
        val progress = mutableListOf<Float>()
        Web.download(server.url("/video").toString(), Platform.YOUTUBE, file) { progress += it }
        assertTrue(bytes.contentEquals(file.readBytes()))
        // Requests go in chunks of 10,485,760 bytes (10 × 1024 × 1024): the first asks for
        // 0-10485759, and the resumed request keeps the same end.
        assertEquals("bytes=0-10485759", server.takeRequest().getHeader("Range"))
        assertEquals("bytes=50000-10485759", server.takeRequest().getHeader("Range"))
        assertEquals(1f, progress.last())
    }

    @Test
    fun aWholeFileForALaterRangeIsRefused() = runBlocking {
        server.enqueue(part(0).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        // A 200 with the whole file answers the resumed range request, and download must reject it
        // rather than append it.
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        try {
            Web.download(server.url("/video").toString(), Platform.BILIBILI, file) {}
            fail()
        } catch (e: DetailedError) {
            assertEquals(R.string.err_download, (e.error as FetchError).res)
            // The 0.1 MB is the 100,000-byte total.
            assertTrue(e.detail, e.detail.startsWith("Stopped after 0.0 MB of 0.1 MB, in range 1."))
        }
    }

    @Test
    fun cookiesAreKeptPerHostAndReplacedByName() = runBlocking {
        server.enqueue(MockResponse().addHeader("Set-Cookie", "a=1").addHeader("Set-Cookie", "b=2"))
        server.enqueue(MockResponse().addHeader("Set-Cookie", "a=3"))
        server.enqueue(MockResponse())
        repeat(3) { Web.page(server.url("/").toString(), null) }
        server.takeRequest(); server.takeRequest()
        // a=3 replaced a=1 and moved after b=2, which kept its place.
        assertEquals("b=2; a=3", server.takeRequest().getHeader("Cookie"))
        // cookieHeader gives the same header for another path on the same host.
        assertEquals("b=2; a=3", Web.cookieHeader(server.url("/x").toString()))
    }

    @Test
    fun httpFailuresCarryTheirCode() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(404))
        val e = runCatching { Web.page(server.url("/").toString(), Platform.X) }.exceptionOrNull() as DetailedError
        // The 404 is the FetchError's single argument.
        assertEquals(404, (e.error as FetchError).args.single())
    }

    @Test
    fun jsonAfterAndHttps() {
        val html = """<script>window._DATA = {"a":{"b":1}};</script><p>"""
        assertEquals(1, Web.jsonAfter(html, "window._DATA = ")!!.obj("a")!!.optInt("b"))
        assertNull(Web.jsonAfter(html, "window._OTHER = "))
        // Truncated JSON after the marker gives null rather than throwing.
        assertNull(Web.jsonAfter("""<script>window._DATA = {"a":</script>""", "window._DATA = "))
        assertEquals("https://a.com/x", Web.https("http://a.com/x"))
        // Both http and protocol-relative links become https, and blank input gives null.
        assertEquals("https://a.com/x", Web.https("//a.com/x"))
        assertNull(Web.https(" "))
    }
}

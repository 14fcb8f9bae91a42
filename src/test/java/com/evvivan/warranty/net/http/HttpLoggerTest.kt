/*
 * HttpLogger's own rules: bodies are logged in full below the size cap and only summarised above it,
 * long entries are split into pieces of at most 3800 characters, the caller still reads the whole
 * body, an IO failure is logged and rethrown, and a disabled logger writes nothing.
 */
package com.evvivan.warranty.net.http

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.IOException

/**
 * Sends real requests to a MockWebServer through an OkHttp client that has the logger as an
 * interceptor, then reads what was logged under tag "T" from Robolectric's ShadowLog. Each
 * assertion joins or counts those entries, while the call itself must still return the full body.
 * The second test shuts the server down early to force an IO failure.
 */
@RunWith(RobolectricTestRunner::class)
class HttpLoggerTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        ShadowLog.clear()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * The body is read through the client, so each test also checks that logging did not use up
     * the response.
     */
    private fun call(logger: HttpLogger, request: Request) =
        OkHttpClient.Builder().addInterceptor(logger).build().newCall(request).execute().use { it.body!!.string() }

    /**
     * Only entries under the logger's tag are read, and ShadowLog is cleared between scenarios so
     * each scenario sees only its own entries.
     */
    private fun entries() = ShadowLog.getLogsForTag("T").map { it.msg }

    private fun post(body: String) = Request.Builder().url(server.url("/p")).header("X-Trace", "7")
        .post(body.toRequestBody("text/plain".toMediaType())).build()

    @Test
    fun `bodies are logged below the cap, summarised above it, split into pieces, and stay readable`() {
        server.enqueue(MockResponse().setBody("好的 ok"))
        // With a cap of 32, both "hi 你好" and "好的 ok" are 9 bytes in UTF-8, so both are logged in
        // full.
        assertEquals("好的 ok", call(HttpLogger("T", maxBodyLogSize = 32), post("hi 你好")))
        val small = entries().joinToString("\n")
        assertTrue(small, small.contains("→ POST ${server.url("/p")}\nHeaders (1):\nX-Trace: 7\n\n请求体:\nhi 你好"))
        assertTrue(small, small.contains("响应体:\n好的 ok\n└──────── HTTP END ────"))

        ShadowLog.clear()
        val big = "x".repeat(64)
        server.enqueue(MockResponse().setBody(big))
        assertEquals(big, call(HttpLogger("T", maxBodyLogSize = 32), post("y".repeat(40))))
        val skipped = entries().joinToString("\n")
        // The 40-byte request exceeds the cap of 32, so only its length and content type are
        // logged; toRequestBody added the charset to text/plain.
        assertTrue(skipped, skipped.contains("[Body 过大跳过] length=40 bytes, type=text/plain; charset=utf-8"))
        assertTrue(skipped, skipped.contains("[Body 过大跳过] length=64 bytes"))
        assertFalse(skipped.contains("xxxx") || skipped.contains("yyyy"))

        ShadowLog.clear()
        // 9000 letters cycling from a to z; the default logger must log this body in full, yet no
        // entry may exceed 3800 characters.
        val long = (0 until 9000).map { 'a' + it % 26 }.joinToString("")
        server.enqueue(MockResponse().setBody(long))
        assertEquals(long, call(HttpLogger("T"), Request.Builder().url(server.url("/long")).build()))
        val pieces = entries()
        assertEquals(4, pieces.size)
        assertTrue(pieces.all { it.length <= 3800 })
        // The body needs at least three pieces (9000 / 3800 rounds up to 3); joining every entry
        // after the first rebuilds it, so the split keeps every character in order.
        assertTrue(pieces.drop(1).joinToString("").contains(long))
    }

    @Test
    fun `an IO failure is logged and rethrown, and a disabled logger writes nothing`() {
        server.enqueue(MockResponse().setBody("quiet"))
        assertEquals("quiet", call(HttpLogger("T", enabled = false), Request.Builder().url(server.url("/q")).build()))
        assertTrue(entries().isEmpty())

        val url = server.url("/down")
        // The server is stopped before the call, so the connection fails and the interceptor sees
        // an IOException.
        server.shutdown()
        assertThrows(IOException::class.java) { call(HttpLogger("T"), Request.Builder().url(url).build()) }
        val log = entries().joinToString("\n")
        assertTrue(log, log.contains("IO 异常") && log.contains(url.toString()))
        // A failed call is logged without the normal HTTP END footer.
        assertFalse(log.contains("HTTP END"))
    }
}

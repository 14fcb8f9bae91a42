/*
 * Intercepts every OkHttp call and writes the request line, headers and body to logcat before
 * passing the request on. After the call returns, it writes the response status, elapsed time,
 * headers and body. If the call throws an IOException, it writes the elapsed time, URL and
 * exception instead. Request and response blocks are framed by dividers and split into entries of
 * at most CHUNK_LOG_SIZE characters. Bodies whose declared length exceeds the size cap are
 * summarized by length and type instead of being read.
 */
package com.evvivan.warranty.net.http

import android.util.Log
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * 网络请求日志拦截器（自维护，不依赖 OkHttp 的 HttpLoggingInterceptor）
 *
 * - 请求 / 响应带头脚分隔符，便于 logcat 视觉定位
 * - 按 [CHUNK_LOG_SIZE] 字符分块写入 logcat
 * - Body 超过 [maxBodyLogSize]（默认 2MB）时不读取，只记录长度与类型
 * - IO 异常也会记录（耗时、URL 与异常信息）
 */
class HttpLogger(
    private val tag: String = DEFAULT_TAG,
    private val enabled: Boolean = true,
    private val maxBodyLogSize: Long = DEFAULT_MAX_BODY_LOG_SIZE,
) : Interceptor {

    companion object {
        const val DEFAULT_TAG = "HttpLogger"
        private const val HEADER_DIVIDER = "┌──────── HTTP ────────"
        private const val FOOTER_DIVIDER = "└──────── HTTP END ────"
        /**
         * A 9000-character message is written as three entries of 3800, 3800 and 1400 characters.
         */
        private const val CHUNK_LOG_SIZE = 3800
        private const val DEFAULT_MAX_BODY_LOG_SIZE = 2L * 1024 * 1024
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // When disabled, the request passes straight through with no timing, buffering or logging.
        if (!enabled) return chain.proceed(chain.request())

        val request = chain.request()
        // Timing starts before logRequest, so the elapsed time also includes formatting and
        // writing the request log.
        val startNs = System.nanoTime()

        logRequest(request)

        return try {
            val response = chain.proceed(request)
            val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
            // The response is returned as-is, because logResponse only reads a clone of the
            // buffered body.
            logResponse(response, tookMs)
            response
        } catch (e: IOException) {
            val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
            logChunked(
                "→→→ IO 异常（耗时 $tookMs ms） ${request.url}" +
                        "\n异常信息: ${e.javaClass.simpleName} - ${e.message}"
            )
            // Only IOException is caught and logged here, and it is rethrown unchanged; in that
            // case no footer divider is written.
            throw e
        }
    }

    private fun logRequest(request: Request) {
        val sb = StringBuilder()
        sb.append("→ ").append(request.method).append(' ').append(request.url).append('\n')

        val headers = request.headers
        sb.append("Headers (${headers.size}):\n")
        for (i in 0 until headers.size) {
            sb.append(headers.name(i)).append(": ").append(headers.value(i)).append('\n')
        }

        request.body?.let { body ->
            sb.append("\n请求体:\n")
            sb.append(formatRequestBody(body))
        }
        // Only the header divider is added here; logResponse appends the matching footer.
        logChunked("$HEADER_DIVIDER\n${sb.toString().trimEnd()}\n")
    }

    private fun logResponse(response: Response, tookMs: Long) {
        val sb = StringBuilder()
        sb.append("← ")
            .append(response.code).append(' ')
            .append(response.message.ifBlank { "OK" }).append(' ')
            .append(response.request.url)
            .append(" (耗时 ").append(tookMs).append(" ms)").append('\n')

        val headers = response.headers
        sb.append("Headers (${headers.size}):\n")
        for (i in 0 until headers.size) {
            sb.append(headers.name(i)).append(": ").append(headers.value(i)).append('\n')
        }

        response.body?.let { body ->
            sb.append("\n响应体:\n")
            sb.append(formatResponseBody(body))
        }
        logChunked(sb.toString().trimEnd() + "\n$FOOTER_DIVIDER")
    }

    private fun formatRequestBody(body: RequestBody): String {
        // An unknown length is reported as -1, so such bodies are always read; only declared
        // lengths above the cap (default 2,097,152 bytes) are skipped.
        if (body.contentLength() > maxBodyLogSize) {
            return "[Body 过大跳过] length=${body.contentLength()} bytes, type=${body.contentType()}"
        }
        return try {
            val buffer = Buffer()
            // The body is copied into an in-memory buffer. Any Throwable from writing or decoding
            // becomes a placeholder line, so logging never fails the call.
            body.writeTo(buffer)
            buffer.readString(pickCharset(body.contentType()))
        } catch (e: Throwable) {
            "[无法读取 Body] ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    private fun formatResponseBody(body: ResponseBody): String {
        if (body.contentLength() > maxBodyLogSize) {
            return "[Body 过大跳过] length=${body.contentLength()} bytes, type=${body.contentType()}"
        }
        return try {
            val source = body.source()
            // This buffers the whole remaining source. Reading from a clone leaves the source
            // buffer intact for the caller that consumes the body later.
            source.request(Long.MAX_VALUE)
            source.buffer.clone().readString(pickCharset(body.contentType()))
        } catch (e: Throwable) {
            "[无法读取 Body] ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /**
     * Falls back to UTF-8 when there is no content type or it has no charset parameter.
     */
    private fun pickCharset(contentType: MediaType?) =
        contentType?.charset() ?: Charsets.UTF_8

    /** 按 [CHUNK_LOG_SIZE] 分块写 logcat，长 Body 能完整展示 */
    private fun logChunked(msg: String) {
        if (msg.length <= CHUNK_LOG_SIZE) {
            Log.println(Log.INFO, tag, msg)
            return
        }
        var offset = 0
        while (offset < msg.length) {
            // coerceAtMost keeps the last chunk inside the string bounds.
            val end = (offset + CHUNK_LOG_SIZE).coerceAtMost(msg.length)
            Log.println(Log.INFO, tag, msg.substring(offset, end))
            offset = end
        }
    }
}

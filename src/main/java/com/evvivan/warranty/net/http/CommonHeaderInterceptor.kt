/*
 * Adds the headers every request to the backend shares: JSON as the accepted type, and the client
 * platform and OS version. A header the request already carries is left as it is, so a single call
 * can still override one. NetworkManager adds this interceptor after HttpLogger, so these headers
 * do not appear in the logged request.
 */
package com.evvivan.warranty.net.http

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * 公共请求头拦截器
 */
class CommonHeaderInterceptor : Interceptor {

    companion object {
        const val HEADER_ACCEPT = "Accept"
        const val HEADER_PLATFORM = "X-Platform"
        const val HEADER_OS_VERSION = "X-OS-Version"

        private const val ACCEPT_JSON = "application/json"
        private const val PLATFORM_ANDROID = "android"
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        val common = listOf(
            HEADER_ACCEPT to ACCEPT_JSON,
            HEADER_PLATFORM to PLATFORM_ANDROID,
            HEADER_OS_VERSION to (Build.VERSION.RELEASE ?: "")
        )
        common.forEach { (name, value) ->
            if (request.header(name) == null && value.isNotEmpty()) builder.header(name, value)
        }
        return chain.proceed(builder.build())
    }
}

/*
 * Job 15: after init, createService gives a Retrofit service whose calls reach the server with the
 * common headers (a header the call sets itself wins) and are logged, request and response, by
 * HttpLogger; gson() is the instance the converter uses; before init both fail.
 */
package com.evvivan.warranty.net.http

import android.os.Build
import com.google.gson.Gson
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {

    data class DeviceDto(val name: String)

    interface DeviceApi {
        @GET("devices/{id}")
        fun device(@Path("id") id: String): Call<DeviceDto>

        @Headers("Accept: text/plain")
        @GET("ping")
        fun ping(): Call<ResponseBody>
    }

    /**
     * Robolectric's application instance, which is passed to NetworkManager.init both in the test
     * and again in tearDown.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test instance gets a fresh server. Responses are served in the order they were
     * enqueued, and takeRequest hands back the recorded requests in the same order.
     */
    private val server = MockWebServer()

    /**
     * NetworkManager is a Kotlin object, so its state outlives a single test. Resetting it and
     * then calling init(app) without a base URL leaves it initialised, so later tests do not hit
     * the IllegalStateException that this test provokes on purpose.
     */
    @After
    fun tearDown() {
        server.shutdown()
        NetworkManager.resetForTest()
        NetworkManager.init(app)
    }

    @Test
    fun `a created service sends the common headers and its calls are logged both ways`() {
        // Resetting here makes the uninitialised-state checks independent of whatever earlier
        // tests left behind.
        NetworkManager.resetForTest()
        assertThrows(IllegalStateException::class.java) { NetworkManager.createService<DeviceApi>() }
        assertThrows(IllegalStateException::class.java) { NetworkManager.gson() }

        // The two responses are queued in the order the calls are made below: JSON for device(),
        // then plain text for ping().
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("""{"name":"Kettle"}"""))
        server.enqueue(MockResponse().setBody("pong"))
        // server.url("/api/") ends in a slash, so Retrofit resolves the relative path
        // "devices/{id}" with id d1 to /api/devices/d1, which is checked below.
        NetworkManager.init(app, server.url("/api/").toString())
        // The log is cleared after init, so the checks below see only what the two calls logged.
        ShadowLog.clear()

        val api = NetworkManager.createService<DeviceApi>()
        assertEquals(DeviceDto("Kettle"), api.device("d1").execute().body())
        val recorded = server.takeRequest()
        assertEquals("/api/devices/d1", recorded.path)
        assertEquals("application/json", recorded.getHeader("Accept"))
        assertEquals("android", recorded.getHeader("X-Platform"))
        assertEquals(Build.VERSION.RELEASE, recorded.getHeader("X-OS-Version"))

        // Every message under HttpLogger's tag is joined into one string, so each check is a
        // substring match that holds however the logger splits its output across calls.
        val log = ShadowLog.getLogsForTag(HttpLogger.DEFAULT_TAG).joinToString("\n") { it.msg }
        assertTrue(log, log.contains("→ GET ${server.url("/api/devices/d1")}"))
        // Only the text up to the duration is matched, because the elapsed time changes from run
        // to run.
        assertTrue(log, log.contains("← 200 OK ${server.url("/api/devices/d1")} (耗时 "))
        assertTrue(log, log.contains("响应体:\n{\"name\":\"Kettle\"}\n└──────── HTTP END ────"))

        assertEquals("pong", api.ping().execute().body()!!.string())
        // This is the second recorded request, ping. Its Accept comes from its own @Headers
        // annotation, not the common application/json.
        assertEquals("text/plain", server.takeRequest().getHeader("Accept"))

        // The private retrofit field is read by reflection because NetworkManager exposes no
        // accessor, which ties the test to that field name.
        val retrofit = NetworkManager::class.java.getDeclaredField("retrofit").apply { isAccessible = true }.get(NetworkManager) as Retrofit
        // single() also asserts that exactly one Gson converter factory is registered.
        val factory = retrofit.converterFactories().filterIsInstance<GsonConverterFactory>().single()
        val converterGson = GsonConverterFactory::class.java.getDeclaredField("gson").apply { isAccessible = true }.get(factory) as Gson
        // assertSame checks identity: gson() must return the very instance the converter holds,
        // not an equal copy.
        assertSame(converterGson, NetworkManager.gson())
    }
}

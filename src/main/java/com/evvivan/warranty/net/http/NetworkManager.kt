/*
 * Holds one process-wide OkHttpClient, Retrofit and Gson, built once by init, which createService
 * and gson read afterwards. init is synchronized and returns early once it has succeeded, so later
 * calls with other arguments have no effect. The volatile flag is set only after all three fields
 * are assigned, so readers on other threads that see it true also see the built objects. Calling
 * createService or gson before init fails with IllegalStateException rather than an
 * uninitialized-property error.
 */
package com.evvivan.warranty.net.http

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 网络层入口
 *
 * 用法：
 * ```kotlin
 * // Application.onCreate 调用
 * NetworkManager.init(this)
 *
 * // 业务调用
 * val api = NetworkManager.createService<SomeApi>()
 * ```
 *
 * 设计：
 * - 单例（object）+ 显式 init() 严格初始化
 * - 拦截器顺序固定：[HttpLogger] → [CommonHeaderInterceptor]
 * - 超时：connect 10s，read/write 15s，call 30s
 *
 * 不暴露 [okHttpClient] / [retrofit] 给上层：业务统一通过 [createService] 拿 API 接口。
 */
object NetworkManager {

    /**
     * Written last in init, so it acts as the publish point for the lateinit fields.
     */
    @Volatile private var initialized = false

    private lateinit var okHttpClient: OkHttpClient
    private lateinit var retrofit: Retrofit
    private lateinit var gson: Gson

    /**
     * 初始化（必须在 Application.onCreate 中调用）。
     *
     * @param context Application context；目前未直接使用。
     * @param baseUrl 后台根域，必须以 / 结尾。
     * @param enableLog 是否启用 HttpLogger。Release 包建议关闭（避免泄露敏感字段）。
     */
    @Synchronized
    fun init(
        @Suppress("UNUSED_PARAMETER") context: Context,
        baseUrl: String = "https://partner.example/api/",
        enableLog: Boolean = true,
    ) {
        if (initialized) return

        // Gson 用 lenient 模式
        gson = GsonBuilder().setLenient().create()

        // 拦截器顺序：日志在前，公共头在后
        val interceptors: List<Interceptor> = buildList {
            // Interceptors run in the order added, so HttpLogger logs the request before
            // CommonHeaderInterceptor can change it. Any changes that interceptor makes will not
            // appear in the logged request.
            if (enableLog) add(HttpLogger())
            add(CommonHeaderInterceptor())
        }

        // Connect, read and write limits apply to each step separately, while callTimeout caps the
        // whole call at 30 seconds.
        okHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .apply { interceptors.forEach { addInterceptor(it) } }
            .build()

        // Retrofit rejects a base URL whose path does not end in a slash, so a bad value fails
        // here.
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        initialized = true
    }

    /**
     * 通过接口类创建 Service 实例。
     *
     * @throws IllegalStateException 未先调用 [init]
     */
    fun <T : Any> createService(serviceClass: Class<T>): T {
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        // Each call builds a new proxy for the interface on the shared Retrofit.
        return retrofit.create(serviceClass)
    }

    /** Kotlin reified 版：`NetworkManager.createService<SomeApi>()` */
    inline fun <reified T : Any> createService(): T = createService(T::class.java)

    /** 仅测试用 */
    @Synchronized
    fun resetForTest() {
        // Only the flag is cleared; the next init rebuilds and reassigns all three fields.
        initialized = false
    }

    /**
     * 共享的 Gson 实例（与 [createService] 内部用的是同一个）。
     *
     * 业务层需要把后台返回的 String 字段转 Map 时使用，保证解析配置与网络反序列化一致。
     *
     * @throws IllegalStateException 未先调用 [init]
     */
    fun gson(): Gson {
        check(initialized) { "NetworkManager 必须先 init() 后才能使用 gson()" }
        // This is the same instance passed to GsonConverterFactory, so parsing behaves like
        // response deserialization, including lenient mode.
        return gson
    }
}

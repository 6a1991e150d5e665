/*
 * Builds one shared Retrofit/OkHttp stack for the app's API and holds the login token that
 * requests carry. Each request first passes headerInterceptor, which sets the Content-Type,
 * Version, Authorization and device headers. It then passes TokenInvalidInterceptor, which checks
 * responses for code 10401, and finally the two logging interceptors. Retrofit is built lazily on
 * first use of api, getInstance or createService, so the setup is fixed from then on. Network IO
 * failures reach callers as an IOException with one fixed message.
 */
package com.example.dkchat.api

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.example.dkchat.DKChatApplication
import com.example.dkchat.LoginActivity
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.UserManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val TAG = "DKChat-DEBUG"
    /**
     * Seconds, applied alike to the connect, read and write timeouts.
     */
    private const val TIMEOUT = 60L

    /**
     * Read once when the object initialises, so the dkchat.baseUrl system property must be set
     * before RetrofitClient is first touched; Retrofit requires this value to end with a slash.
     */
    val BASE_URL: String = System.getProperty("dkchat.baseUrl") ?: "https://api.chat-service.example/xapi/"

    // 用户Token
    private var userToken: String = ""

    /**
     * 读取安装包版本失败时，HTTP 头 `Version` 使用的默认版本号。
     */
    private const val DEFAULT_REQUEST_VERSION_NAME: String = "1.3.5"

    /**
     * 用于接口请求头 `Version` 的版本号：优先用当前安装包的 versionName，读取失败或为空时用 [DEFAULT_REQUEST_VERSION_NAME]。
     */
    fun installedVersionNameForRequests(): String {
        // Runs for every request for the Version header, and again for the device-token call; any
        // exception falls back to the default.
        return try {
            val context = DKChatApplication.instance.applicationContext
            // API 33 added the PackageInfoFlags overload, and older releases only have the
            // int-flags form, hence the branch.
            val info = if (Build.VERSION.SDK_INT >= 33) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // A null or whitespace-only versionName such as "  " trims to empty and also falls
            // back to the default.
            info.versionName?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_REQUEST_VERSION_NAME
        } catch (_: Exception) {
            DEFAULT_REQUEST_VERSION_NAME
        }
    }

    // 头部拦截器：动态设置Content-Type
    // 要点：遇到 multipart/form-data 不覆盖 Content-Type
    private val headerInterceptor = Interceptor { chain ->
        val original = chain.request()
        // Copies the request so headers can be replaced; the method and body are reattached
        // unchanged when the request is rebuilt below.
        val builder = original.newBuilder()
        
        // 关键：判断当前请求是否为 multipart/form-data（文件上传）
        // - 如果是，则保留其原始 Content-Type（包含 boundary），不要再改写为 application/json
        // - 如果不是（普通表单/JSON），仍然统一声明为 application/json
        val contentType: MediaType? = original.body?.contentType()
        // Example: multipart/form-data; boundary=abc matches and keeps its boundary, while
        // application/json; charset=utf-8, or a request with no body, does not match and gets
        // plain application/json.
        val isMultipart = contentType?.type == "multipart" && contentType.subtype == "form-data"
        
        FileLogger.d(TAG, "RetrofitClient 请求Content-Type: $contentType")
        FileLogger.d(TAG, "RetrofitClient Content-Type type: ${contentType?.type}")
        FileLogger.d(TAG, "RetrofitClient Content-Type subtype: ${contentType?.subtype}")
        FileLogger.d(TAG, "RetrofitClient 是否为multipart: $isMultipart")
        
        if (!isMultipart) {
            // 普通请求：设置为 application/json
            builder.header("Content-Type", "application/json")
            FileLogger.d(TAG, "RetrofitClient 设置Content-Type为application/json")
        } else {
            // multipart/form-data 请求：保持原始 Content-Type（包含 boundary）
            FileLogger.d(TAG, "RetrofitClient 跳过设置Content-Type，保持multipart")
        }

        // 透传设备信息到服务端
        // 注意：只有在updateDeviceToken接口时才添加设备信息头
        try {
            // 检查是否是updateDeviceToken接口
            if (original.url.encodedPath.contains("/app/user/updateDeviceToken")) {
                val brand = Build.BRAND ?: ""
                val model = Build.MODEL ?: ""
                val appVersion = installedVersionNameForRequests()
                val osVersion = Build.VERSION.RELEASE ?: ""
                
                builder.header("DeviceBrand", brand)
                builder.header("DeviceModel", model)
                builder.header("DeviceVersion", appVersion)
                builder.header("DeviceSystemVersion", osVersion)

                // 另追加一份仅首字母大写的键
                builder.header("Devicebrand", brand)
                builder.header("Devicemodel", model)
                builder.header("Deviceversion", appVersion)
                builder.header("Devicesystemversion", osVersion)

                FileLogger.d(TAG, "RetrofitClient 添加设备信息头: brand=$brand, model=$model, appVer=$appVersion, osVer=$osVersion")
            }
        } catch (e: Exception) {
            // A failure here only stops the device headers that were not yet set; the request
            // still goes out.
            FileLogger.e(TAG, "RetrofitClient 设置设备信息头异常: ${e.message}")
        }

        // 始终携带版本号头
        builder.header("Version", installedVersionNameForRequests())

        // 添加Authorization头（如果存在用户token）
        if (userToken.isNotEmpty()) {
            // Sent as the raw token string, with no scheme prefix added here.
            builder.header("Authorization", userToken)
            FileLogger.d(TAG, "RetrofitClient 添加Authorization头: ${userToken.take(10)}...")
        }
        
        val request = builder.method(original.method, original.body).build()
        try {
            // proceed runs the rest of the chain, so failures from the later interceptors and from
            // the network arrive here too.
            chain.proceed(request)
        } catch (e: java.net.UnknownHostException) {
            FileLogger.e(TAG, "网络请求失败(UnknownHost): ${e.message}")
            throw IOException("网络连接异常, 请检查网络连接状态")
        } catch (e: java.net.SocketTimeoutException) {
            FileLogger.e(TAG, "网络请求超时: ${e.message}")
            throw IOException("网络连接异常, 请检查网络连接状态")
        } catch (e: java.io.IOException) {
            // UnknownHostException and SocketTimeoutException are IOExceptions, so this clause
            // catches every other IO failure. That includes the IOException LoggingInterceptor
            // rethrows, so a DNS failure is logged twice: first with its own cause, then here as a
            // plain IO error.
            FileLogger.e(TAG, "网络请求IO异常: ${e.message}")
            // Callers always see this fixed message, and the original exception is not attached as
            // its cause.
            throw IOException("网络连接异常, 请检查网络连接状态")
        }
    }

    // 延迟初始化Retrofit实例
    private val retrofit: Retrofit by lazy {
        // Interceptors run in the order added, so TokenInvalidInterceptor and both loggers see the
        // final headers, and headerInterceptor's catch wraps failures from all of them.
        FileLogger.d(TAG, "RetrofitClient 初始化Retrofit")
        
        // 创建 OkHttp 客户端
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(headerInterceptor) // 添加头部拦截器（首先执行）
            .addInterceptor(TokenInvalidInterceptor()) // 处理 code=10401：退出登录并跳转登录页
            .addInterceptor(LoggingInterceptor()) // 添加日志拦截器
            .addInterceptor(HttpLoggingInterceptor().apply {
                // BASIC logs only the request and response lines; bodies are logged by
                // LoggingInterceptor instead.
                level = HttpLoggingInterceptor.Level.BASIC
            })
            .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
            .build()
        FileLogger.d(TAG, "RetrofitClient 配置完成，BASE_URL: $BASE_URL, TIMEOUT: ${TIMEOUT}s")

        // enqueue callbacks are posted to the main looper and must not block it; execute() returns
        // on the calling thread regardless.
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            // GsonConverterFactory：把 JSON String <-> 对象互转
            // 输入（请求）：@Body RequestDTO 自动序列化为 {"key":"value"}
            // 输出（响应）：ResponseDTO 反序列化；依赖 Gson 默认忽略未知字段，后端多字段不影响
            .addConverterFactory(GsonConverterFactory.create())
            // Callbacks run on the main thread, as Retrofit does on Android, also where it can't tell it runs on Android (Robolectric)
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
    }

    // 延迟初始化ApiService接口实例
    val api: ApiService by lazy {
        // Cached by lazy, so every caller shares one ApiService proxy on the same retrofit.
        FileLogger.d(TAG, "RetrofitClient 创建ApiService")
        retrofit.create(ApiService::class.java)
    }

    // 方法：设置和清除用户Token
    fun setUserToken(token: String) {
        FileLogger.d(TAG, "RetrofitClient 设置用户token: ${token.take(10)}...")
        // Takes effect for requests that reach headerInterceptor after this write; calls already
        // past it keep the old header.
        userToken = token
    }

    fun clearUserToken() {
        FileLogger.d(TAG, "RetrofitClient 清除用户token")
        // An empty string is the no-token state, in which headerInterceptor omits Authorization.
        userToken = ""
    }

    fun getUserToken(): String {
        return userToken
    }

    // 访问器：获取Retrofit实例
    fun getInstance(): Retrofit {
        FileLogger.d(TAG, "RetrofitClient getInstance被调用")
        // Calling this forces the lazy Retrofit build if it has not run yet.
        return retrofit
    }

    fun <T> createService(serviceClass: Class<T>): T {
        FileLogger.d(TAG, "RetrofitClient 创建服务: ${serviceClass.simpleName}")
        // Unlike api, nothing is cached: each call runs retrofit.create again.
        return retrofit.create(serviceClass)
    }

    /**
     * 日志拦截器（使用FileLogger打印详细日志）
     * 重点：在真正发送请求前/收到响应后打印 URL、请求/响应内容等
     */
    private class LoggingInterceptor : Interceptor {
        /**
         * Logs the method, URL, masked headers and a copy of any text body, then the timing and up
         * to 8 KiB of the response; the response itself is returned untouched.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            val startTime = System.currentTimeMillis()

            // 1. 打印请求的完整URL
            FileLogger.d(TAG, "RetrofitClient 发送请求: ${originalRequest.method} ${originalRequest.url}")
            // 日志中隐去Authorization的值
            val loggedHeaders = originalRequest.headers.newBuilder().apply {
                // Only the logged copy is masked; the request passed on still carries the real
                // token.
                if (originalRequest.header("Authorization") != null) set("Authorization", "***")
            }.build()
            FileLogger.d(TAG, "RetrofitClient 请求头: $loggedHeaders")

            // 2. 打印请求的JSON参数（主要适用于 text/* 或 json/xml 等文本类型）
            val requestBody = originalRequest.body
            val requestContentType = requestBody?.contentType()
            val contentType = requestContentType?.type ?: ""
            val subtype = requestContentType?.subtype ?: ""
            // Example: application/json matches on subtype and text/plain on type, while image/png
            // and multipart/form-data match nothing, so uploads are never buffered for the log.
            val isTextLike = contentType.equals("text", true) || subtype.contains("json", true) ||
                subtype.contains("xml", true) || subtype.contains("html", true) || subtype.contains("plain", true)
            if (requestBody != null && isTextLike) {
                val buffer = Buffer()  // 缓冲区
                try {
                    // 把请求体写入buffer读取一份副本，实际发送仍使用 originalRequest
                    requestBody.writeTo(buffer)
                    // Only the local buffer copy is drained; proceed still sends originalRequest
                    // with its own body.
                    val requestJson = buffer.readUtf8()
                    FileLogger.d(TAG, "RetrofitClient 请求体($requestContentType): $requestJson")
                } catch (e: Exception) {
                    FileLogger.d(TAG, "RetrofitClient 读取请求体失败: ${e.message}")
                }
            } else {
                FileLogger.d(TAG, "RetrofitClient 请求体非文本或为空，跳过打印。Content-Type=$requestContentType")
            }

            // 3. 发送请求并获取响应
            try {
                val response = chain.proceed(originalRequest)
                // Measured from before body logging until the response headers arrive, so it
                // excludes the time to download the body.
                val responseTime = System.currentTimeMillis() - startTime

                // 4. 打印响应内容
                FileLogger.d(TAG, "RetrofitClient 收到响应: ${response.code} (耗时: ${responseTime}ms)")
                FileLogger.d(TAG, "RetrofitClient 响应头: ${response.headers}")

                // 5. 打印响应的JSON参数（不消费原始Body流，使用peekBody读取有限内容用于日志）
                val responseBody = response.body
                val responseContentType = responseBody?.contentType()
                val respType = responseContentType?.type ?: ""
                val respSubtype = responseContentType?.subtype ?: ""
                val respIsTextLike = respType.equals("text", true) || respSubtype.contains("json", true) ||
                    respSubtype.contains("xml", true) || respSubtype.contains("html", true) || respSubtype.contains("plain", true)
                if (responseBody != null && respIsTextLike) {
                    // peekBody copies at most 8192 bytes and leaves the real stream for the Gson
                    // converter; longer bodies appear truncated in the log.
                    val snapshot = response.peekBody(1024 * 8).string()
                    FileLogger.d(TAG, "RetrofitClient 响应体($responseContentType): $snapshot")
                } else {
                    FileLogger.d(TAG, "RetrofitClient 响应体非文本或为空，跳过打印。Content-Type=$responseContentType")
                }

                return response
            } catch (e: java.net.UnknownHostException) {
                FileLogger.e(TAG, "网络请求失败(UnknownHost): ${e.message}")
                // The specific exception type is lost here: headerInterceptor next sees a plain
                // IOException.
                throw IOException("网络连接异常, 请检查网络连接状态")
            } catch (e: java.net.SocketTimeoutException) {
                FileLogger.e(TAG, "网络请求超时: ${e.message}")
                throw IOException("网络连接异常, 请检查网络连接状态")
            } catch (e: java.io.IOException) {
                FileLogger.e(TAG, "网络请求IO异常: ${e.message}")
                throw IOException("网络连接异常, 请检查网络连接状态")
            }
        }
    }

    /**
     * 识别后台登录检测失败 code=10401：不在登录页时退出登录并跳转登录页。
     */
    private class TokenInvalidInterceptor : Interceptor {
        private val TAG = "DKChat-DEBUG"

        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // The response is inspected only after it arrives and is always returned, even for
            // 10401, so the caller still receives it.
            val response = chain.proceed(request)

            try {
                // 检查响应体 JSON 字段：{"code":10401,...}
                val responseBody = response.body
                val responseContentType = responseBody?.contentType()
                val respType = responseContentType?.type ?: ""
                val respSubtype = responseContentType?.subtype ?: ""
                val respIsTextLike = respType.equals("text", true) || respSubtype.contains("json", true) ||
                    respSubtype.contains("xml", true) || respSubtype.contains("html", true) || respSubtype.contains("plain", true)
                if (responseBody != null && respIsTextLike) {
                    // 不消费主流，peek 读取有限内容
                    val snapshot = response.peekBody(1024 * 16).string()
                    // A body that is not a JSON object, or has no code, yields -1. With the
                    // 16384-byte peek, a longer JSON response is cut off, fails to parse and is
                    // never treated as 10401.
                    val code: Int = try {
                        val obj = JSONObject(snapshot)
                        if (obj.has("code")) obj.optInt("code", -1) else -1
                    } catch (e: Exception) {
                        -1
                    }

                    if (code == 10401) {
                        val onLoginPage = try {
                            // If currentActivity throws, the app counts as not on the login page
                            // and the logout goes ahead.
                            DKChatApplication.instance.currentActivity() is LoginActivity
                        } catch (_: Exception) {
                            false
                        }
                        if (onLoginPage) {
                            FileLogger.d(TAG, "当前已在登录页，忽略code=10401跳转")
                            // Returning here leaves the shared flag untouched, so a later 10401
                            // from another screen is still handled.
                            return response
                        }

                        FileLogger.w(TAG, "检测到业务码10401，触发全局登出并跳转登录页")

                        // The class-object lock makes the test-and-set of the UserManager flag
                        // atomic across OkHttp threads. Of several concurrent 10401 responses,
                        // only the first to take the lock finds it unset and runs logout and
                        // navigation.
                        val firstToHandle = synchronized(TokenInvalidInterceptor::class.java) {
                            val unset = !UserManager.userTokenInvalidNeedsReloginPrompt
                            if (unset) UserManager.userTokenInvalidNeedsReloginPrompt = true
                            unset
                        }
                        if (firstToHandle) {
                            try {
                                val appContext = DKChatApplication.instance.applicationContext
                                // Runs on the OkHttp thread that received the response; only the
                                // Activity launch is posted to the main looper.
                                UserManager.logout(appContext, null, false)
                                Handler(Looper.getMainLooper()).post {
                                    try {
                                        val intent = Intent(appContext, LoginActivity::class.java)
                                        // NEW_TASK is required to start an Activity from the
                                        // application context, and CLEAR_TASK removes the existing
                                        // task's activities before LoginActivity starts.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        appContext.startActivity(intent)
                                        FileLogger.i(TAG, "已因code=10401跳转至登录页")
                                    } catch (e: Exception) {
                                        FileLogger.e(TAG, "跳转登录页失败: ${e.message}")
                                    }
                                }
                            } catch (e: Exception) {
                                // A logout failure is only logged; this interceptor leaves the
                                // flag set, so repeated 10401 responses keep being skipped.
                                FileLogger.e(TAG, "处理code=10401时异常: ${e.message}")
                            }
                        } else {
                            FileLogger.d(TAG, "code=10401已标记，忽略重复跳转")
                        }
                    }
                }
            } catch (e: Exception) {
                // Inspection errors never fail the call; the response falls through to the normal
                // return below.
                FileLogger.e(TAG, "TokenInvalidInterceptor 解析响应体异常: ${e.message}")
            }

            return response
        }
    }
}

package server.backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import server.im.ImServer
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Stand-in for the app's HTTP backend (RetrofitClient.BASE_URL and the AI chat URL of AiChatActivity),
 * which can't be had here: a small HTTP server on 127.0.0.1 doing each called endpoint's work on
 * in-memory data, in the backend's reply form {"code":10000,"msg":..,"data":..}. Accounts are registered
 * with the IM server stand-in (server.im.ImServer), which hands out their IM tokens.
 */
object BackendServer {
    const val OK = 10000
    const val FAIL = 10001
    const val TOKEN_INVALID = 10401
    const val TOKEN_DAYS = 7

    internal val gson = Gson()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var port = 0

    @Volatile internal var db = Store()

    /** Latest app version announced by app/checkVersion; null = the version the client sends. */
    @Volatile var latestVersion: String? = null

    private val routes: Map<String, (Req) -> Any?> by lazy { accountRoutes + contentRoutes + serviceRoutes }

    val baseUrl: String get() = "http://127.0.0.1:$port/xapi/"

    /** Starts the server once (later calls return the same URL) and points the app's settings at it. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            val loopback = InetAddress.getLoopbackAddress()
            // A restart keeps the earlier port when it can, so clients built against it still reach us.
            val s = try {
                HttpServer.create(InetSocketAddress(loopback, port), 0)
            } catch (e: BindException) {
                HttpServer.create(InetSocketAddress(loopback, 0), 0)
            }
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
            s.executor = pool
            s.createContext("/xapi/") { handle(it) }
            s.start()
            server = s
            executor = pool
            port = s.address.port
        }
        System.setProperty("dkchat.baseUrl", baseUrl)
        System.setProperty("dkchat.aiChatUrl", baseUrl + "app/user/ai/chat")
        return baseUrl
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Forgets all accounts, sessions, codes and stored data, and the IM server's state built on them. */
    fun reset() {
        db = Store()
        latestVersion = null
        ImServer.reset()
    }

    /** The SMS code last sent to [phone] and not used yet. */
    fun smsCodeFor(phone: String): String? = db.smsCodes[phone]

    /** Creates an account as registration does (password as typed; stored as the md5 hex the app sends); returns its account. */
    fun createAccount(phone: String, password: String, nickname: String): String =
        register(phone, md5(password), nickname).account

    @Synchronized
    internal fun register(phone: String, md5Password: String, nickname: String): Account {
        if (db.byPhone(phone) != null) fail("该手机号已注册")
        var number: String
        do {
            number = (1 + random.nextInt(9)).toString() + (1..9).joinToString("") { random.nextInt(10).toString() }
        } while (db.accounts.containsKey(number))
        val account = Account(db.ids.incrementAndGet().toLong(), number, phone, md5Password, nickname)
        db.accounts[number] = account
        ImServer.registerUser(number, nickname, "")
        return account
    }

    internal fun newSmsCode(phone: String): String =
        String.format("%06d", random.nextInt(1_000_000)).also { db.smsCodes[phone] = it }

    /** Checks and uses up the code sent to [phone]. */
    internal fun useSmsCode(phone: String, code: String) {
        if (code.isEmpty() || !db.smsCodes.remove(phone, code)) fail("验证码错误或已过期")
    }

    internal fun newSession(account: String): String {
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        db.sessions[token] = Session(account, System.currentTimeMillis() + TOKEN_DAYS * 86_400_000L)
        return token
    }

    /** The account a live token belongs to, or null for a missing, unknown or expired token. */
    internal fun userFor(token: String?): Account? {
        val session = db.sessions[token ?: return null] ?: return null
        if (session.expiresAt < System.currentTimeMillis()) {
            db.sessions.remove(token)
            return null
        }
        return db.accounts[session.account]
    }

    internal fun storeFile(bytes: ByteArray, ext: String, contentType: String): String {
        val name = "f${db.ids.incrementAndGet()}.$ext"
        db.files[name] = StoredFile(bytes, contentType)
        return baseUrl + "files/" + name
    }

    internal fun storedFile(url: String): StoredFile? =
        if (url.startsWith(baseUrl + "files/")) db.files[url.substringAfterLast('/')] else null

    internal fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    internal fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.removePrefix("/xapi/")
            val file = db.files[path.removePrefix("files/")]
            if (ex.requestMethod == "GET" && path.startsWith("files/") && file != null) {
                ex.responseHeaders.add("Content-Type", file.contentType)
                ex.sendResponseHeaders(200, file.bytes.size.toLong())
                ex.responseBody.write(file.bytes)
                return
            }
            val route = routes["${ex.requestMethod} $path"]
                ?: return reply(ex, 404, envelope(404, "接口不存在", null))
            val req = Req(ex)
            val result = try {
                if (path.startsWith("app/user/") && path != "app/user/ai/chat") {
                    req.user = userFor(req.token) ?: throw ApiError(TOKEN_INVALID, "登录已过期，请重新登录")
                }
                envelope(OK, "success", route(req) ?: return)
            } catch (e: ApiError) {
                envelope(e.code, e.message, null)
            } catch (e: Exception) {
                return reply(ex, 500, envelope(500, e.toString(), null))
            }
            reply(ex, 200, result)
        } finally {
            ex.close()
        }
    }

    private fun envelope(code: Int, msg: String?, data: Any?) = JsonObject().apply {
        addProperty("code", code)
        addProperty("msg", msg)
        if (data != null && data !is Unit) add("data", gson.toJsonTree(data))
        addProperty("count", 0)
        addProperty("dateTime", now())
    }

    internal fun reply(ex: HttpExchange, status: Int, json: JsonElement) {
        val bytes = gson.toJson(json).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

internal class ApiError(val code: Int, message: String) : RuntimeException(message)

internal fun fail(msg: String): Nothing = throw ApiError(BackendServer.FAIL, msg)

internal class Session(val account: String, val expiresAt: Long)

internal class StoredFile(val bytes: ByteArray, val contentType: String)

internal class Account(val id: Long, val account: String, val phone: String, val password: String, @Volatile var nickname: String) {
    @Volatile var faceURL = ""
    @Volatile var gender = 0
    @Volatile var enablePhoneSearch = true
    @Volatile var enableAccountSearch = true
    @Volatile var clientStatus: Map<String, Any?> = emptyMap()
    @Volatile var device: Map<String, Any?> = emptyMap()
    @Volatile var groupData = ""
    @Volatile var location: DoubleArray? = null
    val remarks = ConcurrentHashMap<String, String>()
    val favorites = CopyOnWriteArrayList<Favorite>()
    val emojis = CopyOnWriteArrayList<Emoji>()
    val aiSettings = ConcurrentHashMap<String, Any>()
}

/** Everything the server keeps; reset() starts a new one. */
internal class Store {
    val ids = AtomicInteger()
    val accounts = ConcurrentHashMap<String, Account>()
    val sessions = ConcurrentHashMap<String, Session>()
    val smsCodes = ConcurrentHashMap<String, String>()
    val files = ConcurrentHashMap<String, StoredFile>()
    val reports = CopyOnWriteArrayList<Report>()
    val nearbyApplications = CopyOnWriteArrayList<NearbyApplication>()
    val callRequests = CopyOnWriteArrayList<Map<String, Any?>>()
    val callsAnswered = ConcurrentHashMap<String, Long>()
    val callMinutes = CopyOnWriteArrayList<Map<String, Any?>>()
    val ttsTexts = ConcurrentHashMap<String, String>()
    val trtcKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
    val officialEmojis: List<Emoji> by lazy { officialEmojiCatalogue() }

    fun byPhone(phone: String) = accounts.values.firstOrNull { it.phone == phone }
    fun byId(id: Long) = accounts.values.firstOrNull { it.id == id }
}

/** One request: query, JSON body or multipart parts, and the signed-in account under app/user/. */
internal class Req(val exchange: HttpExchange) {
    lateinit var user: Account
    val token: String? = exchange.requestHeaders.getFirst("Authorization")
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val body: ByteArray by lazy { exchange.requestBody.readBytes() }
    val json: JsonObject by lazy {
        if (body.isEmpty()) JsonObject()
        else runCatching { JsonParser.parseString(String(body)).asJsonObject }.getOrElse { fail("请求格式错误") }
    }
    val parts: List<Part> by lazy {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) fail("需要 multipart/form-data") else multipart(body, boundary)
    }

    fun str(name: String): String? = json.get(name)?.takeIf { it.isJsonPrimitive }?.asString
    fun need(name: String): String = str(name)?.trim()?.takeIf { it.isNotEmpty() } ?: fail("缺少参数 $name")
    fun int(name: String): Int = need(name).toDoubleOrNull()?.toInt() ?: fail("参数错误 $name")
    fun part(name: String): Part? = parts.firstOrNull { it.name == name }
    fun file(): Part? = parts.firstOrNull { it.filename != null }
}

internal class Part(val name: String, val filename: String?, val contentType: String?, val data: ByteArray) {
    val text: String get() = String(data).trim()
}

private fun multipart(body: ByteArray, boundary: String): List<Part> {
    val delimiter = "--$boundary".toByteArray()
    val parts = mutableListOf<Part>()
    var at = indexOf(body, delimiter, 0)
    while (at >= 0) {
        val start = at + delimiter.size + 2 // the CRLF after the delimiter, or "--" after the last one
        val next = indexOf(body, delimiter, start)
        if (next < 0) break
        val chunk = body.copyOfRange(start, next - 2)
        val split = indexOf(chunk, "\r\n\r\n".toByteArray(), 0)
        if (split >= 0) {
            val headers = String(chunk, 0, split).lines()
            val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
            val name = Regex(";\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
            val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val type = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
            parts += Part(name, filename, type, chunk.copyOfRange(split + 4, chunk.size))
        }
        at = next
    }
    return parts
}

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - pattern.size) {
        for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}

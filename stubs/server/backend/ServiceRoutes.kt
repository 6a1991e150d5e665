/*
 * Maps "METHOD path" keys to handlers over Req, with state kept in the shared db. aiChat writes
 * its own response on the exchange and returns null: a 401 or 400 through BackendServer.reply, or
 * an event stream of six-character chunks. Generated speech is stored as a WAV file, and its text
 * is remembered in db.ttsTexts under the returned URL. For such a URL audioToText gives that text
 * back; for any other it only reports a length, taken from a WAV header or the byte count. Call
 * requests and call minutes are logged with timestamps, and the quota route counts the entries
 * whose time starts with the first ten characters of BackendServer.now().
 */
package server.backend

import com.google.gson.JsonObject
import server.backend.BackendServer.db
import java.io.ByteArrayOutputStream
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/*
 * Stand-in for the backend's service endpoints: AI chat (streamed), AI settings, text-to-speech,
 * translation, speech-to-text, nearby people, call accounting and the daily call quota. The LLM, TTS, translation
 * and speech services behind them are not had here: their answers are computed from the request.
 */

internal data class NearbyApplication(
    val id: Long, val fromUserId: Long, val toUserId: Long, val remark: String?,
    @Volatile var status: Int, val createdAt: String
)

private const val SAMPLE_RATE = 8000
private const val MS_PER_CHAR = 150
private const val NEARBY_RADIUS_M = 50_000.0
private const val CALLS_PER_DAY = 10
private const val CALL_MINUTES_PER_DAY = 30

internal val serviceRoutes: Map<String, (Req) -> Any?> = mapOf(
    "POST app/user/ai/chat" to ::aiChat,
    "POST app/user/ai/updateSettings" to { r ->
        val settings = r.user.aiSettings
        listOf("enableSearch", "enableTts").forEach { key -> r.json.get(key)?.takeIf { it.isJsonPrimitive }?.let { settings[key] = it.asBoolean } }
        r.str("dashscopeApiKey")?.let { settings["dashscopeApiKey"] = it }
        mapOf("enableSearch" to settings["enableSearch"], "enableTts" to settings["enableTts"], "hasApiKey" to settings.containsKey("dashscopeApiKey"))
    },
    "POST app/user/tts/generate" to { r ->
        val text = r.need("text")
        val url = BackendServer.storeFile(speech(text), "wav", "audio/wav")
        db.ttsTexts[url] = text
        mapOf("audioUrl" to url, "duration_ms" to text.length.toLong() * MS_PER_CHAR)
    },
    "POST app/user/translateText" to { r ->
        val text = r.need("text")
        mapOf("text" to text, "translated" to "[${r.need("targetLanguage")}] $text")
    },
    "POST app/user/audioToText" to { r ->
        val url = r.need("audioUrl")
        val text = db.ttsTexts[url] ?: run {
            val bytes = BackendServer.storedFile(url)?.bytes
                ?: runCatching { URL(url).openStream().use { it.readBytes() } }.getOrElse { fail("音频获取失败") }
            val wav = bytes.size > 44 && String(bytes, 0, 4) == "RIFF"
            val byteRate = if (wav) ByteBuffer.wrap(bytes, 28, 4).order(ByteOrder.LITTLE_ENDIAN).int else 0
            if (byteRate > 0) "语音内容（约 ${(bytes.size - 44) / byteRate} 秒）" else "语音内容（${bytes.size} 字节）"
        }
        mapOf("text" to text)
    },
    "POST app/user/nearby/uploadLocation" to { r ->
        val lat = r.need("latitude").toDoubleOrNull() ?: fail("参数错误 latitude")
        val lon = r.need("longitude").toDoubleOrNull() ?: fail("参数错误 longitude")
        r.user.location = doubleArrayOf(lat, lon)
        emptyMap<String, Any>()
    },
    "POST app/user/nearby/clearLocation" to { r -> r.user.location = null; emptyMap<String, Any>() },
    "GET app/user/nearby/list" to { r ->
        val lat = r.query["latitude"]?.toDoubleOrNull() ?: fail("参数错误 latitude")
        val lon = r.query["longitude"]?.toDoubleOrNull() ?: fail("参数错误 longitude")
        val gender = r.query["gender"]?.toIntOrNull()?.takeIf { it != 0 }
        val people = db.accounts.values.filter { it !== r.user && (gender == null || it.gender == gender) }
            .mapNotNull { other -> other.location?.let { other to distance(lat, lon, it[0], it[1]) } }
            .filter { it.second <= NEARBY_RADIUS_M }.sortedBy { it.second }
        mapOf("list" to people.map { (u, d) ->
            mapOf("userId" to u.id, "name" to u.nickname, "faceUrl" to u.faceURL, "gender" to u.gender, "distance" to d.roundToLong().toDouble())
        })
    },
    "POST app/user/nearby/applyFriend" to { r ->
        val to = db.byId(r.int("toUserId").toLong()) ?: fail("用户不存在")
        val me = r.user
        if (to === me) fail("不能添加自己")
        if (friendsOf(me.account).containsKey(to.account)) fail("你们已经是好友")
        if (db.nearbyApplications.any { it.fromUserId == me.id && it.toUserId == to.id && it.status == 0 }) fail("已申请，请等待对方确认")
        val app = NearbyApplication(db.ids.incrementAndGet().toLong(), me.id, to.id, r.str("remark"), 0, BackendServer.now())
        db.nearbyApplications += app
        mapOf("id" to app.id)
    },
    "GET app/user/nearby/pendingApplications" to { r ->
        mapOf("list" to db.nearbyApplications.filter { it.toUserId == r.user.id && it.status == 0 }.reversed().map { application(it, it.fromUserId) })
    },
    "GET app/user/nearby/myApplications" to { r ->
        mapOf("list" to db.nearbyApplications.filter { it.fromUserId == r.user.id }.reversed().map { application(it, it.toUserId) })
    },
    "POST app/user/nearby/handleApplication" to { r ->
        val app = pendingApplication(r) { it.toUserId == r.user.id }
        val approve = r.json.get("approve")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: fail("缺少参数 approve")
        app.status = if (approve) 1 else -1
        if (approve) befriend(r.user.account, db.byId(app.fromUserId)?.account ?: fail("用户不存在"))
        mapOf("id" to app.id, "status" to app.status)
    },
    "POST app/user/nearby/cancelApplication" to { r ->
        db.nearbyApplications.remove(pendingApplication(r) { it.fromUserId == r.user.id })
        emptyMap<String, Any>()
    },
    "POST app/user/callRequest" to { r ->
        val receiver = db.accounts[r.need("receiverId")] ?: fail("用户不存在")
        val call = mapOf("callerId" to r.user.account, "receiverId" to receiver.account, "callType" to r.need("callType"), "time" to BackendServer.now())
        db.callRequests += call
        call
    },
    "POST app/user/call/report" to { r ->
        val callId = r.need("call_id")
        when (r.need("action")) {
            "answer" -> { db.callsAnswered.putIfAbsent(callId, System.currentTimeMillis()); mapOf("duration" to 0, "consumed_minutes" to 0) }
            "hangup" -> {
                val seconds = db.callsAnswered.remove(callId)?.let { ((System.currentTimeMillis() - it) / 1000).toInt() } ?: 0
                db.callMinutes += mapOf("account" to r.user.account, "minutes" to (seconds + 59) / 60, "time" to BackendServer.now())
                mapOf("duration" to seconds, "consumed_minutes" to (seconds + 59) / 60)
            }
            else -> fail("未知的上报类型")
        }
    },
    "GET app/user/call/quota" to { r ->
        val today = BackendServer.now().take(10)
        val calls = db.callRequests.count { it["callerId"] == r.user.account && (it["time"] as String).startsWith(today) }
        val minutes = db.callMinutes.filter { it["account"] == r.user.account && (it["time"] as String).startsWith(today) }.sumOf { it["minutes"] as Int }
        val counts = (CALLS_PER_DAY - calls).coerceAtLeast(0)
        val left = (CALL_MINUTES_PER_DAY - minutes).coerceAtLeast(0)
        mapOf("today_remaining_counts" to counts, "today_remaining_minutes" to left, "can_call_today" to (counts > 0 && left > 0), "need_upgrade_for_call" to false)
    },
)

/** Streams the answer as server-sent events ("data: <chunk>" lines), as AiChatActivity reads them. */
private fun aiChat(r: Req): Any? {
    val ex = r.exchange
    val user = BackendServer.userFor(r.token)
        ?: return BackendServer.reply(ex, 401, error("invalid_token", "登录已过期，请重新登录")).let { null }
    val question = r.str("message").orEmpty().trim()
    if (question.isEmpty()) return BackendServer.reply(ex, 400, error("invalid_request", "消息不能为空")).let { null }
    val answer = buildString {
        append("你的问题是「").append(question).append("」，共 ").append(question.codePointCount(0, question.length)).append(" 个字。")
        if (user.aiSettings["enableSearch"] == true) append("（已开启联网搜索）")
    }
    ex.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
    ex.sendResponseHeaders(200, 0)
    answer.chunked(6).forEach { ex.responseBody.write("data: $it\n\n".toByteArray()); ex.responseBody.flush() }
    return null
}

private fun error(code: String, message: String) = JsonObject().apply { addProperty("code", code); addProperty("message", message) }

private fun pendingApplication(r: Req, mine: (NearbyApplication) -> Boolean): NearbyApplication {
    val id = r.int("applicationId").toLong()
    val app = db.nearbyApplications.firstOrNull { it.id == id && mine(it) } ?: fail("申请不存在")
    if (app.status != 0) fail("申请已处理")
    return app
}

private fun application(app: NearbyApplication, otherId: Long): Map<String, Any?> {
    val other = db.byId(otherId)
    return mapOf(
        "id" to app.id, "fromUserId" to app.fromUserId, "toUserId" to app.toUserId, "name" to other?.nickname,
        "faceUrl" to other?.faceURL, "gender" to (other?.gender ?: 0), "remark" to app.remark, "status" to app.status,
        "statusText" to when (app.status) { 0 -> "待确认"; 1 -> "已同意"; else -> "已拒绝" }, "createdAt" to app.createdAt
    )
}

/** Great-circle distance in metres. */
private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val rad = PI / 180
    val a = sin((lat2 - lat1) * rad / 2).let { it * it } +
        cos(lat1 * rad) * cos(lat2 * rad) * sin((lon2 - lon1) * rad / 2).let { it * it }
    return 2 * 6_371_000.0 * asin(sqrt(a))
}

/** 8 kHz 8-bit mono WAV: one short tone per character, its pitch taken from the character. */
private fun speech(text: String): ByteArray {
    val perChar = SAMPLE_RATE * MS_PER_CHAR / 1000
    val pcm = ByteArrayOutputStream()
    text.forEach { c ->
        val freq = 220.0 + (c.code % 48) * 15
        for (i in 0 until perChar) {
            val fade = minOf(i, perChar - i, 200) / 200.0
            pcm.write((128 + 90 * fade * sin(2 * PI * freq * i / SAMPLE_RATE)).toInt())
        }
    }
    val data = pcm.toByteArray()
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + data.size); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(SAMPLE_RATE); putInt(SAMPLE_RATE)
        putShort(1); putShort(8); put("data".toByteArray()); putInt(data.size)
    }
    return header.array() + data
}

/*
 * Maps each "METHOD path" key to a handler that takes a Req and returns a result, and fail aborts
 * a handler with a message. New reports, favorites and custom stickers take their ids from the
 * shared counter db.ids, and their state lives in db or on the requesting user's account. Uploaded
 * images go through storeUpload, which picks an extension and content type from the part and
 * passes the bytes to BackendServer.storeFile. Routes and stickers keep the string that call
 * returns. Official stickers are not uploaded: officialEmojiCatalogue draws one square PNG per
 * name into db.files, and the list and search routes page over them, prefixing baseUrl plus
 * "files/".
 */
package server.backend

import server.backend.BackendServer.db
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/*
 * Stand-in for the backend's storage endpoints (image upload, reports, favorites, saved groups, custom and
 * official stickers), part of the HTTP backend replacement started by BackendServer. Uploaded files are
 * served back under <base>/files/.
 */

internal data class Favorite(val id: Int, val message: String, val createdAt: String)

internal data class Emoji(val id: Int, val sort: Int, val url: String, val ex: String? = null, val faceName: String? = null)

internal data class Report(
    val id: Long, @Transient val reporter: String, val reportType: Int, val reportTypeText: String, val targetUserId: String?,
    val targetGroupId: String?, val messageContent: String?, val description: String, val imageUrls: List<String>?,
    val status: Int, val statusText: String, val createdAt: String, val updatedAt: String
)

private val reportTypes = mapOf(1 to "举报用户", 2 to "举报消息", 3 to "举报群聊", 4 to "举报或建议")

internal val contentRoutes: Map<String, (Req) -> Any?> = mapOf(
    "POST app/user/image/upload" to { r -> mapOf("url" to storeUpload(r.file() ?: fail("缺少图片"))) },
    "POST app/user/report/submit" to { r ->
        val type = r.int("reportType")
        val now = BackendServer.now()
        val report = Report(
            db.ids.incrementAndGet().toLong(), r.user.account, type, reportTypes[type] ?: fail("举报类型错误"),
            r.str("targetUserId"), r.str("targetGroupId"), r.str("messageContent"), r.need("description"),
            r.json.getAsJsonArray("imageUrls")?.map { it.asString }, 0, "待处理", now, now
        )
        db.reports += report
        mapOf("id" to report.id)
    },
    "GET app/user/report/myReports" to { r ->
        val mine = db.reports.filter { it.reporter == r.user.account }.reversed()
        val page = r.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = r.query["pageSize"]?.toIntOrNull()?.coerceAtLeast(1) ?: 20
        mapOf("list" to mine.drop((page - 1) * size).take(size), "total" to mine.size, "page" to page, "pageSize" to size)
    },
    "GET app/user/favorite/list" to { r -> mapOf("favorites" to r.user.favorites.reversed()) },
    "POST app/user/favorite/add" to { r ->
        Favorite(db.ids.incrementAndGet(), r.need("message"), BackendServer.now()).also { r.user.favorites += it }
    },
    "POST app/user/favorite/delete" to { r ->
        val id = r.int("id")
        if (!r.user.favorites.removeIf { it.id == id }) fail("收藏不存在")
        mapOf("id" to id)
    },
    "GET app/user/group/list" to { r -> mapOf("groupData" to r.user.groupData) },
    "POST app/user/group/add" to { r ->
        r.user.groupData = r.str("groupData") ?: fail("缺少参数 groupData")
        mapOf("groupData" to r.user.groupData)
    },
    "POST app/user/group/delete" to { r ->
        val id = r.need("id")
        val root = com.google.gson.JsonParser.parseString(r.user.groupData.ifEmpty { "{}" }).asJsonObject
        val groups = root.getAsJsonArray("groups") ?: com.google.gson.JsonArray()
        if (!groups.removeAll { it.asJsonObject.get("id")?.asString == id }) fail("群聊不在通讯录中")
        root.add("groups", groups)
        r.user.groupData = root.toString()
        mapOf("groupData" to r.user.groupData)
    },
    "GET app/user/emoji/list" to { r -> emojiList(r.user) },
    "POST app/user/emoji/add" to { r ->
        val emojis = r.user.emojis
        val url = r.file()?.let { storeUpload(it) } ?: r.part("emojiUrl")?.text?.takeIf { it.isNotEmpty() } ?: fail("缺少表情")
        if (emojis.any { it.url == url }) fail("表情已存在")
        val emoji = Emoji(db.ids.incrementAndGet(), (emojis.maxOfOrNull { it.sort } ?: 0) + 1, url)
        emojis += emoji
        mapOf("id" to emoji.id, "sort" to emoji.sort, "url" to emoji.url)
    },
    "POST app/user/emoji/top" to { r ->
        val emojis = r.user.emojis
        val id = r.int("id")
        val emoji = emojis.firstOrNull { it.id == id } ?: fail("表情不存在")
        emojis[emojis.indexOf(emoji)] = emoji.copy(sort = emojis.maxOf { it.sort } + 1)
        emojiList(r.user)
    },
    "POST app/user/emoji/delete" to { r ->
        val id = r.int("id")
        if (!r.user.emojis.removeIf { it.id == id }) fail("表情不存在")
        mapOf("id" to id)
    },
    "GET app/user/official-emoji/list" to { r ->
        val keyword = r.query["keyword"].orEmpty().trim()
        val found = db.officialEmojis.filter { it.faceName!!.contains(keyword) }
        val page = r.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = r.query["pageSize"]?.toIntOrNull()?.coerceAtLeast(1) ?: 30
        mapOf("emojis" to found.drop((page - 1) * size).take(size).map(::official), "total" to found.size)
    },
    "GET app/user/official-emoji/search" to { r ->
        val name = r.query["faceName"].orEmpty().trim()
        if (name.isEmpty()) fail("缺少参数 faceName")
        val limit = r.query["limit"]?.toIntOrNull()?.coerceAtLeast(1) ?: 30
        mapOf("emojis" to db.officialEmojis.filter { it.faceName!!.contains(name) }.take(limit).map(::official))
    },
)

private fun emojiList(user: Account) =
    mapOf("emojis" to user.emojis.sortedByDescending { it.sort }.map { mapOf("id" to it.id, "sort" to it.sort, "url" to it.url, "ex" to it.ex) })

private fun official(e: Emoji) = mapOf("id" to e.id, "url" to BackendServer.baseUrl + "files/" + e.url, "faceName" to e.faceName, "sort" to e.sort)

internal fun storeUpload(part: Part): String {
    val ext = part.filename.orEmpty().substringAfterLast('.', "").lowercase().ifEmpty { "bin" }
    val type = part.contentType?.takeUnless { it.endsWith("/*") || it == "application/octet-stream" }
        ?: mapOf("png" to "image/png", "gif" to "image/gif", "webp" to "image/webp", "jpg" to "image/jpeg", "jpeg" to "image/jpeg")[ext]
        ?: "application/octet-stream"
    return BackendServer.storeFile(part.data, ext, type)
}

/** The official sticker set: one plain coloured square per name, stored as a file of this server. */
internal fun officialEmojiCatalogue(): List<Emoji> {
    val names = listOf("微笑", "大笑", "哭泣", "生气", "惊讶", "害羞", "点赞", "爱心", "加油", "谢谢", "晚安", "再见")
    val colours = listOf(0xF4B400, 0xFF7043, 0x42A5F5, 0xE53935, 0xAB47BC, 0xF06292, 0x43A047, 0xD81B60, 0xFB8C00, 0x26A69A, 0x3949AB, 0x8D6E63)
    return names.mapIndexed { i, name ->
        val rgb = colours[i]
        val file = "f${BackendServer.db.ids.incrementAndGet()}.png"
        BackendServer.db.files[file] = StoredFile(solidPng(96, rgb), "image/png")
        Emoji(i + 1, names.size - i, file, faceName = name)
    }
}

private fun solidPng(size: Int, rgb: Int): ByteArray {
    val row = ByteArray(1 + size * 3) { i -> if (i == 0) 0 else (rgb shr (16 - 8 * ((i - 1) % 3))).toByte() }
    val pixels = ByteArrayOutputStream().apply { DeflaterOutputStream(this).use { z -> repeat(size) { z.write(row) } } }.toByteArray()
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    fun chunk(type: String, body: ByteArray) {
        data.writeInt(body.size)
        val typed = type.toByteArray() + body
        data.write(typed)
        data.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
    data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    chunk("IHDR", ByteArrayOutputStream().apply {
        DataOutputStream(this).run { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) }
    }.toByteArray())
    chunk("IDAT", pixels)
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

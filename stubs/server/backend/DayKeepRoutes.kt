package server.backend

import server.backend.BackendServer.db
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList

/*
 * Stand-in for the backend's Day Keep endpoints (daily check-in, food records, settings) and the
 * emergency-contact authorisations, part of the HTTP backend replacement started by BackendServer.
 * Notifying the contacts (SMS, phone) is not rebuilt.
 */

internal class DayKeep {
    @Volatile var settings: Map<String, Any?> = mapOf("enableDayKeep" to false)
    val records = CopyOnWriteArrayList<MutableMap<String, Any?>>()
}

private val foods = listOf("米饭", "面条", "饺子", "火锅", "麻辣烫", "汉堡", "沙拉", "寿司", "烧烤", "粥", "包子", "炒饭")

private fun today() = LocalDate.now().toString()

internal val dayKeepRoutes: Map<String, (Req) -> Any?> = mapOf(
    "GET app/user/dayKeep/index" to { r ->
        val user = r.user
        val records = user.dayKeep.records
        val todayFood = records.firstOrNull { it["Date"] == today() }?.get("FoodName") as String?
        val eaten = records.mapNotNull { it["FoodName"] as String? }
        @Suppress("UNCHECKED_CAST")
        val contacts = (user.dayKeep.settings["emergencyContact"] as List<Map<String, Any?>>?).orEmpty().map { c ->
            val phone = c["phone"]
            c + ("status" to db.contactAuths.lastOrNull { it["ApplicantID"] == user.id && it["ContactPhone"] == phone }?.get("Status"))
        }
        user.dayKeep.settings + mapOf(
            "totalCheckIns" to records.size, "hasCheckedIn" to records.any { it["Date"] == today() }, "emergencyContact" to contacts,
            "encouragementList" to listOf(
                "${user.nickname}，今天也辛苦了", "已经打卡 ${records.size} 天了，继续保持",
                if (todayFood != null) "今天吃$todayFood，好好吃饭" else "记得好好吃饭", "早点休息，明天见"
            ),
            "foodList" to foods, "foodTop3" to eaten.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(3).map { it.key },
            "todayFood" to todayFood,
            "recentFoods" to records.filter { it["FoodName"] != null }.reversed().take(7).map { it - "CreatedAt" }
        )
    },
    "POST app/user/dayKeep/checkIn" to { r ->
        val records = r.user.dayKeep.records
        if (records.any { it["Date"] == today() }) fail("今天已经打过卡了")
        records += mutableMapOf("ID" to db.ids.incrementAndGet(), "UserID" to r.user.id, "CreatedAt" to BackendServer.now(), "Date" to today(), "FoodName" to null)
        mapOf("totalCheckIns" to records.size)
    },
    "POST app/user/dayKeep/saveFoodRecord" to { r ->
        val food = r.need("foodName")
        val record = r.user.dayKeep.records.firstOrNull { it["Date"] == today() } ?: fail("请先打卡")
        record["FoodName"] = food
        mapOf("foodName" to food)
    },
    "GET app/user/dayKeep/records" to { r ->
        val all = r.user.dayKeep.records.reversed()
        val page = r.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = r.query["pageSize"]?.toIntOrNull()?.coerceAtLeast(1) ?: 20
        mapOf("total" to all.size, "list" to all.drop((page - 1) * size).take(size))
    },
    "POST app/user/dayKeep/updateSettings" to { r ->
        val changes = listOf("enableDayKeep", "enableSmsNotify", "enablePhoneNotify", "notifyAfterDays")
            .mapNotNull { key -> r.json.get(key)?.takeIf { it.isJsonPrimitive }?.let { key to if (it.asJsonPrimitive.isBoolean) it.asBoolean else it.asInt } }
            .toMap().toMutableMap<String, Any?>()
        r.json.getAsJsonArray("emergencyContact")?.let { contacts ->
            changes["emergencyContact"] = contacts.map { c ->
                val o = c.asJsonObject
                val phone = o.get("phone")?.asString?.trim().orEmpty()
                if (phone.isEmpty()) fail("紧急联系人手机号不能为空")
                mapOf("name" to o.get("name")?.asString.orEmpty(), "phone" to phone)
            }
        }
        (r.user.dayKeep.settings + changes).also { r.user.dayKeep.settings = it }
    },
    "POST app/user/contactAuth/apply" to { r ->
        val phone = r.need("contactPhone")
        val me = r.user
        if (phone == me.phone) fail("不能添加自己为紧急联系人")
        if (db.contactAuths.any { it["ApplicantID"] == me.id && it["ContactPhone"] == phone && it["Status"] == 0 }) fail("已申请，请等待对方确认")
        val auth = mutableMapOf<String, Any?>("ID" to db.ids.incrementAndGet().toLong(), "ApplicantID" to me.id, "ContactPhone" to phone, "Status" to 0, "UpdatedAt" to BackendServer.now())
        db.contactAuths += auth
        mapOf("ID" to auth["ID"])
    },
    "GET app/user/contactAuth/list" to { r ->
        val status = r.query["status"]?.toIntOrNull() ?: 0
        db.contactAuths.filter { it["ContactPhone"] == r.user.phone && it["Status"] == status }.map { auth ->
            val applicant = db.byId(auth["ApplicantID"] as Long)
            auth + ("Applicant" to applicant?.let { mapOf("Name" to it.nickname, "FaceURL" to it.faceURL, "Account" to it.account) })
        }
    },
    "POST app/user/contactAuth/operate" to { r ->
        val id = r.need("authID").toDoubleOrNull()?.toLong()
        val status = r.int("status")
        if (status !in 1..2) fail("状态参数错误")
        val auth = db.contactAuths.firstOrNull { it["ID"] == id && it["ContactPhone"] == r.user.phone } ?: fail("申请不存在")
        auth["Status"] = status
        auth["UpdatedAt"] = BackendServer.now()
        mapOf("ID" to id, "Status" to status)
    },
)

// A small working stand-in for the app's gateway server, which can't be had here.
// It serves exactly the XML requests that GatewayApi.kt sends (one URL, a numeric <type>) and
// answers with the tags GatewayApi reads. All state (users, relations, alarms, positions,
// notifications) lives in memory behind one lock and is lost when the process stops.
// Only the Kotlin stdlib and the JDK's com.sun.net.httpserver are used.
package stubs.gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class GatewayStub(private val localization: File = File("stubs/gateway/localization.xml")) {

    private class User(val id: Int, val phone: String, var name: String = "", var token: String = "") {
        var lat: Double? = null
        var lon: Double? = null
    }

    private class Alarm(val id: Int, val ownerId: Int, val createdAt: String) {
        var running = true
        val helping = LinkedHashMap<Int, Int>() // userId -> is_helping (1 helps, 2 declines)
    }

    private class Notification(val id: Int, val toId: Int, val fromId: Int, val type: String, val createdAt: String)

    private val lock = Any()
    private val users = LinkedHashMap<Int, User>()
    // userId -> (other userId -> role of the other as this user sees it: "relative" or "child")
    private val links = HashMap<Int, LinkedHashMap<Int, String>>()
    private val alarms = LinkedHashMap<Int, Alarm>()
    private val notifications = ArrayList<Notification>()
    private val loneTokens = LinkedHashSet<String>() // type 10 carries no user id
    private var nextUserId = 1
    private var nextAlarmId = 1
    private var nextNotificationId = 1

    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { exchange -> handle(exchange) }
        s.start()
        return "http://127.0.0.1:${s.address.port}/gateway"
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val reply = try {
                synchronized(lock) { answer(body) }
            } catch (e: Exception) {
                "<result>0</result>\n"
            }
            val bytes = "<response>\n$reply</response>\n".toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/xml; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } finally {
            exchange.close()
        }
    }

    /** Returns the inside of <response> for one request. Called under the lock. */
    private fun answer(body: String): String {
        fun field(tag: String): String =
            Regex("<$tag>(.*?)</$tag>", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1)?.trim()?.let(::unescape) ?: ""
        fun intField(tag: String): Int? = field(tag).toIntOrNull()
        val out = StringBuilder()
        fun put(tag: String, value: Any?) { out.append("<$tag>").append(escape(value?.toString() ?: "")).append("</$tag>\n") }

        when (field("type").toIntOrNull()) {
            1 -> { // login: find or create the user by phone
                val phone = field("phone")
                if (phone.isEmpty()) { put("result", 0); return out.toString() }
                val found = users.values.firstOrNull { it.phone == phone }
                val isNew = found == null
                val user = found ?: User(nextUserId++, phone).also { users[it.id] = it }
                field("name").takeIf { it.isNotEmpty() }?.let { user.name = it }
                field("token").takeIf { it.isNotEmpty() }?.let { user.token = it }
                put("result", 1)
                put("user_id", user.id)
                put("code", (1000..9999).random())
                put("is_new_user", if (isNew) 1 else 0)
            }
            2 -> put("result", if (users.containsKey(intField("user_id"))) 1 else 0) // SMS code: nothing to send here
            3 -> { // profile name
                val user = users[intField("user_id")]
                user?.name = field("name")
                put("result", if (user != null) 1 else 0)
            }
            10 -> { // push token with no user id: just keep it
                field("token").takeIf { it.isNotEmpty() }?.let { loneTokens += it }
                put("result", 1)
            }
            30 -> { // add relative by phone
                val me = users[intField("user_id")]
                if (me == null) { put("result", 0); put("error_code", "unknown_user"); return out.toString() }
                val other = users.values.firstOrNull { it.phone == field("relative") }
                put("result", 1)
                if (other == null) { put("user_status", "not_found"); return out.toString() }
                put("user_status", "found")
                put("relative_id", other.id)
                when {
                    other.id == me.id -> put("relation_status", "self")
                    links[me.id]?.containsKey(other.id) == true -> put("relation_status", "exists")
                    else -> {
                        links.getOrPut(me.id) { LinkedHashMap() }[other.id] = "relative"
                        links.getOrPut(other.id) { LinkedHashMap() }[me.id] = "child"
                        notify(other.id, me.id, "relation_added")
                        put("relation_status", "added")
                    }
                }
            }
            32 -> { // the user's relations
                put("result", 1)
                links[intField("user_id")]?.forEach { (otherId, role) ->
                    val u = users[otherId] ?: return@forEach
                    out.append("<item>\n"); put("id", u.id); put("full_name", u.name); put("phone", u.phone); put("role", role); out.append("</item>\n")
                }
            }
            33 -> { // remove a relation, both ways
                val me = intField("user_id") ?: -1
                val other = intField("relative_id") ?: -1
                val removed = links[me]?.remove(other) != null
                links[other]?.remove(me)
                put("result", if (removed) 1 else 0)
            }
            20 -> { // create or get the user's running alarm
                val owner = users[intField("user_id")]
                if (owner == null) { put("result", 0); return out.toString() }
                val lat = field("gps_x").toDoubleOrNull()
                val lon = field("gps_y").toDoubleOrNull()
                if (lat != null && lon != null) { owner.lat = lat; owner.lon = lon }
                var alarm = alarms.values.lastOrNull { it.running && it.ownerId == owner.id }
                if (alarm == null) {
                    alarm = Alarm(nextAlarmId++, owner.id, now("yyyy-MM-dd HH:mm:ss"))
                    alarms[alarm.id] = alarm
                    links[owner.id]?.keys?.forEach { notify(it, owner.id, "alarm") }
                }
                put("result", 1)
                put("alarm_id", alarm.id)
            }
            21 -> { // stop the alarm
                val alarm = alarms[intField("alarm_id")]
                val ok = alarm != null && alarm.running
                alarm?.running = false
                put("result", if (ok) 1 else 0)
            }
            22 -> alarmStatus(intField("user_id"), field("user_gps_x").toDoubleOrNull(), field("user_gps_y").toDoubleOrNull(), out, ::put)
            23 -> { // a user's answer to an alarm: 1 helps, 2 declines
                val alarm = alarms[intField("alarm_id")]
                val user = users[intField("user_id")]
                val status = intField("status")
                if (alarm == null || !alarm.running || user == null || status == null) { put("result", 0); return out.toString() }
                alarm.helping[user.id] = status
                val type = if (status == 1) "help_yes" else "help_no"
                (listOf(alarm.ownerId) + relativesOf(alarm.ownerId)).filter { it != user.id }.forEach { notify(it, user.id, type) }
                put("result", 1)
            }
            24 -> { // the user's notifications, newest first
                put("result", 1)
                val me = intField("user_id")
                notifications.filter { it.toId == me }.asReversed().forEach { n ->
                    val from = users[n.fromId]
                    out.append("<item>\n")
                    put("id", n.id); put("from_name", from?.name); put("from_phone", from?.phone)
                    put("type", n.type); put("type_text", TYPE_TEXT[n.type] ?: n.type); put("created_at", n.createdAt)
                    out.append("</item>\n")
                }
            }
            50 -> { // localization items, served as the data file has them (already escaped there)
                put("result", 1)
                val text = if (localization.isFile) localization.readText(Charsets.UTF_8) else ""
                Regex("<item>.*?</item>", RegexOption.DOT_MATCHES_ALL).findAll(text).forEach { out.append(it.value).append('\n') }
            }
            else -> put("result", 0)
        }
        return out.toString()
    }

    /** Type 22: records the caller's position, then describes the running alarm the caller takes part in. */
    private fun alarmStatus(userId: Int?, lat: Double?, lon: Double?, out: StringBuilder, put: (String, Any?) -> Unit) {
        val me = users[userId]
        if (me == null) { put("result", 0); return }
        if (lat != null && lon != null) { me.lat = lat; me.lon = lon }
        val running = alarms.values.filter { it.running }.asReversed()
        var myRole = "child"
        var alarm = running.firstOrNull { it.ownerId == me.id }
        if (alarm == null) { myRole = "relative"; alarm = running.firstOrNull { me.id in relativesOf(it.ownerId) } }
        if (alarm == null) {
            myRole = "helper"
            alarm = running.firstOrNull { a ->
                me.id in a.helping || distance(me, users[a.ownerId]).let { it != null && it <= NEAR_RADIUS_METERS }
            }
        }
        if (alarm == null) { put("result", 0); return }
        val owner = users.getValue(alarm.ownerId)

        // Top-level fields come first: GatewayApi reads the first <id>, <status> and <distance> of the reply.
        put("result", 1)
        put("id", alarm.id)
        put("status", "active")
        put("created_at", alarm.createdAt)
        put("owner_gps_x", owner.lat)
        put("owner_gps_y", owner.lon)
        put("user_gps_x", me.lat)
        put("user_gps_y", me.lon)
        put("distance", distance(me, owner) ?: 0)

        val relatives = relativesOf(owner.id)
        val helpers = alarm.helping.keys.filter { it != owner.id && it !in relatives }.toMutableList()
        if (myRole == "helper" && me.id !in helpers) helpers += me.id
        val participants = listOf(owner.id to "child") + relatives.map { it to "relative" } + helpers.map { it to "helper" }
        for ((id, role) in participants) {
            val u = users[id] ?: continue
            out.append("<item>\n")
            put("user_id", u.id); put("role", role); put("is_helping", alarm.helping[u.id])
            put("full_name", u.name); put("phone", u.phone); put("lat", u.lat); put("lon", u.lon)
            put("distance", distance(u, owner) ?: 0)
            out.append("</item>\n")
        }
    }

    private fun relativesOf(ownerId: Int): List<Int> = links[ownerId]?.keys?.toList() ?: emptyList()

    private fun notify(toId: Int, fromId: Int, type: String) {
        notifications += Notification(nextNotificationId++, toId, fromId, type, now("yyyy-MM-dd HH:mm"))
    }

    /** Haversine distance in whole meters, or null when either position is unknown. */
    private fun distance(a: User?, b: User?): Int? {
        val lat1 = a?.lat ?: return null; val lon1 = a.lon ?: return null
        val lat2 = b?.lat ?: return null; val lon2 = b.lon ?: return null
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return (2 * EARTH_RADIUS_METERS * asin(sqrt(h.coerceIn(0.0, 1.0)))).roundToInt()
    }

    companion object {
        /** A user whose last position is within this many meters of an alarm owner's is a helper. */
        const val NEAR_RADIUS_METERS = 5_000
        private const val EARTH_RADIUS_METERS = 6_371_000.0
        private val TYPE_TEXT = mapOf(
            "relation_added" to "Добавил вас в близкие",
            "alarm" to "Тревога!",
            "help_yes" to "Поможет",
            "help_no" to "Отказался помочь",
        )

        private fun now(pattern: String): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern))

        fun escape(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        fun unescape(s: String): String = s.replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    println(GatewayStub().start(port))
}

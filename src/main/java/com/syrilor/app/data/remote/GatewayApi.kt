/*
 * Wraps an XML-over-HTTP gateway as suspend functions that each build a request body, send it
 * through the shared postXml helper and turn the text reply into DTOs, maps, booleans or ids.
 * postXml runs on the IO dispatcher and returns null for any non-200 status or thrown exception,
 * so each caller turns that null into its own failure value: null, false, an empty list or
 * AlarmStatus.empty(). String arguments pass through escapeXml before being embedded, while Int
 * and Double values are interpolated as they are. Repeated records are cut out between <item> and
 * </item> markers, and the object keeps no state beyond the gateway address, which the getter
 * re-reads from system properties on every request.
 */
package com.syrilor.app.data.remote

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every call POSTs a small XML document whose numeric <type> selects the operation. Replies are
 * read by plain string search, not an XML parser. The first matching tag wins, and entities such
 * as &amp; are returned undecoded.
 */
object GatewayApi {
    private const val GATEWAY_URL = "https://api.example/gateway/index.php"

    // The system property "gateway.url" points the app at another gateway, such as a local one.
    private val gatewayUrl: String get() = System.getProperty("gateway.url") ?: GATEWAY_URL

    suspend fun getNotifications(userId: Int): List<NotificationDto> {
        val xml = """
        <request>
            <type>24</type>
            <user_id>$userId</user_id>
            <os>2</os>
        </request>
    """.trimIndent()
        // A failed request and a reply with no items both give an empty list, so callers cannot
        // tell them apart.
        val response = postXml(xml) ?: return emptyList()
        val list = mutableListOf<NotificationDto>()
        var start = 0
        while (true) {
            val itemStart = response.indexOf("<item>", start)
            if (itemStart == -1) break
            val itemEnd = response.indexOf("</item>", itemStart)
            if (itemEnd == -1) break
            // The block starts at "<item>" and stops just before "</item>", so tags inside it are
            // found without being confused with later items.
            val block = response.substring(itemStart, itemEnd)
            fun extract(tag: String): String {
                val s = block.indexOf("<$tag>")
                val e = block.indexOf("</$tag>")
                // The content starts tag.length + 2 characters after the opening tag to skip "<"
                // and ">"; for "id" in "<item><id>7</id>", s is 6 and the text starts at 10,
                // giving "7". A missing tag yields "", which the defaults below replace.
                return if (s != -1 && e != -1) block.substring(s + tag.length + 2, e).trim() else ""
            }
            // A non-numeric id becomes 0, an empty from_name becomes a fixed placeholder name, and
            // typeText falls back to the raw type text.
            list.add(
                NotificationDto(
                    id = extract("id").toIntOrNull() ?: 0,
                    fromName = extract("from_name").ifEmpty { "Пользователь" },
                    fromPhone = extract("from_phone"),
                    type = extract("type"),
                    typeText = extract("type_text").ifEmpty { extract("type") },
                    createdAt = extract("created_at")
                )
            )
            // 7 is the length of "</item>", so the next search starts right after the closing tag
            // and each item is read once.
            start = itemEnd + 7
        }
        return list
    }

    // Escapes characters that would otherwise break the XML request body.
    private fun escapeXml(value: String): String = value
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")

    /**
     * Only a 200 reply yields a body, read as text. A non-200 status or an exception, including a
     * failed connect or write, gives null.
     */
    private suspend fun postXml(xml: String): String? = withContext(Dispatchers.IO) {
        try {
            val conn = (URL(gatewayUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/xml")
                // Writing the body inside apply sends the request before responseCode is read
                // below. use closes the stream once the bytes are written.
                outputStream.use { it.write(xml.toByteArray()) }
            }
            if (conn.responseCode == 200) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                conn.disconnect()
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun sendAuthRequest(phone: String, name: String, token: String): AuthResponse? {
        val xml = """
            <request>
                <type>1</type>
                <phone>${escapeXml(phone)}</phone>
                <name>${escapeXml(name)}</name>
                <token>${escapeXml(token)}</token>
                <os>2</os>
            </request>
        """.trimIndent()
        val response = postXml(xml) ?: return null
        // Without DOT_MATCHES_ALL the lazy groups match only within one line, and the captured
        // text is not trimmed. A missing or non-integer user_id makes the whole call return null.
        val userId = Regex("<user_id>(.*?)</user_id>").find(response)?.groupValues?.get(1)?.toIntOrNull() ?: return null
        val code = Regex("<code>(.*?)</code>").find(response)?.groupValues?.get(1) ?: ""
        // isNew is true only when the tag text is exactly "1"; a missing tag or any other value
        // gives false.
        val isNew = Regex("<is_new_user>(.*?)</is_new_user>").find(response)?.groupValues?.get(1) == "1"
        return AuthResponse(userId, code, isNew)
    }

    suspend fun sendSmsCode(userId: Int): Boolean {
        val xml = """
            <request>
                <type>2</type>
                <user_id>$userId</user_id>
                <os>2</os>
            </request>
        """.trimIndent()
        // Success here means only that the gateway answered with status 200; the reply body is not
        // inspected. The same holds for updateProfile, sendPeacefulCommand, sendPanic and
        // sendTokenUpdate.
        return postXml(xml) != null
    }

    suspend fun updateProfile(userId: Int, name: String): Boolean {
        val xml = """
        <request>
            <type>3</type>
            <user_id>$userId</user_id>
            <name>${escapeXml(name)}</name>
            <os>2</os>
        </request>
    """.trimIndent()
        return postXml(xml) != null
    }



    suspend fun addRelative(userId: Int, phone: String): Map<String, String>? {
        val xml = """
        <request>
            <type>30</type>
            <user_id>$userId</user_id>
            <relative>${escapeXml(phone)}</relative>
            <os>2</os>
        </request>
    """.trimIndent()
        // Only a failed request gives null. After that the map always holds all six keys, with ""
        // for any tag absent from the reply.
        val response = postXml(xml) ?: return null

        // Searches the whole reply, so each key takes the first occurrence of its tag anywhere in
        // it.
        fun extract(tag: String): String? {
            val start = response.indexOf("<$tag>")
            val end = response.indexOf("</$tag>")
            return if (start != -1 && end != -1) response.substring(start + tag.length + 2, end).trim() else null
        }

        return mapOf(
            "result" to (extract("result") ?: ""),
            "error_code" to (extract("error_code") ?: ""),
            "user_status" to (extract("user_status") ?: ""),
            "relation_status" to (extract("relation_status") ?: ""),
            "relative_id" to (extract("relative_id") ?: ""),
            "message" to (extract("message") ?: "")
        )
    }
    suspend fun getRelations(userId: Int): List<RelationItem> {
        val xml = """
        <request>
            <type>32</type>
            <user_id>$userId</user_id>
        </request>
    """.trimIndent()
        val response = postXml(xml) ?: return emptyList()

        val list = mutableListOf<RelationItem>()
        var start = 0
        while (true) {
            val itemStart = response.indexOf("<item>", start)
            if (itemStart == -1) break
            val itemEnd = response.indexOf("</item>", itemStart)
            if (itemEnd == -1) break
            val block = response.substring(itemStart, itemEnd)

            fun extract(tag: String): String? {
                val s = block.indexOf("<$tag>")
                val e = block.indexOf("</$tag>")
                return if (s != -1 && e != -1) block.substring(s + tag.length + 2, e).trim() else null
            }

            // Items with no integer id, no full_name or no phone are dropped by the check below
            // rather than filled with defaults.
            val id = extract("id")?.toIntOrNull()
            val fullName = extract("full_name")
            val phone = extract("phone")
            // role falls back to the status tag, then to "".
            val role = extract("role") ?: extract("status") ?: ""

            if (id != null && fullName != null && phone != null) {
                list.add(RelationItem(id = id, fullName = fullName, phone = phone, role = role))
            }
            start = itemEnd + 7
        }
        return list
    }

    suspend fun removeRelation(userId: Int, relativeId: Int): Boolean {
        val xml = """
        <request>
            <type>33</type>
            <user_id>$userId</user_id>
            <relative_id>$relativeId</relative_id>
        </request>
    """.trimIndent()
        val response = postXml(xml) ?: return false
        // A match needs this exact text with no whitespace inside the tag; anything else,
        // including a failed request, is false.
        return response.contains("<result>1</result>")
    }

    suspend fun sendPeacefulCommand(childId: String, text: String): Boolean {
        val xml = """
            <request>
                <type>2</type>
                <child>${escapeXml(childId)}</child>
                <text>${escapeXml(text)}</text>
                <os>2</os>
            </request>
        """.trimIndent()
        return postXml(xml) != null
    }

    suspend fun sendPanic(childId: String): Boolean {
        val xml = """
            <request>
                <type>3</type>
                <child>${escapeXml(childId)}</child>
                <os>2</os>
            </request>
        """.trimIndent()
        return postXml(xml) != null
    }


    suspend fun sendTokenUpdate(token: String): Boolean {
        val xml = """
            <request>
                <type>10</type>
                <token>${escapeXml(token)}</token>
                <os>2</os>
            </request>
        """.trimIndent()
        return postXml(xml) != null
    }
    suspend fun createOrGetAlarm(userId: Int, gpsX: Double?, gpsY: Double?): Int? {
        val xml = """
        <request>
            <type>20</type>
            <user_id>$userId</user_id>
            ${if (gpsX != null) "<gps_x>$gpsX</gps_x>" else ""}
            ${if (gpsY != null) "<gps_y>$gpsY</gps_y>" else ""}
        </request>
    """.trimIndent()

        val resp = postXml(xml) ?: return null

        fun extract(tag: String): String? {
            val s = resp.indexOf("<$tag>")
            val e = resp.indexOf("</$tag>")
            return if (s != -1 && e != -1) resp.substring(s + tag.length + 2, e).trim() else null
        }

        // A missing or non-numeric result counts as 0, so only a reply whose result is 1 goes on
        // to read alarm_id. That id is null if absent or not an integer.
        val result = extract("result")?.toIntOrNull() ?: 0
        if (result != 1) return null
        return extract("alarm_id")?.toIntOrNull()
    }

    suspend fun sendHelpResponse(alarmId: Int, userId: Int, status: Int): Boolean {
        val xml = """
        <request>
            <type>23</type>
            <alarm_id>$alarmId</alarm_id>
            <user_id>$userId</user_id>
            <status>$status</status>
        </request>
    """.trimIndent()

        val resp = postXml(xml) ?: return false
        // As with removeRelation, true requires the literal "<result>1</result>" in the reply.
        return resp.contains("<result>1</result>")
    }
    suspend fun getAlarmStatus(
        userId: Int,
        gpsX: Double? = null,
        gpsY: Double? = null
    ): AlarmStatus {
        val xml = """
        <request>
            <type>22</type>
            <user_id>$userId</user_id>
            <user_gps_x>${gpsX?.toString() ?: ""}</user_gps_x>
            <user_gps_y>${gpsY?.toString() ?: ""}</user_gps_y>
        </request>
    """.trimIndent()

        // A failed request gives the placeholder from AlarmStatus.empty(), whose alarmId is 0
        // rather than null.
        val resp = postXml(xml) ?: return AlarmStatus.empty()
        return parseAlarmStatus(resp)
    }

    /**
     * Reads an alarm-status reply: its top-level fields, then one participant per <item>.
     */
    fun parseAlarmStatus(resp: String): AlarmStatus {
        fun extract(tag: String): String? {
            val s = resp.indexOf("<$tag>"); val e = resp.indexOf("</$tag>")
            if (s == -1 || e == -1) return null
            return resp.substring(s + tag.length + 2, e).trim()
        }

        // Each top-level field takes the first occurrence of its tag anywhere in resp, items
        // included.
        val alarmId = extract("id")?.toIntOrNull()
        val ownerX = extract("owner_gps_x")?.toDoubleOrNull()
        val ownerY = extract("owner_gps_y")?.toDoubleOrNull()
        val userX = extract("user_gps_x")?.toDoubleOrNull()
        val userY = extract("user_gps_y")?.toDoubleOrNull()
        // A missing or non-integer distance becomes 0, while missing coordinates stay null.
        val dist = extract("distance")?.toIntOrNull() ?: 0
        val status = extract("status") ?: ""
        val createdAt = extract("created_at") ?: ""

        val participants = mutableListOf<AlarmParticipant>()
        var searchFrom = 0
        while (true) {
            val start = resp.indexOf("<item>", searchFrom)
            // Both the start and the end tag are searched from the same position; the loop stops
            // as soon as either is absent.
            val end = resp.indexOf("</item>", searchFrom)
            if (start == -1 || end == -1) break
            val block = resp.substring(start, end)

            fun ext(tag: String): String? {
                val s = block.indexOf("<$tag>"); val e = block.indexOf("</$tag>")
                if (s == -1 || e == -1) return null
                return block.substring(s + tag.length + 2, e).trim()
            }

            // isHelping stays null when absent or not an integer, whereas userId and distance
            // default to 0.
            val isHelping = ext("is_helping")?.toIntOrNull()
            participants += AlarmParticipant(
                userId = ext("user_id")?.toIntOrNull() ?: 0,
                role = ext("role") ?: "",
                isHelping = isHelping,
                fullName = ext("full_name") ?: "",
                phone = ext("phone") ?: "",
                lat = ext("lat")?.toDoubleOrNull(),
                lon = ext("lon")?.toDoubleOrNull(),
                distance = ext("distance")?.toIntOrNull() ?: 0
            )

            // Adding 7, the length of "</item>", moves past this item's closing tag before the
            // next search.
            searchFrom = end + 7
        }

        return AlarmStatus(
            alarmId = alarmId,
            status = status,
            ownerGpsX = ownerX,
            ownerGpsY = ownerY,
            userGpsX = userX,
            userGpsY = userY,
            distance = dist,
            createdAt = createdAt,
            participants = participants
        )
    }

    data class AlarmStatus(
        val alarmId: Int?,
        val status: String,
        val ownerGpsX: Double?,
        val ownerGpsY: Double?,
        val userGpsX: Double?,
        val userGpsY: Double?,
        val distance: Int,
        val createdAt: String,
        val participants: List<AlarmParticipant>
    ) {
        companion object {
            /**
             * Serves as the value for a failed status request; every field is zero, empty or null.
             */
            fun empty() = AlarmStatus(0, "", null, null, null, null, 0, "", emptyList())
        }
    }
    suspend fun stopAlarm(alarmId: Int): Boolean {
        val xml = """
        <request>
            <type>21</type>
            <alarm_id>$alarmId</alarm_id>
        </request>
    """.trimIndent()
        val resp = postXml(xml) ?: return false
        return resp.contains("<result>1</result>")
    }
    suspend fun loadLocalizationXml(): String? {
        val xml = """
        <request>
            <type>50</type>
        </request>
    """.trimIndent()
        // Returns the raw reply text for parseLocalization, or null when the request fails.
        return postXml(xml)
    }

    fun parseLocalization(xml: String): List<GatewayItem> {
        val list = mutableListOf<GatewayItem>()
        // Only the item pattern uses DOT_MATCHES_ALL, so an item may span lines, but lang,
        // key_name and value must each sit on one line to match.
        val itemRegex = Regex("<item>(.*?)</item>", RegexOption.DOT_MATCHES_ALL)

        val langRegex = Regex("<lang>(.*?)</lang>")
        val keyRegex  = Regex("<key_name>(.*?)</key_name>")
        val valRegex  = Regex("<value>(.*?)</value>")

        itemRegex.findAll(xml).forEach { m ->
            val block = m.groupValues[1]
            // An item missing any of the three tags is skipped by returning from that forEach
            // iteration only. Kept items stay in reply order, and duplicates are not merged.
            val lang  = langRegex.find(block)?.groupValues?.get(1)?.trim() ?: return@forEach
            val key   = keyRegex.find(block)?.groupValues?.get(1)?.trim() ?: return@forEach
            val value = valRegex.find(block)?.groupValues?.get(1)?.trim() ?: return@forEach
            list += GatewayItem(key = key, value = value, lang = lang)
        }
        return list
    }



}

/*
 * Decides whether a distribution notification should be shown whole, shown trimmed or suppressed,
 * using a map of per-object action times. decide is the entry point. Non-distribution and test
 * payloads pass through unchanged. A group payload is checked by elements, and uncertainGroup
 * catches malformed or ambiguous ones, which are kept as they are. Valid groups are filtered
 * object by object and rebuilt, while single payloads are checked by id. Each Decision carries a
 * reason code and a details string of the checks made.
 */
package pw.ellerix.mrm_alarm

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object DistributionPolicy {
    /**
     * 900,000 ms is 15 minutes; an action older than this no longer suppresses an object.
     */
    const val TTL_MS = 900_000L
    val types = setOf("DistributedToMaster", "SecondDistributedToMaster", "DistributedToBrigade")

    data class Decision(val payload: JSONObject?, val reason: String, val details: String)

    /**
     * Returns the objects only if the whole group passes: schema 1, complete, 1 to 200 entries,
     * non-blank ids, positive event time, objectType equal to the payload type, and unique
     * objectIds; otherwise null.
     */
    fun elements(payload: JSONObject): List<JSONObject>? {
        val group = payload.optJSONObject("group") ?: return null
        if (group.optInt("schemaVersion") != 1 || !group.optBoolean("complete")) return null
        val arr = group.optJSONArray("objects") ?: return null
        if (arr.length() == 0 || arr.length() > 200) return null
        // The return inside map leaves elements with null as soon as any entry is not an object.
        val out = (0 until arr.length()).map { arr.optJSONObject(it) ?: return null }
        if (out.any { it.optString("objectId").isBlank() || it.optString("eventId").isBlank() ||
                it.optLong("eventTimeMs") <= 0L || it.optString("objectType") != payload.optString("type") }) return null
        if (out.map { it.optString("objectId") }.toSet().size != out.size) return null
        return out
    }

    /**
     * A group that fails elements counts as uncertain; without a group, text hints of several
     * objects do too.
     */
    fun uncertainGroup(payload: JSONObject): Boolean {
        if (payload.has("group")) return elements(payload) == null
        if (payload.optString("type") == "DistributedToBrigade") return true
        val contract = "${payload.optString("title")}\n${payload.optString("body")}"
        // Matches a count of two or more before "заяв", such as "3 заявки"; "1 заявка" does not
        // match.
        if (Regex("(?iu)(?:[2-9]|[1-9][0-9]+)\\s+заяв").containsMatchIn(contract)) return true
        val distinctMasters = Regex("(?iu)Пл[0-9]+").findAll(contract).map { it.value }.toSet()
        return distinctMasters.size > 1
    }

    fun rebuild(payload: JSONObject, kept: List<JSONObject>): JSONObject {
        // The string round-trip gives a separate copy, so the caller's payload and group stay
        // unmodified.
        val root = JSONObject(payload.toString())
        val group = JSONObject(root.getJSONObject("group").toString())
        group.put("objects", JSONArray(kept))
        root.put("group", group)
        root.put("id", kept.firstOrNull()?.optString("objectId").orEmpty())
        root.put("title", "${kept.size} заявок распределено")
        root.put("body", kept.joinToString("\n") { "${it.optString("objectId")}${it.optString("text").takeIf(String::isNotBlank)?.let { value -> ": $value" }.orEmpty()}" })
        return root
    }

    @Throws(JSONException::class)
    fun decide(payload: JSONObject, actions: Map<String, Long>, now: Long): Decision {
        if (payload.optString("type") !in types || payload.optBoolean("test")) {
            return Decision(payload, "not_distribution", "")
        }
        val elements = elements(payload)
        if (elements == null && uncertainGroup(payload)) {
            // Up to 200 non-blank ids, plus Пл numbers from the body, go into details for logging
            // only.
            val ids = payload.optJSONObject("group")?.optJSONArray("objects")?.let { arr ->
                (0 until minOf(arr.length(), 200)).mapNotNull { arr.optJSONObject(it)?.optString("objectId")?.takeIf(String::isNotBlank) }
            }.orEmpty()
            val body = Regex("(?iu)Пл[0-9]+").findAll(payload.optString("body")).map { it.value }.toList()
            return Decision(payload, "incomplete_group_preserved", "complete=false objects=${(ids.toSet() + body.toSet()).toList().take(200)} status=unknown")
        }
        val details = mutableListOf<String>()
        // True when the object was acted on within TTL_MS and no newer event followed; every check is logged to details.
        fun handled(id: String, eventMs: Long): Boolean {
            val action = actions[id]
            val age = action?.let { actionMs -> now - actionMs }
            // Example: now=1,000,000 and action=400,000 give age 600,000, within TTL. An event at
            // 500,000 came after the action, so the object is kept. Event time 0 is unknown and
            // does not block handling, and a negative age is kept.
            val recent = age != null && age in 0..TTL_MS && if (eventMs != 0L) eventMs <= action!! else true
            details += "object=$id eventAt=$eventMs actionAt=$action ageMs=$age ttlMs=$TTL_MS decision=${if (recent) "handled" else "keep"}" +
                " timeEvidence=${if (eventMs == 0L) "legacy_unknown" else "event"}"
            return recent
        }
        if (elements != null) {
            val active = elements.filterNot { handled(it.getString("objectId"), it.getLong("eventTimeMs")) }
            val status = if (active.isEmpty()) "all_objects_handled" else "active_objects_preserved"
            return Decision(if (active.isEmpty()) null else rebuild(payload, active), status, "complete=true kept=${active.map { it.optString("objectId") }}; ${details.joinToString("; ")}")
        }
        val id = payload.optString("id")
        // A blank id skips the check, so such payloads are always single_active.
        val recent = id.isNotBlank() && handled(id, payload.optLong("eventTimeMs"))
        return Decision(if (recent) null else payload, if (recent) "single_recent_action" else "single_active", details.joinToString("; "))
    }
}

/*
 * Parses JSON text into QuestCompletion rows and rejects any row whose fields break the rules. row
 * reads one object, checks revision, status, timestamps, ids and counters, and throws on the first
 * failure. rows parses an array, sends each element back through row as text, and then requires
 * unique user ids. The private helpers idOf and timeOf enforce the UUID and timestamp formats.
 */
package tech.briteno.solaryscharackters

import org.json.JSONArray
import org.json.JSONObject

object CompletionParser {
    fun row(text: String): QuestCompletion {
        val obj = JSONObject(text)
        // An absent revision fails in get. One that JSONObject holds as another number type, such
        // as a long or double, fails the safe cast and reaches error.
        val revision = obj.get("revision") as? Int ?: error("Invalid revision")
        require(revision > 0)
        val status = when (obj.get("status")) {
            "released" -> CompletionStatus.RELEASED
            "reported" -> CompletionStatus.REPORTED
            "confirmed" -> CompletionStatus.CONFIRMED
            "failed" -> CompletionStatus.FAILED
            "aborted" -> CompletionStatus.ABORTED
            else -> error("Invalid status")
        }
        val reported = timeOf(obj, "reported_at")
        val confirmed = timeOf(obj, "confirmed_at")
        // The timestamps present must fit the status
        val valid = when (status) {
            CompletionStatus.RELEASED -> reported == null && confirmed == null
            CompletionStatus.REPORTED -> reported != null && confirmed == null
            // Equal times pass; only a confirmation strictly earlier than the report fails.
            CompletionStatus.CONFIRMED -> reported != null && confirmed != null &&
                !java.time.OffsetDateTime.parse(confirmed).isBefore(java.time.OffsetDateTime.parse(reported))
            // FAILED and ABORTED accept a reported_at or not, but never a confirmation time.
            CompletionStatus.FAILED,
            CompletionStatus.ABORTED,
            -> confirmed == null
        }
        require(valid)
        // Absent state_version and cycle default to 1, and an absent active defaults to true; a
        // present active that is not a JSON boolean fails the cast.
        return QuestCompletion(
            idOf(obj, "quest_id"),
            idOf(obj, "user_id"),
            revision,
            status,
            reported,
            confirmed,
            obj.optInt("state_version", 1).also { require(it > 0) },
            obj.optInt("cycle", 1).also { require(it > 0) },
            if (obj.has("active")) obj.get("active") as Boolean else true,
        )
    }

    private fun idOf(obj: JSONObject, key: String): String {
        val value = obj.get(key) as String
        // The round trip accepts only the lower-case canonical form, so an upper-case UUID fails.
        require(java.util.UUID.fromString(value).toString() == value)
        return value
    }

    private fun timeOf(obj: JSONObject, key: String): String? {
        // A missing key throws in get rather than reading as null; only an explicit JSON null
        // yields null.
        if (obj.get(key) == JSONObject.NULL) return null
        // Parsing only validates; the original string is returned unchanged.
        return (obj.get(key) as String).also { java.time.OffsetDateTime.parse(it) }
    }

    fun rows(text: String): List<QuestCompletion> {
        val array = JSONArray(text)
        // A repeated userId across elements fails require, while an empty array passes.
        return (0 until array.length()).map { row(array.getJSONObject(it).toString()) }
            .also { require(it.map(QuestCompletion::userId).distinct().size == it.size) }
    }
}

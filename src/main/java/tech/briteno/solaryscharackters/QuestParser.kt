/*
 * Turns JSON response text into quest drafts, releases and receipts, and fails on any malformed
 * required value instead of filling in defaults. Each public parser builds a JSONObject and reads
 * fields through the private text, id and revision checks. The list parsers run the single-item
 * parsers on each array element through rows. Only a release's recipient and participants are
 * optional.
 */
package tech.briteno.solaryscharackters

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object QuestParser {
    /**
     * json.get throws JSONException when the key is absent, and any non-string value, JSON null or
     * a number included, fails with IllegalStateException.
     */
    private fun text(json: JSONObject, key: String): String =
        json.get(key) as? String ?: error("Invalid quest response")

    private fun id(json: JSONObject, key: String): String {
        val value = text(json, key)
        // Only canonical lowercase UUID text passes: fromString rejects malformed input, and the
        // round trip rejects forms such as uppercase hex that parse but print differently.
        require(UUID.fromString(value).toString() == value)
        return value
    }

    private fun revision(json: JSONObject): Int {
        // Only values org.json holds as Int pass, so 1.0 or numbers beyond Int range are rejected;
        // require then rejects zero and negatives.
        val value = json.get("revision") as? Int ?: error("Invalid revision")
        require(value > 0)
        return value
    }

    fun draft(text: String): QuestDraft {
        val json = JSONObject(text)
        val id = id(json, "id")
        val campaign = id(json, "campaign_id")
        val revision = revision(json)
        // Every questLabels key must be present as a string, so one missing label fails the whole
        // draft.
        return QuestDraft(id, campaign, revision, questLabels.keys.associateWith { text(json, it) })
    }

    fun release(text: String): QuestRelease {
        val json = JSONObject(text)
        val id = id(json, "quest_id")
        val campaign = id(json, "campaign_id")
        val revision = revision(json)
        // Released quests never carry the DM notes.
        val fields = (questLabels.keys - "dm_notes").associateWith { text(json, it) }
        val releasedAt = text(json, "released_at")
        // optString gives "" for a missing key and "null" for JSON null, so blank, absent and null
        // all become null.
        val recipientId = json.optString("user_id").takeUnless { it.isBlank() || json.isNull("user_id") }
        val recipientName = json.optString("recipient_name").takeUnless { it.isBlank() || json.isNull("recipient_name") }
        // Participants stay as serialized JSON array text; an absent or non-array value yields
        // "[]".
        val participants = json.optJSONArray("participants")?.toString() ?: "[]"
        return QuestRelease(
            id,
            campaign,
            revision,
            fields,
            releasedAt,
            recipientId,
            recipientName,
            participants
        )
    }

    private fun <T> rows(text: String, parse: (String) -> T): List<T> {
        val array = JSONArray(text)
        // Each element must be an object and is re-serialized for the single-item parser; an empty
        // array gives an empty list.
        return (0 until array.length()).map { parse(array.getJSONObject(it).toString()) }
    }

    fun drafts(text: String): List<QuestDraft> = rows(text, ::draft)
    fun releases(text: String): List<QuestRelease> = rows(text, ::release)
    fun receipts(text: String): List<QuestReceipt> = rows(text) { row ->
        val json = JSONObject(row)
        // Unlike a release's recipient, a receipt's user_id is required and must be a canonical
        // UUID.
        QuestReceipt(id(json, "user_id"), revision(json), text(json, "released_at"))
    }
}

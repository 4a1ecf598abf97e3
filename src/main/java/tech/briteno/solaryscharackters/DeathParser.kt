/*
 * Turns JSON text for declared deaths into DeathRecord values, rejecting anything not deceased or
 * of a kind other than character or npc. A character's snapshot is rebuilt as campaign copy JSON
 * and parsed by CopyParser.copy, so its record carries a CampaignCopy, while an npc record carries
 * none.
 */
package tech.briteno.solaryscharackters

import org.json.JSONArray
import org.json.JSONObject

object DeathParser {
    fun record(text: String): DeathRecord {
        val o = JSONObject(text)
        require(o.getString("status") == "deceased")
        val kind = o.getString("kind")
        require(kind == "character" || kind == "npc")
        val snapshot = o.getJSONObject("snapshot")
        val copy = if (kind == "character") {
            // The fixed authority and flags make the rebuilt copy read-only and DM-owned, whatever
            // the snapshot held.
            val copyJson = JSONObject()
                .put("id", CopyParser.id(o.getString("copy_id")))
                .put("campaign_id", CopyParser.id(o.getString("campaign_id")))
                .put("owner_id", CopyParser.id(o.getString("owner_id")))
                .put("version", snapshot["version"])
                .put("data", snapshot.getJSONObject("data"))
                .put("authority", "campaign_dm")
                .put("owner_active", false)
                .put("can_edit", false)
                .put("can_propose", false)
                .put("status", "deceased")
            CopyParser.copy(copyJson.toString())
        } else {
            // isNull is also true for absent keys, so npc JSON may omit both fields.
            require(o.isNull("copy_id") && o.isNull("owner_id"))
            null
        }
        // The name prefers the copy's parsed name field and falls back to the snapshot. The
        // description is filled only for an npc, and a missing resurrected flag reads as false.
        return DeathRecord(
            CopyParser.id(o.getString("id")),
            CopyParser.id(o.getString("campaign_id")),
            kind,
            copy?.fields?.get("name") ?: snapshot.getString("name"),
            o.getString("reason"),
            CopyParser.id(o.getString("declared_by")),
            o.getString("declared_at"),
            copy,
            if (kind == "npc") snapshot.optString("description") else "",
            o.optBoolean("resurrected"),
            if (o.isNull("subject_version")) null else o.getInt("subject_version"),
            o.optJSONObject("resurrection")?.toString()
        )
    }

    fun list(text: String): List<DeathRecord> {
        val array = JSONArray(text)
        // Each element is serialized again and parsed by record, so one bad element makes the
        // whole list throw.
        return (0 until array.length()).map { record(array.getJSONObject(it).toString()) }
    }
}

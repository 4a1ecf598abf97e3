/*
 * Turns server JSON text into CampaignCopy, CopyProposal and CopyEvent values, failing fast on
 * anything unexpected. copy validates one copy object and flattens its data block into a string
 * map plus a CopyItem list, while copies, proposals and events walk JSON arrays element by
 * element. Non-canonical ids, non-integer or sub-1 numbers, wrong value types and unknown status
 * values all throw, so one bad element aborts the whole list.
 */
package tech.briteno.solaryscharackters

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object CopyParser {
    // Accepts only strings already in canonical UUID form.
    fun id(value: String) = UUID.fromString(value).toString().also { require(it == value) }
    private fun JSONObject.uuid(key: String) = id(getString(key))
    // Requires a JSON integer of at least 1.
    private fun JSONObject.integer(key: String) = (get(key) as Int).also { require(it >= 1) }

    fun copy(text: String): CampaignCopy {
        val root = JSONObject(text)
        // Rejects payloads whose authority is anything but campaign_dm.
        require(root.getString("authority") == "campaign_dm")
        val data = root.getJSONObject("data")
        // Each editor field becomes a string: training is its object's JSON text or empty, the
        // listed text fields default to empty, and any other key must exist, with its value
        // stringified (a number 3 becomes "3").
        val fields = editorFields.associate { field ->
            field.key to when (field.key) {
                "training" -> data.optJSONObject(field.key)?.toString().orEmpty()
                "emotional_triggers",
                "profession",
                "story_hooks",
                "strengths_weaknesses",
                "morality",
                "biography",
                "origin_region",
                "progression_mode" -> data.optString(field.key, "")
                else -> data.get(field.key).toString()
            }
        }
        // The as Boolean casts throw ClassCastException for non-boolean flags; activeAssignment
        // falls back to whether status is living, and walletCopper falls back to 0.
        return CampaignCopy(
            id = root.uuid("id"),
            campaignId = root.uuid("campaign_id"),
            ownerId = root.uuid("owner_id"),
            version = root.integer("version"),
            fields = fields,
            inventory = data.getJSONArray("inventory").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.map {
                // Quantity is checked as an integer of at least 1, then kept as text; a non-null
                // slot must be one of equipmentSlotIds.
                CopyItem(it.uuid("id"), it.getString("name"), it.getString("description"), it.getString("category"), it.integer("quantity").toString(), it.getString("condition"), if (it.isNull("slot")) null else it.getString("slot").also { s -> require(s in equipmentSlotIds) }, it.optJSONObject("definition_snapshot")?.toString())
            },
            canEdit = root.get("can_edit") as Boolean,
            canPropose = root.get("can_propose") as Boolean,
            ownerActive = root.get("owner_active") as Boolean,
            status = root.getString("status").also { require(it in listOf("living", "deceased")) },
            activeAssignment = root.optBoolean("active_assignment", root.getString("status") == "living"),
            walletCopper = root.optLong("wallet_copper", 0),
            equipmentPreview = root.optJSONObject("equipment_preview")?.toString(),
        ).also {
            // A deceased copy must have both canEdit and canPropose false, else require throws.
            val isDeceased = it.status == "deceased"
            require(!isDeceased || (!it.canEdit && !it.canPropose))
        }
    }
    /**
     * Each element is re-serialized and parsed by copy, so validation matches a single copy.
     */
    fun copies(text: String): List<CampaignCopy> = JSONArray(text).let { a -> (0 until a.length()).map { copy(a.getJSONObject(it).toString()) } }
    fun proposals(text: String): List<CopyProposal> = JSONArray(text).let { a -> (0 until a.length()).map {
        val o = a.getJSONObject(it)
        // A non-null spell_additions_summary is added to the changes object as spell_summary
        // before changes is stored as text.
        CopyProposal(o.uuid("id"), o.uuid("author_id"), o.integer("base_version"), o.getJSONObject("changes").also { ch -> if (!o.isNull("spell_additions_summary")) ch.put("spell_summary", o.getString("spell_additions_summary")) }.toString(), o.getString("reason"), o.getString("status").also { s -> require(s in listOf("pending", "approved", "rejected")) }, o.get("can_approve") as Boolean, if (o.isNull("decision_reason")) null else o.getString("decision_reason"), o.getString("created_at"))
    } }
    fun events(text: String): List<CopyEvent> = JSONArray(text).let { a -> (0 until a.length()).map {
        val o = a.getJSONObject(it)
        // Events merge spell_additions_summary into changes the same way proposals do.
        CopyEvent(o.uuid("id"), o.uuid("actor_id"), o.integer("version"), o.getString("action"), o.getJSONObject("changes").also { ch -> if (!o.isNull("spell_additions_summary")) ch.put("spell_summary", o.getString("spell_additions_summary")) }.toString(), o.getString("reason"), o.getString("created_at"))
    } }
}

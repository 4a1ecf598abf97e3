/*
 * Converts JSON text into RewardOffer values and throws on any record that fails its checks; rows
 * parses an array through row for each element, then rejects duplicate ids.
 */
package tech.briteno.solaryscharackters

import java.time.OffsetDateTime
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object RewardParser {
    fun row(text: String): RewardOffer {
        val obj = JSONObject(text)
        // The as Int cast fails on a quoted or fractional quantity, so only JSON integers pass.
        val quantity = obj.get("quantity") as Int
        require(quantity in 1..1_000_000)
        val revision = obj.get("completion_revision") as Int
        require(revision >= 1)
        val status = obj.getString("status")
        require(status in listOf("offered", "accepted", "blocked"))
        val createdAt = obj.get("created_at") as String; OffsetDateTime.parse(createdAt)
        val acceptedAt = if (obj.isNull("accepted_at")) null else (obj.get("accepted_at") as String).also {
            require(!OffsetDateTime.parse(it).isBefore(OffsetDateTime.parse(createdAt)))
        }
        // Ties status to acceptedAt: accepted needs a timestamp, while offered and blocked must
        // have none.
        require((status == "accepted") == (acceptedAt != null))
        // ids must be canonical UUID strings
        fun id(k: String): String { val s = obj.get(k) as String; require(UUID.fromString(s).toString() == s); return s }
        return RewardOffer(id("id"), id("quest_id"), id("campaign_id"), revision, obj.get("name") as String,
            obj.get("description") as String, obj.get("category") as String, quantity,
            status == "accepted", createdAt, acceptedAt, status == "blocked",
            obj.optJSONObject("definition_snapshot")?.toString())
    }

/**
 * Elements are re-serialized and parsed by row, and a repeated id anywhere fails the whole call.
 */
fun rows(text: String): List<RewardOffer> { val array = JSONArray(text); val offers = (0 until array.length()).map { row(array.getJSONObject(it).toString()) }; require(offers.map { it.id }.distinct().size == offers.size); return offers }
}

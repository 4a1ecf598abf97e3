/*
 * Turns reward calls into BritenoApi.itemRequest requests that carry token t in paths built from
 * UUID-checked ids. RewardParser parses offer replies, and require rejects any offer whose
 * campaign, quest or offer id differs from the one requested.
 */
package tech.briteno.solaryscharackters

import java.util.UUID

import org.json.JSONObject

class RewardApi(private val api: BritenoApi = BritenoApi()) : RewardRepository {
    // Accepts only canonical UUID strings so ids can be placed safely into request paths.
    private fun id(s: String) = s.also { require(UUID.fromString(it).toString() == it) }
    /**
     * Scopes offers to one member's completion, and each of c, q and m is checked before
     * interpolation.
     */
    private fun path(c: String, q: String, m: String) =
        "/campaigns/${id(c)}/quests/${id(q)}/completions/${id(m)}/reward-offers"

    override suspend fun image(t: String, id: String): String =
        api.itemRequest("/item-images/${id(id)}/content", t)

    override suspend fun offers(t: String, c: String, q: String, member: String?, offset: Int): List<RewardOffer> {
        require(offset >= 0)
        // Without a member, it lists from /reward-offers and skips the campaign and quest check
        // below.
        val endpoint = member?.let { path(c, q, it) } ?: "/reward-offers"
        // Page size is fixed at 50, so callers step offset by 50, e.g. 0, 50, 100.
        return RewardParser.rows(api.itemRequest("$endpoint?offset=$offset&limit=50", t)).also { rows ->
            if (member != null) require(rows.all { it.campaignId == c && it.questId == q })
        }
    }

    override suspend fun offer(t: String, c: String, q: String, member: String, body: String): RewardOffer =
        RewardParser.row(api.itemRequest(path(c, q, member), t, body, "POST"))
            .also { require(it.campaignId == c && it.questId == q) }

    override suspend fun detail(t: String, id: String): RewardOffer =
        RewardParser.row(api.itemRequest("/reward-offers/${id(id)}", t)).also { require(it.id == id) }

    /**
     * Sends the character id as a JSON body, and fails unless the reply has the same id and is
     * accepted.
     */
    override suspend fun accept(t: String, id: String, character: String): RewardOffer =
        RewardParser.row(api.itemRequest(
            "/reward-offers/${id(id)}/accept",
            t,
            JSONObject().put("character_id", id(character)).toString(),
            "POST"
        )).also { require(it.id == id && it.accepted) }
}

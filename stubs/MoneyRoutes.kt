// Stand-in for the app's backend (not the real server), for tests and the start: money rewards of
// quests. The DM splits a sum in copper among the campaign characters of members whose completion
// is confirmed (409 when a character's revision or the completion's cycle moved on); each share is
// an offer that the character's owner accepts into its campaign wallet. Campaign characters and
// their wallets are the copies part's store (campaign data "copies", "wallet_copper").
package stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId
import stubs.StubServer.Companion.time

object MoneyRoutes : StubRoutes {
    @Suppress("UNCHECKED_CAST")
    private fun copies(server: StubServer, campaignId: String) =
        CampaignRoutes.campaign(server, campaignId).data.getOrPut("copies") { ConcurrentHashMap<String, JSONObject>() } as ConcurrentHashMap<String, JSONObject>

    /** The money offers of a campaign by id: {id, quest_id, copy_id, owner_id, character_name, amount, status, request_id}. */
    @Suppress("UNCHECKED_CAST")
    fun offers(server: StubServer, campaignId: String) =
        CampaignRoutes.campaign(server, campaignId).data.getOrPut("money-offers") { ConcurrentHashMap<String, JSONObject>() } as ConcurrentHashMap<String, JSONObject>

    private fun page(request: StubServer.Request, items: List<JSONObject>): JSONArray {
        val offset = request.query["offset"]?.toIntOrNull() ?: 0
        val limit = request.query["limit"]?.toIntOrNull() ?: 100
        return JSONArray(items.drop(offset).take(limit))
    }

    // The living, assigned campaign characters of members whose completion of the quest is confirmed.
    private fun recipients(server: StubServer, quest: StubQuest): List<JSONObject> = copies(server, quest.campaignId).values
        .filter { it.optString("status") == "living" && it.optBoolean("active_assignment", true) }
        .mapNotNull { copy ->
            val row = quest.completions[copy.getString("owner_id")]?.takeIf { it.getString("status") == "confirmed" && it.optBoolean("active", true) } ?: return@mapNotNull null
            JSONObject().put("copy_id", copy.getString("id")).put("player_name", server.users[copy.getString("owner_id")]?.username.orEmpty())
                .put("character_name", copy.optJSONObject("data")?.optString("name").orEmpty()).put("revision", copy.optInt("version")).put("cycle", row.getInt("cycle"))
        }
        .sortedBy { it.getString("player_name") }

    private fun answer(offer: JSONObject) = JSONObject().put("id", offer.getString("id")).put("copy_id", offer.getString("copy_id"))
        .put("character_name", offer.getString("character_name")).put("amount", offer.getLong("amount")).put("status", offer.getString("status"))

    override fun register(server: StubServer) {
        server.route("GET", "/campaigns/{c}/quests/{q}/money/recipients") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            json(JSONArray(recipients(server, QuestRoutes.quest(server, request.param("c"), request.param("q")))))
        }
        // The DM sees every offer of the quest, a member only those for the own characters.
        server.route("GET", "/campaigns/{c}/quests/{q}/money/offers") { request ->
            val user = CampaignRoutes.member(server, request, request.param("c"))
            val dm = CampaignRoutes.role(server, request.param("c"), user) == "dm"
            val quest = QuestRoutes.quest(server, request.param("c"), request.param("q"))
            json(page(request, offers(server, quest.campaignId).values.filter { it.getString("quest_id") == quest.id && (dm || it.getString("owner_id") == user.id) }
                .sortedBy { it.getString("created_at") + it.getString("id") }.map(::answer)))
        }
        server.route("GET", "/campaigns/{c}/character-copies/{copy}/wallet") { request ->
            val user = CampaignRoutes.member(server, request, request.param("c"))
            val copy = copies(server, request.param("c"))[request.param("copy")] ?: throw StubServer.Halt(404)
            if (CampaignRoutes.role(server, request.param("c"), user) != "dm" && copy.getString("owner_id") != user.id) throw StubServer.Halt(404)
            json(JSONObject().put("copper", copy.optLong("wallet_copper", 0)))
        }
        server.route("POST", "/campaigns/{c}/quests/{q}/money/distributions") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            val quest = QuestRoutes.quest(server, request.param("c"), request.param("q"))
            val body = request.json()
            val requestId = body.optString("request_id").ifBlank { throw StubServer.Halt(422) }
            val all = offers(server, quest.campaignId)
            synchronized(all) {
                // The same request id is the same distribution.
                if (all.values.any { it.getString("request_id") == requestId }) return@route json(JSONObject().put("request_id", requestId))
                val total = (body.opt("total") as? Number)?.toLong() ?: throw StubServer.Halt(422)
                val allocations = body.optJSONArray("allocations") ?: throw StubServer.Halt(422)
                val shares = (0 until allocations.length()).map { allocations.getJSONObject(it) }
                if (!body.optBoolean("confirm") || total !in 1..9_000_000_000_000_000L || shares.isEmpty() || shares.any { it.optLong("amount") < 1 } ||
                    shares.sumOf { it.optLong("amount") } != total || shares.map { it.optString("copy_id") }.distinct().size != shares.size) throw StubServer.Halt(422)
                val eligible = recipients(server, quest).associateBy { it.getString("copy_id") }
                shares.forEach { share ->
                    val recipient = eligible[share.optString("copy_id")] ?: throw StubServer.Halt(422)
                    if (share.optInt("expected_revision") != recipient.getInt("revision") || share.optInt("expected_cycle") != recipient.getInt("cycle")) throw StubServer.Halt(409)
                }
                val now = time()
                shares.forEach { share ->
                    val copy = copies(server, quest.campaignId).getValue(share.getString("copy_id"))
                    val id = newId()
                    all[id] = JSONObject().put("id", id).put("quest_id", quest.id).put("copy_id", copy.getString("id")).put("owner_id", copy.getString("owner_id"))
                        .put("character_name", eligible.getValue(copy.getString("id")).getString("character_name")).put("amount", share.getLong("amount"))
                        .put("status", "offered").put("request_id", requestId).put("created_at", now)
                }
            }
            json(JSONObject().put("request_id", requestId), 201)
        }
        // The owner takes an open offer into the character's campaign wallet, once.
        server.route("POST", "/campaigns/{c}/money-offers/{id}/accept") { request ->
            val user = CampaignRoutes.member(server, request, request.param("c"))
            val offer = offers(server, request.param("c"))[request.param("id")]?.takeIf { it.getString("owner_id") == user.id } ?: throw StubServer.Halt(404)
            if (!request.json().optBoolean("confirm")) throw StubServer.Halt(422)
            val copy = copies(server, request.param("c"))[offer.getString("copy_id")] ?: throw StubServer.Halt(404)
            synchronized(offer) {
                if (offer.getString("status") != "offered") throw StubServer.Halt(409)
                synchronized(copy) { copy.put("wallet_copper", copy.optLong("wallet_copper", 0) + offer.getLong("amount")) }
                offer.put("status", "accepted")
            }
            json(answer(offer))
        }
    }
}

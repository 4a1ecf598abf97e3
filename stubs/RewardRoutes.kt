// Stand-in for the app's backend (not the real server), for tests and the start: item rewards of
// quests. The DM offers one of the own item templates to a member whose completion is confirmed
// (409 when the completion's revision or cycle or the template's version moved on); the member
// accepts an open offer into one of the own characters, where it lands in the inventory. Templates
// and inventories are the items part's stores (ItemRoutes: user data "items" and "inventory").
// An offer's definition_snapshot is the template's item definition (a finished workshop item's
// payload), as RewardScreens reads it.
package stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId
import stubs.StubServer.Companion.time

object RewardRoutes : StubRoutes {
    /** Every offer by id: the RewardOffer object plus member_id, dm_id and request_id. */
    @Suppress("UNCHECKED_CAST")
    fun offers(server: StubServer) = server.data.getOrPut("reward-offers") { ConcurrentHashMap<String, JSONObject>() } as ConcurrentHashMap<String, JSONObject>

    private fun page(request: StubServer.Request, items: List<JSONObject>): JSONArray {
        val offset = request.query["offset"]?.toIntOrNull() ?: 0
        val limit = request.query["limit"]?.toIntOrNull() ?: 50
        return JSONArray(items.drop(offset).take(limit))
    }

    // The RewardOffer object RewardParser reads.
    private fun answer(offer: JSONObject) = JSONObject(offer.toString()).apply { remove("member_id"); remove("dm_id"); remove("request_id") }

    // An offer of the signed-in member; 404 for anyone else's.
    private fun own(server: StubServer, request: StubServer.Request): Pair<StubServer.User, JSONObject> {
        val user = request.user()
        val offer = offers(server)[request.param("id")]?.takeIf { it.getString("member_id") == user.id } ?: throw StubServer.Halt(404)
        return user to offer
    }

    override fun register(server: StubServer) {
        server.route("GET", "/campaigns/{c}/quests/{q}/completions/{m}/reward-offers") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            QuestRoutes.completion(QuestRoutes.quest(server, request.param("c"), request.param("q")), request.param("m"))
            json(page(request, offers(server).values.filter { it.getString("quest_id") == request.param("q") && it.getString("member_id") == request.param("m") }.sortedBy { it.getString("created_at") }.map(::answer)))
        }
        server.route("POST", "/campaigns/{c}/quests/{q}/completions/{m}/reward-offers") { request ->
            val dm = CampaignRoutes.dm(server, request, request.param("c"))
            val quest = QuestRoutes.quest(server, request.param("c"), request.param("q"))
            val row = QuestRoutes.completion(quest, request.param("m"))
            val body = request.json()
            val requestId = body.optString("request_id").ifBlank { throw StubServer.Halt(422) }
            // The same request id is the same offer.
            offers(server).values.firstOrNull { it.getString("request_id") == requestId }?.let { return@route json(answer(it)) }
            val quantity = (body.opt("quantity") as? Int)?.takeIf { it in 1..1_000_000 } ?: throw StubServer.Halt(422)
            val item = ItemRoutes.items(dm)[body.optString("definition_id")]?.takeIf { !it.optBoolean("archived") } ?: throw StubServer.Halt(404)
            if (row.getString("status") != "confirmed" || !row.optBoolean("active", true)) throw StubServer.Halt(409)
            if (body.optInt("expected_completion_revision") != row.getInt("revision") || body.optInt("expected_completion_cycle") != row.getInt("cycle") ||
                body.optInt("expected_definition_version") != item.optInt("version", 1)) throw StubServer.Halt(409)
            val offer = JSONObject().put("id", newId()).put("quest_id", quest.id).put("campaign_id", quest.campaignId).put("completion_revision", row.getInt("revision"))
                .put("quantity", quantity).put("status", "offered").put("created_at", time()).put("accepted_at", JSONObject.NULL)
                .put("name", item.optString("name")).put("description", item.optString("description")).put("category", item.optString("category"))
                .put("definition_snapshot", item.optJSONObject("definition_snapshot") ?: JSONObject.NULL)
                .put("member_id", row.getString("user_id")).put("dm_id", dm.id).put("request_id", requestId)
            offers(server)[offer.getString("id")] = offer
            json(answer(offer), 201)
        }
        server.route("GET", "/reward-offers") { request ->
            val user = request.user()
            json(page(request, offers(server).values.filter { it.getString("member_id") == user.id }.sortedBy { it.getString("created_at") }.map(::answer)))
        }
        server.route("GET", "/reward-offers/{id}") { request ->
            json(answer(own(server, request).second))
        }
        // Accepting makes a private template copy of the offered item for the member and puts it
        // into the chosen own character's inventory, once; both as ItemRoutes stores them.
        server.route("POST", "/reward-offers/{id}/accept") { request ->
            val (user, offer) = own(server, request)
            val character = request.json().optString("character_id")
            if (CharacterRoutes.characters(user)[character] == null) throw StubServer.Halt(422)
            synchronized(offer) {
                if (offer.getString("status") != "offered") throw StubServer.Halt(409)
                offer.put("status", "accepted").put("accepted_at", time())
                val snapshot = offer.optJSONObject("definition_snapshot")
                val template = JSONObject().put("id", newId()).put("version", 1).put("created", time()).put("name", offer.getString("name"))
                    .put("category", offer.getString("category")).put("description", offer.getString("description"))
                    .put("definition_snapshot", snapshot ?: JSONObject.NULL).put("forge_draft_id", JSONObject.NULL)
                ItemRoutes.items(user)[template.getString("id")] = template
                val entry = JSONObject().put("id", newId()).put("character_id", character).put("item_id", template.getString("id")).put("name", offer.getString("name"))
                    .put("quantity", offer.getInt("quantity")).put("origin", "Questbelohnung").put("condition", "").put("notes", "")
                    .put("definition_snapshot", snapshot
                        ?: JSONObject().put("name", offer.getString("name")).put("description", offer.getString("description")).put("category", offer.getString("category")))
                    .put("request_id", offer.getString("id")).put("created", time())
                ItemRoutes.entries(user)[entry.getString("id")] = entry
            }
            json(answer(offer))
        }
    }
}

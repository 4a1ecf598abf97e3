// Stand-in for the app's backend (not the real server), for tests and the start: a campaign's item
// catalog, its wish lists, the DM's grants (into the copy's inventory, through CopyRoutes) and the
// DM's decisions on new global item versions.
// Every campaign is offered the newest published version of each workshop item (WorkshopRoutes.catalog),
// also one created after the publication; the DM adopts it into the catalog or rejects it.
package stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId
import stubs.StubServer.Companion.noContent

object CampaignItemsRoutes : StubRoutes {
    /** The campaign's adopted items by item id: {item_id, version, name, description, category, payload}. */
    @Suppress("UNCHECKED_CAST")
    fun catalog(campaign: StubCampaign) = campaign.data.getOrPut("item-catalog") { ConcurrentHashMap<String, JSONObject>() } as ConcurrentHashMap<String, JSONObject>

    /** The versions of each global item the DM decided on, by item id. */
    @Suppress("UNCHECKED_CAST")
    private fun decisions(campaign: StubCampaign) = campaign.data.getOrPut("item-decisions") { ConcurrentHashMap<String, MutableSet<Int>>() } as ConcurrentHashMap<String, MutableSet<Int>>

    // The newest published version of the workshop item [id] as the catalog item CampaignItemsParser.item reads, with its payload; null if none.
    private fun latest(server: StubServer, id: String) = WorkshopRoutes.catalog(server)[id]?.lastOrNull()?.let { version ->
        val payload = version.getJSONObject("payload")
        JSONObject().put("item_id", id).put("version", version.getInt("version")).put("name", payload.optString("name"))
            .put("description", payload.optString("description")).put("category", payload.optString("category")).put("payload", payload)
    }

    @Suppress("UNCHECKED_CAST")
    private fun wishes(campaign: StubCampaign) = campaign.data.getOrPut("item-wishlists") { CopyOnWriteArrayList<JSONObject>() } as CopyOnWriteArrayList<JSONObject>

    // The copy that receives a grant: living and actively assigned (422 otherwise), at the version the app expects (409).
    private fun receiver(server: StubServer, campaign: StubCampaign, copyId: String, expected: Any?): JSONObject {
        val copy = CopyRoutes.copies(server, campaign.id)[copyId] ?: throw StubServer.Halt(422)
        if (copy.getString("status") != "living" || !copy.getBoolean("active_assignment")) throw StubServer.Halt(422)
        if (expected != copy.getInt("version")) throw StubServer.Halt(409)
        return copy
    }

    // Puts [quantity] of the catalog item (a snapshot of name, description, category and its definition, {"payload": ...}) into the copy's inventory.
    private fun give(server: StubServer, campaign: StubCampaign, copy: JSONObject, item: JSONObject, quantity: Int, actor: StubServer.User, reason: String) {
        CopyRoutes.grant(server, campaign.id, copy.getString("id"), JSONObject().put("name", item.getString("name")).put("description", item.getString("description"))
            .put("category", item.getString("category")).put("definition_snapshot", JSONObject().put("payload", item.getJSONObject("payload")))
            .put("quantity", quantity).put("condition", ""), actor.id, reason)
    }

    private fun page(request: StubServer.Request, items: List<JSONObject>): JSONArray {
        val offset = request.query["offset"]?.toIntOrNull() ?: 0
        return JSONArray(items.drop(offset).take(request.query["limit"]?.toIntOrNull() ?: 50))
    }

    // 422 unless the reason has 1..2000 code points after trimming.
    private fun reason(body: JSONObject): String = body.optString("reason").trim().also {
        if (it.codePointCount(0, it.length) !in 1..2000) throw StubServer.Halt(422)
    }

    // 422 unless the quantity is a JSON integer in 1..1,000,000.
    private fun quantity(value: Any?): Int = (value as? Int)?.takeIf { it in 1..1000000 } ?: throw StubServer.Halt(422)

    // 422 unless the value is a lowercase canonical UUID, as the app sends ids.
    private fun uuid(value: String): String =
        value.takeIf { runCatching { java.util.UUID.fromString(it).toString() == it }.getOrDefault(false) } ?: throw StubServer.Halt(422)

    private fun campaign(server: StubServer, request: StubServer.Request) = CampaignRoutes.campaign(server, request.param("c"))

    override fun register(server: StubServer) {
        server.route("GET", "/campaigns/{c}/items") { request ->
            CampaignRoutes.member(server, request, request.param("c"))
            json(page(request, catalog(campaign(server, request)).values.sortedBy { it.getString("name") }))
        }
        server.route("GET", "/campaigns/{c}/item-updates") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            val campaign = campaign(server, request)
            json(page(request, WorkshopRoutes.catalog(server).keys.mapNotNull { id ->
                latest(server, id)?.let { JSONObject().put("latest", it).put("selected", catalog(campaign)[id] ?: JSONObject.NULL)
                    .put("decisions", JSONArray(decisions(campaign)[id].orEmpty().sorted().map { JSONObject().put("version", it) })) }
            }))
        }
        server.route("POST", "/campaigns/{c}/items/{item}/version-decision") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            val campaign = campaign(server, request)
            val body = request.json()
            reason(body)
            val latest = latest(server, request.param("item")) ?: throw StubServer.Halt(404)
            val decided = decisions(campaign).computeIfAbsent(request.param("item")) { mutableSetOf() }
            synchronized(decided) {
                val selected = catalog(campaign)[request.param("item")]?.getInt("version") ?: 0
                val version = latest.getInt("version")
                if (body.optInt("version", -1) != version || body.optInt("expected_selected_version", -1) != selected || version in decided) throw StubServer.Halt(409)
                when (body.optString("decision")) {
                    "accept" -> catalog(campaign)[request.param("item")] = latest
                    "reject" -> Unit
                    else -> throw StubServer.Halt(422)
                }
                decided += version
            }
            noContent()
        }
        // A player's wish list for the own copy; the lines wait for the DM's decision.
        server.route("GET", "/campaigns/{c}/item-wishlists") { request ->
            val user = CampaignRoutes.member(server, request, request.param("c"))
            val dm = CampaignRoutes.role(server, request.param("c"), user) == "dm"
            val visible = wishes(campaign(server, request)).filter { dm || it.getString("author_id") == user.id }
            json(page(request, visible.map { wish ->
                JSONObject(wish.toString()).also { out ->
                    val lines = out.getJSONArray("lines")
                    for (i in 0 until lines.length()) lines.getJSONObject(i).let { it.put("can_decide", dm && it.getString("status") == "pending") }
                }
            }))
        }
        server.route("POST", "/campaigns/{c}/item-wishlists") { request ->
            val user = CampaignRoutes.member(server, request, request.param("c"))
            val campaign = campaign(server, request)
            if (CampaignRoutes.role(server, campaign.id, user) != "player") throw StubServer.Halt(403)
            val body = request.json()
            val asked = body.optJSONArray("lines") ?: throw StubServer.Halt(422)
            if (asked.length() !in 1..100) throw StubServer.Halt(422)
            val lines = JSONArray()
            for (i in 0 until asked.length()) {
                val line = asked.getJSONObject(i)
                val item = catalog(campaign)[line.optString("item_id")] ?: throw StubServer.Halt(422)
                if (line.opt("expected_version") != item.getInt("version")) throw StubServer.Halt(409)
                lines.put(JSONObject().put("id", newId()).put("item_id", item.getString("item_id")).put("version", item.getInt("version"))
                    .put("snapshot", JSONObject().put("name", item.getString("name")).put("description", item.getString("description")).put("category", item.getString("category"))
                        .put("payload", item.getJSONObject("payload")))
                    .put("quantity", quantity(line.opt("quantity"))).put("status", "pending").put("granted_quantity", 0).put("decision_reason", JSONObject.NULL))
            }
            val copy = uuid(body.optString("copy_id"))
            // Only for the player's own living, assigned copy.
            if (CopyRoutes.copies(server, campaign.id)[copy]?.takeIf { it.getString("owner_id") == user.id && it.getString("status") == "living" && it.getBoolean("active_assignment") } == null) throw StubServer.Halt(422)
            wishes(campaign) += JSONObject().put("id", newId()).put("copy_id", copy).put("author_id", user.id).put("reason", reason(body)).put("lines", lines)
            noContent()
        }
        server.route("POST", "/campaigns/{c}/item-wishlists/{w}/lines/{l}/decision") { request ->
            val dm = CampaignRoutes.dm(server, request, request.param("c"))
            val campaign = campaign(server, request)
            val body = request.json()
            val why = reason(body)
            val wish = wishes(campaign).firstOrNull { it.getString("id") == request.param("w") } ?: throw StubServer.Halt(404)
            synchronized(wish) {
                val lines = wish.getJSONArray("lines")
                val line = (0 until lines.length()).map(lines::getJSONObject).firstOrNull { it.getString("id") == request.param("l") } ?: throw StubServer.Halt(404)
                if (line.getString("status") != "pending") throw StubServer.Halt(409)
                when (body.optString("decision")) {
                    "approve" -> {
                        val granted = quantity(body.opt("quantity")).takeIf { it <= line.getInt("quantity") } ?: throw StubServer.Halt(422)
                        val copy = receiver(server, campaign, wish.getString("copy_id"), body.opt("expected_copy_version"))
                        give(server, campaign, copy, line.getJSONObject("snapshot"), granted, dm, why)
                        line.put("status", "approved").put("granted_quantity", granted)
                    }
                    "reject" -> line.put("status", "rejected")
                    else -> throw StubServer.Halt(422)
                }
                line.put("decision_reason", why)
            }
            noContent()
        }
        server.route("POST", "/campaigns/{c}/item-grants") { request ->
            val dm = CampaignRoutes.dm(server, request, request.param("c"))
            val campaign = campaign(server, request)
            val body = request.json()
            val item = catalog(campaign)[body.optString("item_id")] ?: throw StubServer.Halt(422)
            if (body.opt("expected_version") != item.getInt("version")) throw StubServer.Halt(409)
            val quantity = quantity(body.opt("quantity"))
            val why = reason(body)
            give(server, campaign, receiver(server, campaign, uuid(body.optString("copy_id")), body.opt("expected_copy_version")), item, quantity, dm, why)
            noContent()
        }
    }
}

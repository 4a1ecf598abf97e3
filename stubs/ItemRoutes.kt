// Stand-in for the app's backend (not the real server), for tests and the start: a user's private
// item templates, the inventory of the user's own characters and the uses/charges of usable
// inventory pieces. Answers are the PrivateItem and InventoryItem objects ItemParser reads.
package stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId

object ItemRoutes : StubRoutes {
    @Suppress("UNCHECKED_CAST")
    fun items(user: StubServer.User) = user.data.getOrPut("items") { ConcurrentHashMap<String, JSONObject>() } as ConcurrentHashMap<String, JSONObject>

    /** Inventory entries of all the user's characters, by entry id. */
    @Suppress("UNCHECKED_CAST")
    fun entries(user: StubServer.User) = user.data.getOrPut("inventory") { ConcurrentHashMap<String, JSONObject>() } as ConcurrentHashMap<String, JSONObject>

    /** Usage states by entry id: {entry_id, version, remaining, capacity, exhausted}. */
    @Suppress("UNCHECKED_CAST")
    private fun usage(user: StubServer.User) = user.data.getOrPut("item-usage") { ConcurrentHashMap<String, JSONObject>() } as ConcurrentHashMap<String, JSONObject>

    /** A finished workshop draft becomes a private template whose definition snapshot is the draft's payload itself, as RewardScreens reads it. */
    fun fromDraft(user: StubServer.User, draft: JSONObject) {
        val payload = draft.getJSONObject("payload")
        val existing = items(user).values.firstOrNull { it.optString("forge_draft_id") == draft.getString("id") }
        val stored = existing ?: JSONObject().put("id", newId()).put("version", 0).put("created", StubServer.time())
        stored.put("name", payload.optString("name")).put("description", payload.optString("description")).put("category", payload.optString("category"))
            .put("version", stored.getInt("version") + 1).put("definition_snapshot", JSONObject(payload.toString())).put("forge_draft_id", draft.getString("id"))
        items(user)[stored.getString("id")] = stored
    }

    /** An inventory entry's definition snapshot of [template]: the template's own, else its name, description and category. */
    fun snapshot(template: JSONObject): Any = template.opt("definition_snapshot")?.takeIf { it != JSONObject.NULL }
        ?: JSONObject().put("name", template.getString("name")).put("description", template.getString("description")).put("category", template.getString("category"))

    private fun item(stored: JSONObject) = JSONObject(stored.toString()).apply { remove("created"); remove("archived") }

    private fun page(rows: List<JSONObject>, req: StubServer.Request): StubServer.Response {
        val offset = req.query["offset"]?.toIntOrNull() ?: 0
        val limit = req.query["limit"]?.toIntOrNull() ?: 50
        return json(JSONArray(rows.drop(offset).take(limit)))
    }

    private fun text(body: JSONObject, key: String, max: Int, min: Int = 0) = body.optString(key).trim().also {
        if (it.codePointCount(0, it.length) !in min..max) throw StubServer.Halt(422)
    }

    private fun quantity(body: JSONObject) = (body.opt("quantity") as? Int)?.takeIf { it in 1..1_000_000 } ?: throw StubServer.Halt(422)

    // The signed-in user's own character; 404 for any other.
    private fun character(req: StubServer.Request): StubServer.User {
        val user = req.user()
        if (CharacterRoutes.characters(user)[req.param("cid")] == null) throw StubServer.Halt(404)
        return user
    }

    private fun entry(req: StubServer.Request, user: StubServer.User, id: String = req.param("id")) =
        entries(user)[id]?.takeIf { it.getString("character_id") == req.param("cid") } ?: throw StubServer.Halt(404)

    private fun answer(stored: JSONObject) = JSONObject(stored.toString()).apply { remove("request_id"); remove("created") }

    override fun register(server: StubServer) {
        server.route("GET", "/items") { req ->
            page(items(req.user()).values.filter { !it.optBoolean("archived") }.sortedBy { it.getString("created") }.map(::item), req)
        }
        server.route("GET", "/items/{id}") { req ->
            json(item(items(req.user())[req.param("id")]?.takeIf { !it.optBoolean("archived") } ?: throw StubServer.Halt(404)))
        }
        server.route("POST", "/items") { req ->
            val body = req.json()
            val stored = JSONObject().put("id", newId()).put("version", 1).put("created", StubServer.time())
                .put("name", text(body, "name", 100, 1)).put("category", text(body, "category", 100)).put("description", text(body, "description", 5000))
                .put("definition_snapshot", JSONObject.NULL).put("forge_draft_id", JSONObject.NULL)
            items(req.user())[stored.getString("id")] = stored
            json(item(stored), 201)
        }
        server.route("PATCH", "/items/{id}") { req ->
            val stored = items(req.user())[req.param("id")]?.takeIf { !it.optBoolean("archived") } ?: throw StubServer.Halt(404)
            val body = req.json()
            val name = text(body, "name", 100, 1); val category = text(body, "category", 100); val description = text(body, "description", 5000)
            stored.put("name", name).put("category", category).put("description", description).put("version", stored.getInt("version") + 1)
            json(item(stored))
        }
        server.route("DELETE", "/items/{id}") { req ->
            // Archived templates leave the list; inventory made from them stays.
            val stored = items(req.user())[req.param("id")]?.takeIf { !it.optBoolean("archived") } ?: throw StubServer.Halt(404)
            stored.put("archived", true)
            StubServer.noContent()
        }
        server.route("GET", "/characters/{cid}/inventory") { req ->
            val user = character(req)
            page(entries(user).values.filter { it.getString("character_id") == req.param("cid") }.sortedBy { it.getString("created") }.map(::answer), req)
        }
        server.route("POST", "/characters/{cid}/inventory") { req ->
            val user = character(req); val body = req.json()
            // The same request id is the same request: a retry gets the entry it made before.
            val requestId = body.optString("request_id").ifBlank { throw StubServer.Halt(422) }
            entries(user).values.firstOrNull { it.optString("request_id") == requestId }?.let { return@route json(answer(it)) }
            val template = items(user)[body.optString("item_id")]?.takeIf { !it.optBoolean("archived") } ?: throw StubServer.Halt(404)
            val stored = JSONObject().put("id", newId()).put("character_id", req.param("cid")).put("item_id", template.getString("id"))
                .put("name", template.getString("name")).put("quantity", quantity(body)).put("origin", text(body, "origin", 200))
                .put("condition", text(body, "condition", 200)).put("notes", text(body, "notes", 5000))
                .put("definition_snapshot", snapshot(template))
                .put("request_id", requestId).put("created", StubServer.time())
            entries(user)[stored.getString("id")] = stored
            json(answer(stored), 201)
        }
        server.route("GET", "/characters/{cid}/inventory/{id}") { req -> json(answer(entry(req, character(req)))) }
        server.route("PATCH", "/characters/{cid}/inventory/{id}") { req ->
            val user = character(req); val stored = entry(req, user); val body = req.json()
            val quantity = quantity(body); val condition = text(body, "condition", 200); val notes = text(body, "notes", 5000)
            stored.put("quantity", quantity).put("condition", condition).put("notes", notes)
            json(answer(stored))
        }
        server.route("DELETE", "/characters/{cid}/inventory/{id}") { req ->
            val user = character(req); val stored = entry(req, user)
            // An equipped piece must be taken off first.
            if (EquipmentRoutes.equipped(user, req.param("cid")).containsValue(stored.getString("id"))) throw StubServer.Halt(409)
            entries(user).remove(stored.getString("id")); usage(user).remove(stored.getString("id"))
            StubServer.noContent()
        }
        server.route("GET", "/characters/{cid}/item-usage") { req ->
            val user = character(req)
            val own = entries(user).values.filter { it.getString("character_id") == req.param("cid") }.map { it.getString("id") }.toSet()
            // The owner of a private character confirms every change at once, so no requests wait.
            json(JSONObject().put("can_confirm", true).put("states", JSONArray(usage(user).values.filter { it.getString("entry_id") in own }))
                .put("requests", JSONArray()))
        }
        server.route("POST", "/characters/{cid}/inventory/{id}/usage") { req -> json(use(req, character(req))) }
    }

    private fun use(req: StubServer.Request, user: StubServer.User): JSONObject {
        val stored = entry(req, user); val body = req.json()
        val definition = stored.optJSONObject("definition_snapshot")?.let { it.optJSONObject("payload") ?: it }?.optJSONObject("usage") ?: throw StubServer.Halt(422)
        val capacity = definition.optInt("capacity")
        if (!body.optBoolean("confirm") || body.optString("reason").isBlank() || body.optString("reason").length > 1000) throw StubServer.Halt(422)
        val id = stored.getString("id")
        val state = usage(user)[id]
        if (body.optInt("expected_version", -1) != (state?.getInt("version") ?: 0)) throw StubServer.Halt(409)
        val count = body.opt("initial_uses") as? Int
        val message = when (body.optString("action")) {
            "initialize" -> {
                if (state != null || count == null || count !in 0..capacity) throw StubServer.Halt(422)
                usage(user)[id] = JSONObject().put("entry_id", id).put("version", 1).put("remaining", count).put("capacity", capacity).put("exhausted", count == 0 && definition.optString("refill") == "no")
                "Nutzungsstand erfasst: $count von $capacity."
            }
            "use" -> {
                if (state == null || state.getInt("remaining") < 1 || state.getBoolean("exhausted")) throw StubServer.Halt(409)
                val left = state.getInt("remaining") - 1
                state.put("remaining", left).put("version", state.getInt("version") + 1)
                // A single-use piece is used up with its last charge.
                if (left == 0 && definition.optString("refill") == "no") {
                    state.put("exhausted", true)
                    if (stored.getInt("quantity") > 1) stored.put("quantity", stored.getInt("quantity") - 1)
                }
                "Nutzung bestätigt. Verbleibend: $left von $capacity."
            }
            "recharge" -> {
                if (state == null || definition.optString("refill") != "manual_rule" || !body.optBoolean("confirm_item_requirements")) throw StubServer.Halt(422)
                if (count == null || count !in (state.getInt("remaining") + 1)..capacity) throw StubServer.Halt(422)
                state.put("remaining", count).put("version", state.getInt("version") + 1)
                "Wiederaufladung bestätigt: $count von $capacity."
            }
            "activate_next" -> {
                if (state == null || !state.getBoolean("exhausted") || count == null || count !in 1..capacity) throw StubServer.Halt(422)
                state.put("remaining", count).put("exhausted", false).put("version", state.getInt("version") + 1)
                "Nächstes Stück aktiviert: $count von $capacity."
            }
            else -> throw StubServer.Halt(422)
        }
        return JSONObject().put("message", message).put("executed", true)
    }
}

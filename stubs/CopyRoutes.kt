// Stand-in for the app's backend (not the real server), for tests and the start: the campaign
// copies of characters (with the original's inventory and equipment when asked), with their
// change requests, history, final deaths, the death archive,
// resurrection, the return of a revived copy, item charges and progression (item pictures are
// WorkshopRoutes'); spell additions in edits and approved proposals pass to the copy's spellbook
// in SpellRoutes. It keeps everything in memory beside the campaign it belongs to and answers in
// the shapes CopyParser, DeathParser and the copy panels read, with 403/404/409/422 where the
// app's code expects them.
package stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId
import stubs.StubServer.Companion.time

object CopyRoutes : StubRoutes {
    private const val RULES = "briteno-stand-in-1"
    private val texts = listOf("name", "species", "origin", "role", "notes", "class_name", "specialization")
    private val optional = listOf("morality", "biography", "strengths_weaknesses", "emotional_triggers", "story_hooks", "origin_region", "progression_mode", "profession")
    private val numbers = listOf("level", "hp_current", "hp_max", "xp_current") + CharacterRoutes.attributes
    private val actions = setOf("initialize", "use", "recharge", "activate_next")

    @Suppress("UNCHECKED_CAST")
    private fun <T> store(server: StubServer, campaign: String, name: String) =
        CampaignRoutes.campaign(server, campaign).data.getOrPut(name) { ConcurrentHashMap<String, T>() } as ConcurrentHashMap<String, T>

    /** The stored copies of a campaign by id (each with its own data, history and usage state). */
    fun copies(server: StubServer, campaign: String) = store<JSONObject>(server, campaign, "copies")
    private fun proposals(server: StubServer, campaign: String) = store<JSONObject>(server, campaign, "copy-proposals")
    /** The campaign's death archive by record id: dead copies, and NPCs that LifeRoutes declares dead. */
    fun deaths(server: StubServer, campaign: String) = store<JSONObject>(server, campaign, "death-archive")

    /** Adds an inventory row to a copy (for item grants); it gets an id when it has none. */
    fun grant(server: StubServer, campaign: String, copyId: String, item: JSONObject, actor: String, reason: String): JSONObject {
        val copy = copies(server, campaign)[copyId] ?: throw StubServer.Halt(404)
        synchronized(copy) {
            if (!item.has("id")) item.put("id", newId())
            if (!item.has("slot")) item.put("slot", JSONObject.NULL)
            copy.getJSONObject("data").getJSONArray("inventory").put(item)
            bump(copy, actor, "item_granted", JSONObject().put("inventory", JSONObject().put("before", JSONObject.NULL).put("after", JSONArray().put(item))), reason)
        }
        return item
    }

    /** A confirmed long rest of the copy ([actor] its DM): the current HP become the maximum, a change of the copy with its version and history. */
    fun longRest(server: StubServer, campaign: String, copyId: String, actor: String) {
        val copy = copies(server, campaign)[copyId] ?: throw StubServer.Halt(404)
        synchronized(copy) {
            val data = copy.getJSONObject("data")
            bump(copy, actor, "dm_edit", JSONObject().put("hp_current", JSONObject().put("before", data.getInt("hp_current")).put("after", data.getInt("hp_max"))), "Lange Rast")
            data.put("hp_current", data.getInt("hp_max"))
        }
    }

    private fun visible(server: StubServer, req: StubServer.Request, campaign: String, id: String): Pair<StubServer.User, JSONObject> {
        val user = CampaignRoutes.member(server, req, campaign)
        val copy = copies(server, campaign)[id] ?: throw StubServer.Halt(404)
        if (!dm(server, campaign, user) && copy.getString("owner_id") != user.id) throw StubServer.Halt(404)
        return user to copy
    }

    private fun dm(server: StubServer, campaign: String, user: StubServer.User) = CampaignRoutes.role(server, campaign, user) == "dm"

    /** The Copy object as CopyParser reads it, with the rights of [user]. */
    private fun answer(server: StubServer, copy: JSONObject, user: StubServer.User): JSONObject {
        val campaign = copy.getString("campaign_id")
        val living = copy.getString("status") == "living"
        return JSONObject()
            .put("authority", "campaign_dm")
            .put("id", copy.getString("id")).put("campaign_id", campaign).put("owner_id", copy.getString("owner_id"))
            .put("version", copy.getInt("version"))
            .put("data", copy.getJSONObject("data"))
            .put("can_edit", living && dm(server, campaign, user))
            .put("can_propose", living && copy.getString("owner_id") == user.id)
            .put("owner_active", CampaignRoutes.members(server, campaign).any { it.id == copy.getString("owner_id") })
            .put("status", copy.getString("status"))
            .put("active_assignment", copy.getBoolean("active_assignment"))
            .put("wallet_copper", copy.optLong("wallet_copper", 0))
    }

    // One more version with its history entry.
    private fun bump(copy: JSONObject, actor: String, action: String, changes: JSONObject, reason: String, spells: Any = JSONObject.NULL) {
        copy.put("version", copy.getInt("version") + 1)
        copy.getJSONArray("events").put(
            JSONObject().put("id", newId()).put("actor_id", actor).put("version", copy.getInt("version")).put("action", action)
                .put("changes", changes).put("spell_additions_summary", spells).put("reason", reason).put("created_at", time()),
        )
    }

    private fun reason(body: JSONObject, limit: Int = 2000): String =
        body.optString("reason").trim().takeIf { it.codePointCount(0, it.length) in 1..limit } ?: throw StubServer.Halt(422)

    private fun expect(body: JSONObject, key: String, version: Int) {
        if (!body.has(key)) throw StubServer.Halt(422)
        if (body.optInt(key, -1) != version) throw StubServer.Halt(409)
    }

    private fun page(rows: List<JSONObject>, req: StubServer.Request): JSONArray {
        val offset = req.query["offset"]?.toIntOrNull() ?: 0
        val limit = req.query["limit"]?.toIntOrNull() ?: 50
        return JSONArray(rows.drop(offset).take(limit))
    }

    // Writes the changed keys into the copy's data and answers the before/after pairs.
    private fun apply(copy: JSONObject, changes: JSONObject): JSONObject {
        val data = copy.getJSONObject("data")
        val diff = JSONObject()
        for (key in changes.keySet()) when (key) {
            // Spell additions go to the spellbook's stand-in (SpellRoutes.copyAdditions) at the write.
            "inventory_format", "spell_additions", "spell_generation" -> Unit
            "inventory" -> {
                val rows = changes.optJSONArray(key) ?: throw StubServer.Halt(422)
                val slots = (0 until rows.length()).mapNotNull { rows.getJSONObject(it).let { row -> if (row.isNull("slot")) null else row.getString("slot") } }
                if (slots.size != slots.toSet().size) throw StubServer.Halt(422)
                diff.put(key, JSONObject().put("before", data.getJSONArray(key)).put("after", rows))
                data.put(key, rows)
            }
            "training" -> { diff.put(key, JSONObject().put("before", data.opt(key) ?: JSONObject.NULL).put("after", changes.get(key))); data.put(key, changes.getJSONObject(key)) }
            in numbers -> {
                val value = changes.get(key) as? Int ?: throw StubServer.Halt(422)
                diff.put(key, JSONObject().put("before", data.get(key)).put("after", value)); data.put(key, value)
            }
            in texts, in optional -> { diff.put(key, JSONObject().put("before", data.opt(key) ?: "").put("after", changes.getString(key))); data.put(key, changes.getString(key)) }
            else -> throw StubServer.Halt(422)
        }
        if (data.getString("name").isBlank() || data.getInt("level") !in 1..12) throw StubServer.Halt(422)
        return diff
    }

    // The names of the spells [changes] add, as proposals and the history show them; null without any.
    private fun spells(server: StubServer, changes: JSONObject): Any {
        val ids = changes.optJSONArray("spell_additions") ?: return JSONObject.NULL
        val names = SpellRoutes.catalog(server).associate { it.getString("ability_id") to it.getJSONObject("payload").getString("name") }
        return (0 until ids.length()).joinToString(", ") { names[ids.optString(it)] ?: ids.optString(it) }
    }

    // The original's inventory entries as independent copy rows when asked (each snapshot with its
    // "payload"), with the slots they fill when the equipment is asked for too.
    private fun inventory(user: StubServer.User, source: String, body: JSONObject): JSONArray {
        if (!body.optBoolean("include_inventory")) return JSONArray()
        val slots = if (body.optBoolean("include_equipment")) EquipmentRoutes.equipped(user, source) else emptyMap()
        return JSONArray(ItemRoutes.entries(user).values.filter { it.getString("character_id") == source }.sortedBy { it.getString("created") }.map { entry ->
            val snapshot = entry.optJSONObject("definition_snapshot") ?: JSONObject()
            val payload = JSONObject((snapshot.optJSONObject("payload") ?: snapshot).toString())
            JSONObject().put("id", newId()).put("name", entry.getString("name")).put("description", payload.optString("description"))
                .put("category", payload.optString("category")).put("quantity", entry.getInt("quantity")).put("condition", entry.optString("condition"))
                .put("slot", slots.entries.firstOrNull { it.value == entry.getString("id") }?.key ?: JSONObject.NULL)
                .put("definition_snapshot", JSONObject().put("payload", payload))
        })
    }

    // The dice of a level's HP as the app's editor guides them (hpGuide): the class base plus the
    // armour steps pick 2W8, 2W10 or 2W12.
    private fun hitDie(data: JSONObject): Int {
        val clazz = data.optString("class_name")
        val base = if (clazz in listOf("Krieger", "Waldläufer") || clazz == "Priester" && data.optString("specialization") == "Justiziar") 1 else 0
        return listOf(8, 10, 12)[(base + (data.optJSONObject("training")?.optInt("armor_steps") ?: 0)).coerceIn(0, 2)]
    }

    // The next level's total XP (a plain stand-in table); null at level 12.
    private fun threshold(level: Int): Int? = if (level >= 12) null else 1000 * level * (level + 1) / 2

    private fun progression(server: StubServer, copy: JSONObject): JSONObject {
        val data = copy.getJSONObject("data")
        val level = data.getInt("level")
        val mode = CampaignRoutes.campaign(server, copy.getString("campaign_id")).progressionMode.ifBlank { data.optString("progression_mode") }
        val pending = copy.optJSONArray("hp_pending") ?: JSONArray()
        val next = threshold(level)
        return JSONObject().put("version", copy.getInt("version")).put("rule_version", RULES).put("level", level).put("mode", mode)
            .put("total_xp", data.getInt("xp_current")).put("next_threshold", next ?: JSONObject.NULL)
            .put("can_level_up", copy.getString("status") == "living" && next != null && pending.length() == 0 && (mode != "xp" || data.getInt("xp_current") >= next))
            .put("hp_pending", pending)
    }

    private fun usageOf(copy: JSONObject, entry: String): JSONObject {
        val item = copy.getJSONObject("data").getJSONArray("inventory").let { a -> (0 until a.length()).map(a::getJSONObject) }.firstOrNull { it.getString("id") == entry }
            ?: throw StubServer.Halt(404)
        val snapshot = item.optJSONObject("definition_snapshot") ?: throw StubServer.Halt(422)
        return (snapshot.optJSONObject("payload") ?: snapshot).optJSONObject("usage") ?: throw StubServer.Halt(422)
    }

    // Carries out one usage action on the copy's state of that entry.
    private fun execute(copy: JSONObject, entry: String, body: JSONObject) {
        val usage = usageOf(copy, entry)
        val states = copy.getJSONObject("usage")
        val state = states.optJSONObject(entry)
        expect(body, "expected_version", state?.getInt("version") ?: 0)
        val capacity = usage.getInt("capacity")
        val count = body.optInt("initial_uses", -1)
        when (body.optString("action")) {
            "initialize" -> {
                if (state != null) throw StubServer.Halt(409)
                if (count !in 0..capacity) throw StubServer.Halt(422)
                states.put(entry, JSONObject().put("entry_id", entry).put("version", 1).put("remaining", count).put("capacity", capacity).put("exhausted", count == 0 && usage.optString("refill") == "no"))
                return
            }
            "use" -> {
                if (state == null || state.getBoolean("exhausted") || state.getInt("remaining") < 1) throw StubServer.Halt(409)
                state.put("remaining", state.getInt("remaining") - 1)
                if (state.getInt("remaining") == 0 && usage.optString("refill") == "no") state.put("exhausted", true)
            }
            "activate_next" -> {
                if (state == null || !state.getBoolean("exhausted")) throw StubServer.Halt(409)
                if (count !in 0..capacity) throw StubServer.Halt(422)
                state.put("remaining", count).put("exhausted", false)
            }
            "recharge" -> {
                if (state == null || usage.optString("refill") != "manual_rule") throw StubServer.Halt(409)
                if (!body.optBoolean("confirm_item_requirements") || count !in (state.getInt("remaining") + 1)..capacity) throw StubServer.Halt(422)
                state.put("remaining", count)
            }
            else -> throw StubServer.Halt(422)
        }
        state.put("version", state.getInt("version") + 1)
    }

    override fun register(server: StubServer) {
        val c = "/campaigns/{c}/character-copies"
        server.route("GET", c) { req ->
            val user = CampaignRoutes.member(server, req, req.param("c"))
            val dm = dm(server, req.param("c"), user)
            val rows = copies(server, req.param("c")).values.filter { dm || it.getString("owner_id") == user.id }.sortedBy { it.getInt("seq") }
            json(page(rows.map { answer(server, it, user) }, req))
        }
        server.route("POST", c) { req ->
            val campaign = req.param("c")
            val user = CampaignRoutes.member(server, req, campaign)
            val body = req.json()
            if (!body.optBoolean("confirm_assignment")) throw StubServer.Halt(422)
            val key = body.optString("request_id")
            val all = copies(server, campaign)
            synchronized(all) {
                all.values.firstOrNull { it.optString("request_id") == key && it.getString("owner_id") == user.id }?.let { return@route json(answer(server, it, user), 201) }
                val source = CharacterRoutes.characters(user)[body.optString("source_character_id")] ?: throw StubServer.Halt(404)
                // Only one living, actively assigned campaign character per member.
                if (all.values.any { it.getString("owner_id") == user.id && it.getBoolean("active_assignment") }) throw StubServer.Halt(409)
                // An original gives one copy per campaign; after a death the next copy comes from another original.
                if (all.values.any { it.getString("source_id") == source.getString("id") }) throw StubServer.Halt(409)
                val data = JSONObject()
                texts.forEach { data.put(it, source.optString(it)) }
                optional.forEach { k -> source.optString(k).takeIf { it.isNotBlank() }?.let { data.put(k, it) } }
                numbers.forEach { data.put(it, source.getInt(it)) }
                source.optJSONObject("training")?.let { data.put("training", JSONObject(it.toString())) }
                data.put("inventory", inventory(user, source.getString("id"), body))
                val copy = JSONObject().put("id", newId()).put("campaign_id", campaign).put("owner_id", user.id).put("version", 0)
                    .put("source_id", source.getString("id")).put("request_id", key).put("status", "living").put("active_assignment", true)
                    .put("wallet_copper", 0).put("seq", all.size).put("created_at", time()).put("data", data).put("events", JSONArray()).put("usage", JSONObject()).put("usage_requests", JSONArray())
                bump(copy, user.id, "assigned", JSONObject().put("name", data.getString("name")), "Kampagnenkopie erstellt.")
                all[copy.getString("id")] = copy
                json(answer(server, copy, user), 201)
            }
        }
        server.route("GET", "$c/{id}") { req ->
            val (user, copy) = visible(server, req, req.param("c"), req.param("id"))
            json(answer(server, copy, user))
        }
        server.route("PATCH", "$c/{id}") { req ->
            val (user, copy) = visible(server, req, req.param("c"), req.param("id"))
            if (!dm(server, req.param("c"), user)) throw StubServer.Halt(403)
            synchronized(copy) {
                if (copy.getString("status") != "living") throw StubServer.Halt(409)
                val body = req.json()
                expect(body, "expected_version", copy.getInt("version"))
                val note = reason(body)
                val next = JSONObject(copy.toString())
                val changes = body.optJSONObject("changes") ?: throw StubServer.Halt(422)
                val diff = apply(next, changes)
                // The spellbook's stand-in checks and keeps the spell additions.
                SpellRoutes.copyAdditions(server, copy.getString("id"), changes)
                copy.put("data", next.getJSONObject("data"))
                bump(copy, user.id, "dm_edit", diff, note, spells(server, changes))
            }
            json(answer(server, copy, user))
        }
        server.route("POST", "$c/{id}/change-requests") { req ->
            val (user, copy) = visible(server, req, req.param("c"), req.param("id"))
            if (copy.getString("owner_id") != user.id || copy.getString("status") != "living") throw StubServer.Halt(403)
            val body = req.json()
            expect(body, "expected_version", copy.getInt("version"))
            val note = reason(body)
            val changes = body.optJSONObject("changes") ?: throw StubServer.Halt(422)
            apply(JSONObject(copy.toString()), changes)
            val all = proposals(server, req.param("c"))
            synchronized(all) {
                val key = body.optString("request_id").ifBlank { throw StubServer.Halt(422) }
                val proposal = all.values.firstOrNull { it.getString("request_id") == key } ?: JSONObject().put("id", newId()).put("copy_id", copy.getString("id"))
                    .put("author_id", user.id).put("base_version", copy.getInt("version")).put("changes", changes).put("reason", note).put("status", "pending")
                    .put("decision_reason", JSONObject.NULL).put("request_id", key).put("created_at", time()).also { all[it.getString("id")] = it }
                json(proposal, 201)
            }
        }
        server.route("GET", "$c/{id}/change-requests") { req ->
            val (user, copy) = visible(server, req, req.param("c"), req.param("id"))
            val dm = dm(server, req.param("c"), user)
            val rows = proposals(server, req.param("c")).values.filter { it.getString("copy_id") == copy.getString("id") }.sortedByDescending { it.getString("created_at") }.map {
                JSONObject(it.toString()).put("spell_additions_summary", spells(server, it.getJSONObject("changes")))
                    .put("can_approve", dm && it.getString("status") == "pending" && it.getInt("base_version") == copy.getInt("version") && copy.getString("status") == "living")
            }
            json(page(rows, req))
        }
        server.route("POST", "$c/{id}/change-requests/{p}/decision") { req ->
            val (user, copy) = visible(server, req, req.param("c"), req.param("id"))
            if (!dm(server, req.param("c"), user)) throw StubServer.Halt(403)
            val proposal = proposals(server, req.param("c"))[req.param("p")]?.takeIf { it.getString("copy_id") == copy.getString("id") } ?: throw StubServer.Halt(404)
            synchronized(copy) {
                if (copy.getString("status") != "living" || proposal.getString("status") != "pending") throw StubServer.Halt(409)
                val body = req.json()
                expect(body, "expected_version", copy.getInt("version"))
                val note = reason(body)
                when (body.optString("decision")) {
                    "approve" -> {
                        if (proposal.getInt("base_version") != copy.getInt("version")) throw StubServer.Halt(409)
                        val next = JSONObject(copy.toString())
                        val diff = apply(next, proposal.getJSONObject("changes"))
                        SpellRoutes.copyAdditions(server, copy.getString("id"), proposal.getJSONObject("changes"))
                        copy.put("data", next.getJSONObject("data"))
                        bump(copy, user.id, "request_approved", diff, note, spells(server, proposal.getJSONObject("changes")))
                        proposal.put("status", "approved")
                    }
                    "reject" -> {
                        bump(copy, user.id, "request_rejected", JSONObject(), note)
                        proposal.put("status", "rejected")
                    }
                    else -> throw StubServer.Halt(422)
                }
                proposal.put("decision_reason", note)
            }
            StubServer.noContent()
        }
        server.route("GET", "$c/{id}/events") { req ->
            val (_, copy) = visible(server, req, req.param("c"), req.param("id"))
            val events = copy.getJSONArray("events")
            json(page((events.length() - 1 downTo 0).map(events::getJSONObject), req))
        }
        server.route("POST", "$c/{id}/death") { req ->
            val campaign = req.param("c")
            val (user, copy) = visible(server, req, campaign, req.param("id"))
            if (!dm(server, campaign, user)) throw StubServer.Halt(403)
            val record = synchronized(copy) {
                if (copy.getString("status") != "living") throw StubServer.Halt(409)
                val body = req.json()
                expect(body, "expected_version", copy.getInt("version"))
                if (!body.optBoolean("confirm_final_death")) throw StubServer.Halt(422)
                val note = reason(body)
                copy.put("status", "deceased").put("active_assignment", false)
                bump(copy, user.id, "declared_deceased", JSONObject().put("status", JSONObject().put("before", "living").put("after", "deceased")), note)
                JSONObject().put("id", newId()).put("campaign_id", campaign).put("kind", "character").put("status", "deceased")
                    .put("copy_id", copy.getString("id")).put("owner_id", copy.getString("owner_id"))
                    .put("snapshot", JSONObject().put("version", copy.getInt("version")).put("data", JSONObject(copy.getJSONObject("data").toString())))
                    .put("reason", note).put("declared_by", user.id).put("declared_at", time())
                    .put("resurrected", false).put("subject_version", copy.getInt("version"))
                    .also { deaths(server, campaign)[it.getString("id")] = it }
            }
            json(record, 201)
        }
        server.route("GET", "/campaigns/{c}/death-archive") { req ->
            val user = CampaignRoutes.member(server, req, req.param("c"))
            val dm = dm(server, req.param("c"), user)
            json(page(deaths(server, req.param("c")).values.filter { dm || it.optString("owner_id") == user.id }.sortedByDescending { it.getString("declared_at") }, req))
        }
        server.route("GET", "/campaigns/{c}/death-archive/{id}") { req ->
            val user = CampaignRoutes.member(server, req, req.param("c"))
            val record = deaths(server, req.param("c"))[req.param("id")] ?: throw StubServer.Halt(404)
            if (!dm(server, req.param("c"), user) && record.optString("owner_id") != user.id) throw StubServer.Halt(404)
            json(record)
        }
        server.route("POST", "/campaigns/{c}/death-archive/{id}/resurrection") { req ->
            val campaign = req.param("c")
            val user = CampaignRoutes.dm(server, req, campaign)
            val record = deaths(server, campaign)[req.param("id")] ?: throw StubServer.Halt(404)
            val copy = copies(server, campaign)[record.optString("copy_id")] ?: throw StubServer.Halt(404)
            synchronized(copy) {
                if (record.optBoolean("resurrected") || copy.getString("status") != "deceased") throw StubServer.Halt(409)
                val body = req.json()
                expect(body, "expected_version", copy.getInt("version"))
                if (!body.optBoolean("confirm")) throw StubServer.Halt(422)
                val evidence = JSONObject()
                listOf("ability" to 500, "body" to 1000, "time_window" to 1000, "materials" to 1000, "consequences" to 2000, "reason" to 2000).forEach { (k, limit) ->
                    evidence.put(k, body.optString(k).trim().takeIf { it.length in 1..limit } ?: throw StubServer.Halt(422))
                }
                // The same figure lives again; an active replacement is not pushed aside.
                val replaced = copies(server, campaign).values.any { it !== copy && it.getString("owner_id") == copy.getString("owner_id") && it.getBoolean("active_assignment") }
                copy.put("status", "living").put("active_assignment", !replaced)
                bump(copy, user.id, "resurrected", JSONObject().put("status", JSONObject().put("before", "deceased").put("after", "living")), evidence.getString("reason"))
                record.put("resurrected", true).put("resurrection", JSONObject().put("created_at", time()).put("evidence", evidence))
            }
            StubServer.noContent()
        }
        server.route("GET", "$c/{id}/return") { req ->
            val campaign = req.param("c")
            CampaignRoutes.dm(server, req, campaign)
            val copy = copies(server, campaign)[req.param("id")] ?: throw StubServer.Halt(404)
            val previous = copies(server, campaign).values.firstOrNull { it !== copy && it.getString("owner_id") == copy.getString("owner_id") && it.getBoolean("active_assignment") }
            val allowed = previous != null && copy.getString("status") == "living" && !copy.getBoolean("active_assignment")
            json(JSONObject().put("allowed", allowed).put("name", copy.getJSONObject("data").getString("name")).put("version", copy.getInt("version"))
                .put("previous_name", previous?.getJSONObject("data")?.getString("name") ?: JSONObject.NULL)
                .put("previous_copy_id", previous?.getString("id") ?: JSONObject.NULL).put("previous_version", previous?.getInt("version") ?: JSONObject.NULL))
        }
        server.route("POST", "$c/{id}/return") { req ->
            val campaign = req.param("c")
            val user = CampaignRoutes.dm(server, req, campaign)
            val all = copies(server, campaign)
            val copy = all[req.param("id")] ?: throw StubServer.Halt(404)
            val body = req.json()
            synchronized(all) {
                val previous = all[body.optString("previous_copy_id")]?.takeIf { it.getBoolean("active_assignment") && it.getString("owner_id") == copy.getString("owner_id") } ?: throw StubServer.Halt(409)
                if (copy.getString("status") != "living" || copy.getBoolean("active_assignment") || !body.optBoolean("confirm")) throw StubServer.Halt(409)
                expect(body, "expected_version", copy.getInt("version"))
                expect(body, "previous_version", previous.getInt("version"))
                val note = reason(body)
                previous.put("active_assignment", false)
                bump(previous, user.id, "replaced", JSONObject(), note)
                copy.put("active_assignment", true)
                bump(copy, user.id, "returned", JSONObject(), note)
            }
            json(answer(server, copy, user))
        }
        server.route("GET", "$c/{id}/progression") { req ->
            val (_, copy) = visible(server, req, req.param("c"), req.param("id"))
            json(progression(server, copy))
        }
        server.route("POST", "$c/{id}/progression") { req ->
            val (user, copy) = visible(server, req, req.param("c"), req.param("id"))
            if (!dm(server, req.param("c"), user)) throw StubServer.Halt(403)
            synchronized(copy) {
                val body = req.json()
                expect(body, "expected_version", copy.getInt("version"))
                if (body.optString("rule_version") != RULES) throw StubServer.Halt(409)
                if (copy.getString("status") != "living" || !body.optBoolean("confirm")) throw StubServer.Halt(422)
                val note = reason(body)
                val view = progression(server, copy)
                val data = copy.getJSONObject("data")
                val amount = body.optLong("amount")
                val diff = JSONObject()
                when (body.optString("action")) {
                    "award_xp" -> {
                        if (view.getString("mode") != "xp" || amount !in 1L..Int.MAX_VALUE.toLong() || data.getInt("xp_current") + amount > Int.MAX_VALUE) throw StubServer.Halt(422)
                        diff.put("xp_current", JSONObject().put("before", data.getInt("xp_current")).put("after", data.getInt("xp_current") + amount.toInt()))
                        data.put("xp_current", data.getInt("xp_current") + amount.toInt())
                    }
                    "level_up" -> {
                        if (!view.getBoolean("can_level_up") || body.optInt("target_level") != data.getInt("level") + 1) throw StubServer.Halt(409)
                        diff.put("level", JSONObject().put("before", data.getInt("level")).put("after", data.getInt("level") + 1))
                        data.put("level", data.getInt("level") + 1)
                        copy.put("hp_pending", JSONArray().put(JSONObject().put("level", data.getInt("level")).put("reference", JSONObject().put("formula", "2W${hitDie(data)} + KON-Modifikator"))))
                    }
                    "record_hp" -> {
                        val pending = copy.optJSONArray("hp_pending")?.takeIf { it.length() > 0 } ?: throw StubServer.Halt(409)
                        val dice = body.optLong("hp_dice_total")
                        if (body.optInt("hp_level") != pending.getJSONObject(0).getInt("level") || dice !in 2L..2L * hitDie(data)) throw StubServer.Halt(422)
                        val gain = dice.toInt() + Math.floorDiv(data.getInt("constitution") - 10, 2)
                        diff.put("hp_max", JSONObject().put("before", data.getInt("hp_max")).put("after", data.getInt("hp_max") + gain))
                        data.put("hp_max", data.getInt("hp_max") + gain)
                        pending.remove(0)
                    }
                    else -> throw StubServer.Halt(422)
                }
                bump(copy, user.id, "progression", diff, note)
            }
            json(progression(server, copy))
        }
        server.route("GET", "$c/{id}/item-usage") { req ->
            val (user, copy) = visible(server, req, req.param("c"), req.param("id"))
            val states = copy.getJSONObject("usage")
            json(JSONObject().put("states", JSONArray(states.keySet().map(states::getJSONObject))).put("can_confirm", dm(server, req.param("c"), user)).put("requests", copy.getJSONArray("usage_requests")))
        }
        server.route("POST", "$c/{id}/inventory/{entry}/usage") { req ->
            val (user, copy) = visible(server, req, req.param("c"), req.param("id"))
            val body = req.json()
            if (body.optString("action") !in actions || !body.optBoolean("confirm")) throw StubServer.Halt(422)
            reason(body, 1000)
            synchronized(copy) {
                if (copy.getString("status") != "living") throw StubServer.Halt(409)
                usageOf(copy, req.param("entry"))
                if (dm(server, req.param("c"), user)) {
                    execute(copy, req.param("entry"), body)
                    json(JSONObject().put("message", "Nutzungsstand gespeichert.").put("executed", true))
                } else {
                    if (copy.getString("owner_id") != user.id) throw StubServer.Halt(403)
                    copy.getJSONArray("usage_requests").put(JSONObject().put("id", newId()).put("entry_id", req.param("entry")).put("status", "pending").put("payload", body))
                    json(JSONObject().put("message", "Antrag gespeichert. DM-Bestätigung ausstehend.").put("executed", false))
                }
            }
        }
        server.route("POST", "$c/{id}/item-usage/{r}/decision") { req ->
            val (user, copy) = visible(server, req, req.param("c"), req.param("id"))
            if (!dm(server, req.param("c"), user)) throw StubServer.Halt(403)
            val body = req.json()
            reason(body, 1000)
            synchronized(copy) {
                val requests = copy.getJSONArray("usage_requests")
                val request = (0 until requests.length()).map(requests::getJSONObject).firstOrNull { it.getString("id") == req.param("r") } ?: throw StubServer.Halt(404)
                if (request.getString("status") != "pending") throw StubServer.Halt(409)
                if (body.optBoolean("approve")) {
                    execute(copy, request.getString("entry_id"), JSONObject(request.getJSONObject("payload").toString()).put("confirm_item_requirements", body.optBoolean("confirm_item_requirements")))
                    request.put("status", "executed")
                    json(JSONObject().put("message", "Antrag genehmigt und ausgeführt.").put("executed", true))
                } else {
                    request.put("status", "rejected")
                    json(JSONObject().put("message", "Antrag abgelehnt.").put("executed", false))
                }
            }
        }
    }
}

// Stand-in for the app's backend (not the real server), for tests and the start: crafting of a
// user's own characters and of campaign copies (members read, the DM writes). It keeps per
// character what the craft screen sends (profession, material bindings, projects, booked work
// time, gathering and processing) and answers in the shapes that CraftController, the craft screen
// and ResourceWork read. Writes check the version the app read before (409), refuse what the
// screen's own checks would refuse (422), and share one 480-minute budget per game day. The
// inventory is the one the inventory screens show: an own character's entries in ItemRoutes, a
// campaign copy's inventory rows in CopyRoutes.
package stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId

/**
 * Serves crafting routes for a user's own characters and for campaign copies, keeping each
 * character's craft state (profession, material bindings, projects, copy_version) and resource
 * record (version, booked minutes per game day, gathering and processing attempts) in maps created
 * on first access by craft(). Each mutating route is registered by write() under both URL
 * prefixes; it runs its checks and changes while holding the lock on the state object, then
 * answers with answer(). That answer is a copy of the state plus the proficiency bonus, the
 * reservations summed from open projects and processing, and the inventory. Projects check and
 * raise copy_version, while gathering and processing check and raise the resource version, and
 * some steps raise both. All work time goes through book() against one 480-minute total per game
 * day. Finishing a project or processing calls consume() and addEntry(), which change the
 * inventory entries held by ItemRoutes or CopyRoutes.
 */
object CraftRoutes : StubRoutes {
    private val professions = listOf("Alchemist", "Schmied", "Juwelier", "Schneider", "Koch", "Holzverarbeiter", "Lederer")

    // The reference catalogue the server publishes: recipes and source materials.
    private val reference: JSONObject = JSONObject()
        .put("reference_text", "Handwerk nach Regelwerk: externer W20 plus Übungsbonus und Berufsbonus gegen den DC des Grundprojekts.")
        .put("recipes", JSONArray()
            .put(JSONObject().put("id", "0b7d6a8e-3c1f-4a52-9e64-2f1d8c7b5a01").put("name", "Eisenbeschlag").put("profession", "Schmied")
                .put("requirements", "Ein verarbeitetes Metall als Hauptkomponente.").put("base_dc", 10).put("time", "2 Stunden")
                .put("workshop", "Auszubildenden-Werkstatt").put("execution_supported", true).put("minutes", 120))
            .put(JSONObject().put("id", "0b7d6a8e-3c1f-4a52-9e64-2f1d8c7b5a02").put("name", "Heiltrank").put("profession", "Alchemist")
                .put("requirements", "Zwei Heilkräuter.").put("base_dc", 12).put("time", "4 Stunden")
                .put("workshop", "Gesellen-Werkstatt").put("execution_supported", false).put("minutes", 240)))
        .put("materials", JSONArray()
            .put(JSONObject().put("id", "6f1e2d3c-4b5a-4968-8776-a5b4c3d2e101").put("name", "Eisen").put("property_text", "Hart und schwer.")
                .put("processed_unit", "Barren").put("dc", 10).put("price_copper", 50).put("process_dc", 8))
            .put(JSONObject().put("id", "6f1e2d3c-4b5a-4968-8776-a5b4c3d2e102").put("name", "Silber").put("property_text", "Glänzend, weich.")
                .put("processed_unit", "Barren").put("dc", 14).put("price_copper", 500).put("process_dc", 12)))

    // Where raw materials are found: region → column, and what each column holds.
    private val resourceReference: JSONObject = JSONObject()
        .put("region_mapping", JSONObject().put("aurelith", "gemaessigt").put("kronfels", JSONObject.NULL))
        .put("materials", JSONArray()
            .put(JSONObject().put("id", "6f1e2d3c-4b5a-4968-8776-a5b4c3d2e101").put("name", "Eisenerz").put("gather_profession", "Schmied")
                .put("gather_dc", 10).put("regions", JSONObject().put("gemaessigt", "Häufig")).put("raw_yield", "1W4 Brocken je Fundstelle")))

    @Suppress("UNCHECKED_CAST")
    private fun store(data: ConcurrentHashMap<String, Any>, key: String) = data.getOrPut(key) { ConcurrentHashMap<String, JSONObject>() } as ConcurrentHashMap<String, JSONObject>

    private class Craft(val character: JSONObject, val state: JSONObject, val resources: JSONObject, val user: StubServer.User, val campaign: String?) {
        val id: String get() = character.getString("id")
    }

    // The own character (404 for another user's or an unknown one) or a campaign copy, and its
    // crafting records.
    private fun craft(server: StubServer, request: StubServer.Request): Craft {
        val campaign = request.params["campaign"]
        val user = if (campaign == null) request.user() else if (request.method == "GET") CampaignRoutes.member(server, request, campaign) else CampaignRoutes.dm(server, request, campaign)
        val id = request.param("id")
        val character = if (campaign == null) CharacterRoutes.characters(user)[id] ?: throw StubServer.Halt(404) else JSONObject().put("id", id).put("level", 1)
        val owner = if (campaign == null) user.data else server.data
        val state = store(owner, "crafting").getOrPut(id) {
            JSONObject().put("profession", "").put("rank", 0).put("bonus", 0).put("copy_version", 1).put("materials", JSONArray()).put("projects", JSONArray())
        }
        val resources = store(owner, "craftResources").getOrPut(id) { JSONObject().put("version", 1).put("days", JSONObject()).put("attempts", JSONArray()) }
        return Craft(character, state, resources, user, campaign)
    }

    // The character's inventory entries ({id, name, quantity, ...}), the same objects the inventory
    // stand-ins keep, so changes to them are changes there.
    private fun inventory(server: StubServer, c: Craft): List<JSONObject> =
        if (c.campaign == null) ItemRoutes.entries(c.user).values.filter { it.getString("character_id") == c.id }.sortedBy { it.optString("created") }
        else copyInventory(server, c)?.objects().orEmpty()

    private fun copyInventory(server: StubServer, c: Craft) = CopyRoutes.copies(server, c.campaign!!)[c.id]?.getJSONObject("data")?.getJSONArray("inventory")

    private fun need(condition: Boolean, status: Int = 422) { if (!condition) throw StubServer.Halt(status) }
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun pb(c: Craft) = 2 + (c.character.getInt("level") - 1) / 4
    private fun recipe(id: String) = reference.getJSONArray("recipes").objects().firstOrNull { it.getString("id") == id }
    private fun material(id: String) = reference.getJSONArray("materials").objects().firstOrNull { it.getString("id") == id }
    private fun binding(c: Craft, entryId: String) = c.state.getJSONArray("materials").objects().firstOrNull { it.getString("entry_id") == entryId }

    // Units held by open projects and open processing, per inventory entry.
    private fun reservations(c: Craft): JSONObject {
        val out = JSONObject()
        fun add(entry: String, quantity: Int) = out.put(entry, out.optInt(entry) + quantity)
        c.state.getJSONArray("projects").objects().filter { it.getString("status") in setOf("planned", "paused") }
            .forEach { p -> p.getJSONArray("allocations").objects().forEach { add(it.getString("entry_id"), it.getInt("quantity")) } }
        c.resources.getJSONArray("attempts").objects().filter { it.getString("operation") == "processing" && it.getString("status") in setOf("planned", "paused") }
            .forEach { add(it.getJSONObject("snapshot").getString("entry_id"), it.getJSONObject("snapshot").getInt("raw_quantity")) }
        return out
    }

    private fun answer(server: StubServer, c: Craft): JSONObject = JSONObject(c.state.toString())
        .put("pb", pb(c))
        .put("reservations", reservations(c))
        .put("inventory", JSONArray(inventory(server, c).map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("quantity", it.getInt("quantity")) }))

    // Takes units from an inventory entry; an entry left with none is removed.
    private fun consume(server: StubServer, c: Craft, entryId: String, quantity: Int) {
        val entry = inventory(server, c).firstOrNull { it.getString("id") == entryId } ?: return
        if (entry.getInt("quantity") > quantity) entry.put("quantity", entry.getInt("quantity") - quantity)
        else if (c.campaign == null) ItemRoutes.entries(c.user).remove(entryId)
        else copyInventory(server, c)?.let { rows -> rows.remove((0 until rows.length()).first { rows.getJSONObject(it) === entry }) }
    }

    // A new inventory entry; a project's output is its item, with the name, description, category and definition snapshot the item's
    // other entries carry (an own template's, ItemRoutes.snapshot; a campaign catalog item's, {"payload": ...}), gathered and processed material [name].
    private fun addEntry(server: StubServer, c: Craft, name: String, quantity: Int, itemId: String = newId()): String {
        val item = if (c.campaign == null) ItemRoutes.items(c.user)[itemId] else CampaignItemsRoutes.catalog(CampaignRoutes.campaign(server, c.campaign))[itemId]
        val snapshot = if (c.campaign == null) item?.let(ItemRoutes::snapshot) else item?.let { JSONObject().put("payload", it.getJSONObject("payload")) }
        val entry = JSONObject().put("id", newId()).put("item_id", itemId).put("name", item?.getString("name") ?: name).put("quantity", quantity).put("condition", "").put("notes", "").put("origin", "crafting")
            .put("definition_snapshot", snapshot)
        if (c.campaign == null) ItemRoutes.entries(c.user)[entry.getString("id")] = entry.put("character_id", c.id).put("created", StubServer.time())
        else CopyRoutes.grant(server, c.campaign, c.id, entry.put("description", item?.getString("description") ?: "").put("category", item?.getString("category") ?: ""), c.user.id, "Handwerk")
        return entry.getString("id")
    }

    private fun bumpCopy(c: Craft) = c.state.put("copy_version", c.state.getInt("copy_version") + 1)

    // Books minutes on a game day of the shared 480-minute budget.
    private fun book(c: Craft, day: Int, minutes: Int) {
        need(day > 0 && minutes > 0)
        val days = c.resources.getJSONObject("days")
        need(days.optInt(day.toString()) + minutes <= 480)
        days.put(day.toString(), days.optInt(day.toString()) + minutes)
    }

    private fun copyVersion(c: Craft, body: JSONObject, key: String = "expected_version") = need(body.optInt(key, -1) == c.state.getInt("copy_version"), 409)
    private fun resourceVersion(c: Craft, body: JSONObject) = need(body.optInt("expected_version", -1) == c.resources.getInt("version"), 409)
    private fun bumpResources(c: Craft) = c.resources.put("version", c.resources.getInt("version") + 1)

    private fun project(c: Craft, request: StubServer.Request) =
        c.state.getJSONArray("projects").objects().firstOrNull { it.getString("id") == request.param("project") } ?: throw StubServer.Halt(404)

    private fun attempt(c: Craft, request: StubServer.Request, operation: String) =
        c.resources.getJSONArray("attempts").objects().firstOrNull { it.getString("id") == request.param("attempt") && it.getString("operation") == operation } ?: throw StubServer.Halt(404)

    private fun write(server: StubServer, method: String, path: String, block: (StubServer.Request, Craft, JSONObject) -> Unit) =
        listOf("/characters/{id}/crafting", "/campaigns/{campaign}/character-copies/{id}/crafting").forEach { prefix ->
            server.route(method, prefix + path) { request -> val c = craft(server, request); synchronized(c.state) { block(request, c, request.json()) }; json(answer(server, c)) }
        }

    override fun register(server: StubServer) {
        server.route("GET", "/crafting/reference") { request -> request.user(); json(reference) }
        server.route("GET", "/crafting/resources") { request -> request.user(); json(resourceReference) }
        listOf("/characters/{id}/crafting", "/campaigns/{campaign}/character-copies/{id}/crafting").forEach { prefix ->
            server.route("GET", prefix) { request -> json(answer(server, craft(server, request))) }
            server.route("GET", "$prefix/resources") { request -> json(craft(server, request).resources) }
        }

        // The profession is chosen once; a campaign copy's choice checks the copy's version.
        val profession = { request: StubServer.Request, c: Craft, body: JSONObject ->
            if (request.params["campaign"] != null) copyVersion(c, body)
            need(c.state.getString("profession").isBlank(), 409)
            need(body.optString("profession") in professions && body.optBoolean("confirm"))
            c.state.put("profession", body.getString("profession")); bumpCopy(c); Unit
        }
        server.route("POST", "/characters/{id}/profession") { request -> val c = craft(server, request); synchronized(c.state) { profession(request, c, request.json()) }; json(answer(server, c)) }
        write(server, "POST", "/profession", profession)
        // One inventory piece is one source unit of a material, raw or processed.
        write(server, "POST", "/materials") { _, c, body ->
            copyVersion(c, body)
            val entryId = body.optString("entry_id")
            val material = material(body.optString("material_id"))
            need(inventory(server, c).any { it.getString("id") == entryId } && material != null && body.optBoolean("confirm_unit_per_piece"))
            val condition = body.optString("condition")
            need(condition in setOf("raw", "processed"))
            val materials = c.state.getJSONArray("materials")
            c.state.put("materials", JSONArray(materials.objects().filter { it.getString("entry_id") != entryId }).put(JSONObject().put("entry_id", entryId)
                .put("material_id", material!!.getString("id")).put("condition", condition).put("unit", if (condition == "raw") "Roh-Einheit" else material.getString("processed_unit"))))
            bumpCopy(c)
        }
        // Plans a project and reserves its materials; the same request_id plans only once.
        write(server, "POST", "/projects") { _, c, body ->
            val projects = c.state.getJSONArray("projects")
            if (projects.objects().any { it.optString("request_id") == body.optString("request_id") }) return@write
            copyVersion(c, body)
            val recipe = recipe(body.optString("recipe_id"))
            need(recipe != null && recipe.getBoolean("execution_supported") && recipe.getString("profession") == c.state.getString("profession"))
            val allocations = body.optJSONArray("materials")?.objects().orEmpty()
            need(allocations.isNotEmpty() && body.optInt("workshop", -1) in 0..2 && body.optString("output_item_id").isNotBlank())
            need(body.optInt("output_quantity") > 0 && body.optString("justification").isNotBlank() && body.optBoolean("confirm_requirements"))
            val reserved = reservations(c)
            allocations.groupBy { it.getString("entry_id") }.forEach { (entryId, rows) ->
                val entry = inventory(server, c).firstOrNull { it.getString("id") == entryId }
                need(entry != null && binding(c, entryId)?.getString("condition") == "processed" && rows.all { it.optInt("quantity") > 0 && it.optString("component").isNotBlank() })
                need(rows.sumOf { it.getInt("quantity") } + reserved.optInt(entryId) <= entry!!.getInt("quantity"))
            }
            val shares = JSONArray()
            allocations.groupBy { it.getString("component") }.forEach { (component, rows) ->
                val total = rows.sumOf { it.getInt("quantity") }
                val sorted = rows.sortedByDescending { it.getInt("quantity") }
                shares.put(JSONObject().put("component", component).put("status", "comparable_source_units").put("materials", JSONArray(sorted.mapIndexed { index, row ->
                    val source = material(binding(c, row.getString("entry_id"))!!.getString("material_id"))!!
                    JSONObject().put("name", source.getString("name")).put("quantity", row.getInt("quantity")).put("total", total)
                        .put("band", if (index == 0) "primary" else "secondary").put("property_text", source.getString("property_text"))
                })))
            }
            val minutes = recipe!!.getInt("minutes")
            projects.put(JSONObject().put("id", newId()).put("request_id", body.getString("request_id")).put("status", "planned").put("version", 1)
                .put("snapshot", JSONObject().put("recipe", JSONObject().put("name", recipe.getString("name")).put("time", recipe.getString("time")))
                    .put("formula", "1W20 + ${pb(c)} + ${c.state.getInt("bonus")}").put("dc", recipe.getInt("base_dc")).put("material_shares", shares))
                .put("time", JSONObject().put("worked_minutes", 0).put("required_minutes", minutes).put("remaining_minutes", minutes))
                .put("allocations", JSONArray(allocations)).put("output_item_id", body.getString("output_item_id")).put("output_quantity", body.getInt("output_quantity")))
            bumpCopy(c)
        }
        // Work time on a planned project, within the day's budget and the time still required.
        write(server, "POST", "/projects/{project}/work") { request, c, body ->
            copyVersion(c, body)
            val p = project(c, request)
            need(p.getString("status") == "planned", 409)
            val time = p.getJSONObject("time")
            val minutes = body.optInt("minutes")
            need(body.optBoolean("confirm") && minutes <= time.getInt("remaining_minutes"))
            book(c, body.optInt("game_day"), minutes)
            time.put("worked_minutes", time.getInt("worked_minutes") + minutes).put("remaining_minutes", time.getInt("remaining_minutes") - minutes)
            p.put("version", p.getInt("version") + 1); bumpCopy(c); bumpResources(c)
        }
        // Giving up keeps the project as cancelled; its unused reservation is released.
        write(server, "POST", "/projects/{project}/cancel") { request, c, body ->
            copyVersion(c, body)
            val p = project(c, request)
            need(p.getString("status") in setOf("planned", "paused"), 409)
            p.put("status", "cancelled").put("version", p.getInt("version") + 1); bumpCopy(c)
        }
        // Resetting deletes the project's inputs: it is removed with its reservation, so recipe and
        // materials can be chosen again.
        write(server, "POST", "/projects/{project}/reset") { request, c, body ->
            copyVersion(c, body)
            val p = project(c, request)
            need(p.getString("status") in setOf("planned", "paused"), 409)
            need(body.optBoolean("confirm"))
            c.state.put("projects", JSONArray(c.state.getJSONArray("projects").objects().filter { it !== p })); bumpCopy(c)
        }
        // Finishing with the external d20 once all work is booked; a failure loses a quarter of
        // each allocation, rounded up.
        write(server, "POST", "/projects/{project}/finish") { request, c, body ->
            val p = project(c, request)
            copyVersion(c, body, "expected_copy_version")
            need(body.optInt("expected_version", -1) == p.getInt("version") && p.getString("status") == "planned" && p.getJSONObject("time").getInt("remaining_minutes") == 0, 409)
            val die = body.optInt("die")
            need(die in 1..20 && body.optString("reason").isNotBlank() && body.optBoolean("confirm"))
            val total = die + pb(c) + c.state.getInt("bonus")
            val success = total >= p.getJSONObject("snapshot").getInt("dc")
            val changes = JSONArray()
            p.getJSONArray("allocations").objects().forEach { row ->
                val quantity = row.getInt("quantity")
                val consumed = if (success) quantity else (quantity + 3) / 4
                consume(server, c, row.getString("entry_id"), consumed)
                changes.put(JSONObject().put("allocated", quantity).put("consumed", consumed).put("recoverable", quantity - consumed).put("unit", binding(c, row.getString("entry_id"))?.getString("unit") ?: ""))
            }
            if (success) addEntry(server, c, p.getJSONObject("snapshot").getJSONObject("recipe").getString("name"), p.getInt("output_quantity"), p.getString("output_item_id"))
            p.put("status", if (success) "succeeded" else "failed").put("version", p.getInt("version") + 1)
                .put("result", JSONObject().put("die", die).put("total", total).put("reason", body.getString("reason")).put("material_changes", changes)
                    .put("time", "Arbeitszeit: ${p.getJSONObject("time").getInt("worked_minutes")} Minuten bestätigt"))
            bumpCopy(c)
        }

        // Gathering: one find site, work and travel booked on the day before the roll.
        write(server, "POST", "/gathering") { _, c, body ->
            resourceVersion(c, body)
            val profession = c.state.getString("profession")
            val region = body.optString("region")
            val mapping = resourceReference.getJSONObject("region_mapping")
            need(profession.isNotBlank() && mapping.has(region) && !mapping.isNull(region) && body.optBoolean("confirm"))
            val travel = if (body.optBoolean("horse")) 120 else 240
            val work = body.optInt("work_minutes")
            need(work > 0)
            book(c, body.optInt("game_day"), work + travel)
            c.resources.getJSONArray("attempts").put(JSONObject().put("id", newId()).put("operation", "gathering").put("status", "planned")
                .put("snapshot", JSONObject().put("pb", pb(c)).put("bonus", c.state.getInt("bonus")).put("game_day", body.getInt("game_day"))
                    .put("work_minutes", work).put("travel_minutes", travel).put("region", region).put("profession", profession)))
            bumpResources(c)
        }
        // The external result: the found raw material goes into the inventory, bound as raw.
        write(server, "POST", "/gathering/{attempt}/confirm") { request, c, body ->
            resourceVersion(c, body)
            val a = attempt(c, request, "gathering")
            need(a.getString("status") == "planned", 409)
            val snapshot = a.getJSONObject("snapshot")
            val die = body.optInt("die")
            need(die in 1..20 && body.optInt("quantity") > 0 && body.optBoolean("confirm") && body.optBoolean("confirm_source_conditions"))
            val total = die + snapshot.getInt("pb") + snapshot.getInt("bonus")
            val column = resourceReference.getJSONObject("region_mapping").getString(snapshot.getString("region"))
            val found = resourceReference.getJSONArray("materials").objects().firstOrNull {
                it.getString("id") == body.optString("material_id") && it.getString("gather_profession").contains(snapshot.getString("profession")) &&
                    it.getInt("gather_dc") <= total && it.getJSONObject("regions").has(column)
            }
            need(found != null)
            val entryId = addEntry(server, c, found!!.getString("name"), body.getInt("quantity"))
            c.state.getJSONArray("materials").put(JSONObject().put("entry_id", entryId).put("material_id", found.getString("id")).put("condition", "raw").put("unit", "Roh-Einheit"))
            a.put("status", "completed").put("result", JSONObject().put("total", total).put("quantity", body.getInt("quantity")))
            bumpResources(c); bumpCopy(c)
        }
        // Processing reserves raw units; one hour of work per batch.
        write(server, "POST", "/processing") { _, c, body ->
            resourceVersion(c, body)
            val entryId = body.optString("entry_id")
            val bound = binding(c, entryId)
            val batches = body.optInt("batches")
            val entry = inventory(server, c).firstOrNull { it.getString("id") == entryId }
            need(bound?.getString("condition") == "raw" && entry != null && batches in 1..1000 && body.optInt("workshop", -1) in 0..2 && body.optBoolean("confirm"))
            need(batches + reservations(c).optInt(entryId) <= entry!!.getInt("quantity"))
            val material = material(bound!!.getString("material_id"))!!
            c.resources.getJSONArray("attempts").put(JSONObject().put("id", newId()).put("operation", "processing").put("status", "planned").put("worked_minutes", 0)
                .put("snapshot", JSONObject().put("pb", pb(c)).put("bonus", c.state.getInt("bonus")).put("entry_id", entryId)
                    .put("material", JSONObject().put("id", material.getString("id")).put("name", material.getString("name")).put("process_dc", material.getInt("process_dc")))
                    .put("raw_quantity", batches).put("output_quantity", batches).put("required_minutes", 60 * batches)))
            bumpResources(c)
        }
        write(server, "POST", "/processing/{attempt}/work") { request, c, body ->
            resourceVersion(c, body)
            val a = attempt(c, request, "processing")
            need(a.getString("status") == "planned", 409)
            val minutes = body.optInt("minutes")
            need(body.optBoolean("confirm") && a.getInt("worked_minutes") + minutes <= a.getJSONObject("snapshot").getInt("required_minutes"))
            book(c, body.optInt("game_day"), minutes)
            a.put("worked_minutes", a.getInt("worked_minutes") + minutes); bumpResources(c)
        }
        mapOf("pause" to ("planned" to "paused"), "resume" to ("paused" to "planned"), "cancel" to ("" to "cancelled")).forEach { (step, change) ->
            write(server, "POST", "/processing/{attempt}/$step") { request, c, body ->
                resourceVersion(c, body)
                val a = attempt(c, request, "processing")
                need(if (change.first.isEmpty()) a.getString("status") in setOf("planned", "paused") else a.getString("status") == change.first, 409)
                a.put("status", change.second); bumpResources(c)
            }
        }
        // The external check once all work is booked: the raw units are used up, a success gives
        // processed units bound to the material.
        write(server, "POST", "/processing/{attempt}/finish") { request, c, body ->
            resourceVersion(c, body)
            val a = attempt(c, request, "processing")
            val snapshot = a.getJSONObject("snapshot")
            need(a.getString("status") == "planned" && a.getInt("worked_minutes") >= snapshot.getInt("required_minutes"), 409)
            val die = body.optInt("die")
            need(die in 1..20 && body.optBoolean("confirm"))
            val total = die + snapshot.getInt("pb") + snapshot.getInt("bonus")
            val material = snapshot.getJSONObject("material")
            val success = total >= material.getInt("process_dc")
            consume(server, c, snapshot.getString("entry_id"), snapshot.getInt("raw_quantity"))
            if (success) {
                val entryId = addEntry(server, c, material.getString("name"), snapshot.getInt("output_quantity"))
                c.state.getJSONArray("materials").put(JSONObject().put("entry_id", entryId).put("material_id", material.getString("id")).put("condition", "processed")
                    .put("unit", material(material.getString("id"))!!.getString("processed_unit")))
            }
            a.put("status", if (success) "completed" else "failed")
                .put("result", JSONObject().put("total", total).put("consumed", snapshot.getInt("raw_quantity")).put("output_quantity", if (success) snapshot.getInt("output_quantity") else 0))
            bumpResources(c); bumpCopy(c)
        }
    }
}

// Stand-in for the app's backend (not the real server), for tests and the start: the spellbook of a
// private character and of a campaign copy. A small rule catalog of its own making (a cantrip, spells of grades 1 and 2, a
// passive and a technique) is known to every character; the book keeps what the app added, with a
// version and a generation that change on every addition. Shapes as SpellParser and
// RuleDisplayParser read them. A copy's book follows the copy's version; the DM's direct additions
// and approved proposals reach it through copyAdditions, called by the copy endpoints.
package stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId
import stubs.StubServer.Companion.time

object SpellRoutes : StubRoutes {
    /** One book: what was chosen, and the version and generation the app must send back. */
    class Book(var version: Int = 1, var generation: String = newId()) {
        val selections = mutableListOf<JSONObject>()
    }

    // The grades that can be filled; grade 2 stays locked, so the app shows it as "noch gesperrt".
    private val grades = listOf(1)

    @Suppress("UNCHECKED_CAST")
    fun catalog(server: StubServer) = server.data.getOrPut("spell.catalog") {
        listOf(
            entry("Funkenflug", "cantrip", null, "Ein Funke springt auf ein Ziel in Reichweite."),
            entry("Lichtpfeil", "spell", 1, "Ein Pfeil aus Licht trifft ein Ziel in Sicht."),
            entry("Nebelschritt", "spell", 1, "Du trittst in Nebel und an einen nahen Ort."),
            entry("Schutzrune", "spell", 1, "Eine Rune schützt ein Ziel bis zu deinem nächsten Zug."),
            entry("Frostwelle", "spell", 2, "Eine Welle aus Frost rollt über einen Kegel."),
            entry("Zähigkeit", "passive", null, "Du hältst länger durch als andere."),
            entry("Klingentanz", "technique", null, "Ein schneller Wirbel aus Hieben."),
        )
    } as List<JSONObject>

    private fun entry(name: String, kind: String, grade: Int?, effect: String) = JSONObject()
        .put("ability_id", newId()).put("version", 1)
        .put("payload", JSONObject().put("name", name).put("kind", kind).put("grade", grade ?: JSONObject.NULL)
            .put("fields", JSONObject().put("effect", JSONObject().put("text", effect)).put("action_cost", JSONObject().put("text", "1 Aktion"))))
        .put("display", JSONObject().put("schema_version", 1).put("display_only", true).put("automatic_rolls", false).put("automatic_effects", false)
            .put("sections", JSONArray().put(line("Aktionskosten", "1 Aktion")).put(line("Wirkung", effect)))
            .put("bases", JSONArray()).put("upgrades", JSONArray())
            .put("notice", "Nur Anzeige; Würfe und Wirkungen am Spieltisch.").put("basis_notice", "Ohne Ausrüstungsboni.")
            .put("source", JSONObject().put("file", "Stand-in-Katalog").put("sheet", "Fähigkeiten").put("row", name))
            .put("missing", JSONArray()))

    private fun line(label: String, text: String) = JSONObject().put("label", label).put("text", text)

    @Suppress("UNCHECKED_CAST")
    fun book(server: StubServer, key: String) =
        (server.data.getOrPut("spell.books") { ConcurrentHashMap<String, Book>() } as ConcurrentHashMap<String, Book>).getOrPut(key) { Book() }

    // The group a catalog entry fills: 0 for cantrips, else its grade.
    private fun group(payload: JSONObject) = if (payload.getString("kind") == "cantrip") 0 else payload.getInt("grade")

    /** The book as SpellParser.book reads it, for [targetId] in [mode]. */
    fun answer(server: StubServer, targetId: String, book: Book, mode: String): JSONObject {
        val known = JSONArray().also { array -> catalog(server).forEach { array.put(it) } }
        return JSONObject().put("target_id", targetId).put("generation", book.generation).put("version", book.version)
            .put("mode", mode).put("limit_per_grade", 4).put("automation", false)
            .put("available_grades", JSONArray(grades)).put("cantrip_allowed", true)
            .put("known", known).put("selections", JSONArray(book.selections)).put("unavailable", JSONArray())
    }

    /**
     * Adds [ids] to [book] when [expectedVersion] and [expectedGeneration] are current (else 409) and
     * every id is a known spell or cantrip, not chosen yet, in an open grade, at most four per grade
     * (else 422).
     */
    fun add(server: StubServer, book: Book, expectedVersion: Int?, expectedGeneration: String?, ids: JSONArray) = synchronized(book) {
        if (expectedVersion != null && expectedVersion != book.version || expectedGeneration != book.generation) throw StubServer.Halt(409)
        if (ids.length() !in 1..16) throw StubServer.Halt(422)
        val added = (0 until ids.length()).map { index ->
            val id = ids.getString(index)
            val item = catalog(server).firstOrNull { it.getString("ability_id") == id } ?: throw StubServer.Halt(422)
            val payload = item.getJSONObject("payload")
            val open = payload.getString("kind") == "cantrip" || payload.getString("kind") == "spell" && payload.getInt("grade") in grades
            if (!open || book.selections.any { it.getString("ability_id") == id }) throw StubServer.Halt(422)
            item
        }
        if (added.map { it.getString("ability_id") }.distinct().size != added.size) throw StubServer.Halt(422)
        val groups = (book.selections.map { it.getInt("grade") } + added.map { group(it.getJSONObject("payload")) }).groupingBy { it }.eachCount()
        if (groups.values.any { it > 4 }) throw StubServer.Halt(422)
        added.forEach { item ->
            book.selections += JSONObject().put("ability_id", item.getString("ability_id")).put("version", 1)
                .put("payload", item.getJSONObject("payload")).put("grade", group(item.getJSONObject("payload")))
                .put("eligible", true).put("unavailable_reason", JSONObject.NULL).put("selected_at", time())
                .put("current_payload", JSONObject.NULL)
        }
        book.version++
        book.generation = newId()
    }

    /** The stored copy [id] of [campaign] with the mode of the signed-in member: 404 when it is not theirs to see. */
    @Suppress("UNCHECKED_CAST")
    fun copy(server: StubServer, req: StubServer.Request, campaign: String, id: String): Pair<JSONObject, String> {
        val user = CampaignRoutes.member(server, req, campaign)
        val copies = CampaignRoutes.campaign(server, campaign).data["copies"] as Map<String, JSONObject>?
        val copy = copies?.get(id) ?: throw StubServer.Halt(404)
        val dm = CampaignRoutes.role(server, campaign, user) == "dm"
        if (!dm && copy.optString("owner_id") != user.id) throw StubServer.Halt(404)
        val mode = when {
            copy.optString("status", "living") != "living" -> "readonly"
            dm -> "dm"
            else -> "proposal"
        }
        return copy to mode
    }

    /**
     * For the copy endpoints: adds the changes' spell_additions to the copy's book (409 on another
     * spell_generation) and returns the changes without the spell keys. The copy's version is
     * checked by the caller.
     */
    fun copyAdditions(server: StubServer, copyId: String, changes: JSONObject): JSONObject {
        val ids = changes.optJSONArray("spell_additions") ?: return changes
        add(server, book(server, "/copies/$copyId"), null, changes.optString("spell_generation"), ids)
        return JSONObject(changes.toString()).also { it.remove("spell_additions"); it.remove("spell_generation") }
    }

    override fun register(server: StubServer) {
        catalog(server)
        server.route("GET", "/campaigns/{c}/character-copies/{id}/spellbook") { req ->
            val (copy, mode) = copy(server, req, req.param("c"), req.param("id"))
            val book = book(server, "/copies/${req.param("id")}")
            // The copy's version is what its endpoints expect back.
            book.version = copy.getInt("version")
            json(answer(server, req.param("id"), book, mode))
        }
        server.route("GET", "/characters/{id}/spellbook") { req ->
            val id = req.param("id")
            CharacterRoutes.characters(req.user())[id] ?: throw StubServer.Halt(404)
            json(answer(server, id, book(server, "/characters/$id"), "owner"))
        }
        server.route("POST", "/characters/{id}/spellbook/additions") { req ->
            val id = req.param("id")
            CharacterRoutes.characters(req.user())[id] ?: throw StubServer.Halt(404)
            val body = req.json()
            val book = book(server, "/characters/$id")
            add(server, book, body.optInt("expected_version"), body.optString("expected_generation"), body.optJSONArray("ability_ids") ?: throw StubServer.Halt(422))
            json(answer(server, id, book, "owner"))
        }
    }
}

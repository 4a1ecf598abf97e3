// Stand-in for the app's backend (not the real server), for tests and the start: the resource ledger
// of a private character or a campaign copy (slots, the confirmed own turn, the action budget, a running formula) and its
// confirmed rests and turns. A long rest refills the slots and sets the recorded HP to their maximum, a new turn counts up
// and renews the action budget, a short rest changes nothing here, a confirmed formula interruption ends the running
// formula (its use reads interrupted, no slot comes back); every command moves the version and generation on. A confirmed
// ability use (AbilityActionRoutes) books its cost here through spend(), and a formula runs from its start through
// formula(). Shapes as ResourceParser and ActionSummary read them. On a copy only the DM manages the ledger.
package stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId

object ResourceRoutes : StubRoutes {
    class Ledger(var version: Int = 1, var generation: String = newId()) {
        // Slots of grades 1..4, a small fixed ledger of the stand-in.
        val maximum = listOf(2, 0, 0, 1)
        var remaining = maximum
        var turn = 0
        // The action budget of the turn: actions, bonus action, reaction (one each).
        var budget = listOf(1, 1, 1)
        val requests = mutableSetOf<String>()
        // The started formula's use (AbilityActionRoutes' entry) and the turn it began in; null while none runs.
        var formula: JSONObject? = null
        var formulaTurn = 0
    }

    @Suppress("UNCHECKED_CAST")
    fun ledger(server: StubServer, key: String) =
        (server.data.getOrPut("resource.ledgers") { ConcurrentHashMap<String, Ledger>() } as ConcurrentHashMap<String, Ledger>).getOrPut(key) { Ledger() }

    /** The ledger as ResourceParser reads it; [character] gives the recorded HP and the basis when known. */
    fun answer(ledger: Ledger, manage: Boolean, character: JSONObject?): JSONObject {
        val out = JSONObject().put("version", ledger.version).put("generation", ledger.generation).put("can_manage", manage)
            .put("resources", JSONObject().put("maximum", JSONArray(ledger.maximum)).put("remaining", JSONArray(ledger.remaining)).put("blocked_reason", JSONObject.NULL))
            .put("state", JSONObject().put("turn", ledger.turn).put("formula", ledger.formula?.let { JSONObject().put("use_id", it.getString("id")).put("started_turn", ledger.formulaTurn) } ?: JSONObject.NULL))
            .put("short_rest_information", JSONObject().put("formula", "Trefferwürfel nach Charakterbogen").put("automatic_healing", false).put("automatic_rolls", false))
            .put("action_information", JSONObject().put("turn", ledger.turn).put("maximum", 1).put("formula_active", ledger.formula != null)
                .put("remaining", ledger.budget[0]).put("bonus_remaining", ledger.budget[1]).put("reaction_remaining", ledger.budget[2]).put("blocked_reason", JSONObject.NULL))
        character?.let {
            out.put("recorded_hp", JSONObject().put("current", it.getInt("hp_current")).put("maximum", it.getInt("hp_max")))
            out.put("combat_basis", JSONObject().put("proficiency", 2 + (it.getInt("level") - 1) / 4)
                .put("constitution_modifier", Math.floorDiv(it.optInt("constitution", 10) - 10, 2)).put("spell_save_dc_base", JSONObject.NULL))
        }
        return out
    }

    /** Runs one confirmed command on [ledger] ([longRest] restores the recorded HP): 409 on a stale version or generation or with no formula to interrupt, 422 on a bad body. */
    fun command(ledger: Ledger, manage: Boolean, body: JSONObject, longRest: () -> Unit) = synchronized(ledger) {
        if (!manage) throw StubServer.Halt(403)
        if (!body.optBoolean("confirmed") || body.optString("request_id").isBlank()) throw StubServer.Halt(422)
        // A repeated request id was already applied.
        if (!ledger.requests.add(body.getString("request_id"))) return@synchronized
        if (body.optInt("expected_version") != ledger.version || body.optString("expected_generation") != ledger.generation) throw StubServer.Halt(409)
        when (body.optString("action")) {
            "long_rest" -> { ledger.remaining = ledger.maximum; longRest() }
            "new_turn" -> { ledger.turn++; ledger.budget = listOf(1, 1, 1) }
            "interrupt_formula" -> { AbilityActionRoutes.record(ledger.formula ?: throw StubServer.Halt(409), "interrupted", JSONObject().put("effect_mode", "no_refund")); ledger.formula = null }
            "short_rest" -> Unit
            else -> throw StubServer.Halt(422)
        }
        ledger.version++
        ledger.generation = newId()
    }

    /** Books a confirmed use's [cost] (actions, bonus, reaction) and one slot of [grade] (none when null): 409 when the ledger lacks it. */
    fun spend(ledger: Ledger, cost: List<Int>, grade: Int?) = synchronized(ledger) {
        val slots = ledger.remaining.mapIndexed { i, n -> if (i + 1 == grade) n - 1 else n }
        val budget = ledger.budget.zip(cost) { left, used -> left - used }
        if (slots.any { it < 0 } || budget.any { it < 0 }) throw StubServer.Halt(409)
        ledger.remaining = slots
        ledger.budget = budget
        ledger.version++
    }

    /** Lets [use] run as the formula from this turn on, or ends the running one when null; no slot comes back. */
    fun formula(ledger: Ledger, use: JSONObject?) = synchronized(ledger) {
        ledger.formula = use
        ledger.formulaTurn = ledger.turn
        ledger.version++
    }

    override fun register(server: StubServer) {
        server.route("GET", "/characters/{id}/resources") { req ->
            val character = CharacterRoutes.characters(req.user())[req.param("id")] ?: throw StubServer.Halt(404)
            json(answer(ledger(server, "/characters/${req.param("id")}"), true, character))
        }
        server.route("POST", "/characters/{id}/resources/commands") { req ->
            val character = CharacterRoutes.characters(req.user())[req.param("id")] ?: throw StubServer.Halt(404)
            command(ledger(server, "/characters/${req.param("id")}"), true, req.json()) { character.put("hp_current", character.getInt("hp_max")) }
            StubServer.noContent()
        }
            server.route("GET", "/campaigns/{c}/character-copies/{id}/resources") { req ->
            val (copy, mode) = SpellRoutes.copy(server, req, req.param("c"), req.param("id"))
            json(answer(ledger(server, "/copies/${req.param("id")}"), mode == "dm", copy.optJSONObject("data")))
        }
        server.route("POST", "/campaigns/{c}/character-copies/{id}/resources/commands") { req ->
            val (_, mode) = SpellRoutes.copy(server, req, req.param("c"), req.param("id"))
            command(ledger(server, "/copies/${req.param("id")}"), mode == "dm", req.json()) { CopyRoutes.longRest(server, req.param("c"), req.param("id"), req.user().id) }
            StubServer.noContent()
        }
    }
}

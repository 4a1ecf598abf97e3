// Stand-in for the app's backend (not the real server), for tests and the start: ability uses of a
// campaign copy. A player member requests a use of one of the published abilities with a note; the
// DM approves or rejects it, and completes (from the second own turn on) or interrupts a started formula. An approval
// books the profile's cost in the copy's resource ledger (ResourceRoutes: the turn's actions, bonus action and
// reaction, one slot of its grade, for a formula at its start, which then runs in the ledger until it ends), whose
// version is the page's resource_version; a ledger that lacks the cost refuses it with 409. Each answer is the page
// that AbilityActionsParser reads; stale generations and versions get 409, bad input 422, and
// users outside the campaign or in the wrong role 403 (404 for an unknown campaign).
package stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId
import stubs.StubServer.Companion.time

object AbilityActionRoutes : StubRoutes {
    // The published rule generation and its abilities that a use may be requested for.
    private const val GENERATION = "3c9a7e51-2b4d-4f68-8a1e-6d5c4b3a2f10"
    private val options = JSONArray()
        .put(JSONObject().put("ability_id", "9e8d7c6b-5a4f-4e3d-8c2b-1a0f9e8d7c01")
            .put("payload", JSONObject().put("name", "Heilende Hände").put("fields", JSONObject()
                .put("action_cost", JSONObject().put("text", "1 Aktion")).put("damage_healing", JSONObject().put("text", "1W8 + Weisheitsmodifikator TP")))
                .put("upgrades", JSONArray().put(JSONObject().put("level", 5).put("rule", JSONObject().put("text", "2W8 TP")))))
            .put("profile", JSONObject().put("cost", JSONObject().put("actions", 1).put("bonus", 0).put("reaction", 0)).put("grade", 1).put("formula", false).put("effect_mode", "hp_healing"))
            .put("rule_information", JSONObject().put("formula", "1W8 + WE")))
        .put(JSONObject().put("ability_id", "9e8d7c6b-5a4f-4e3d-8c2b-1a0f9e8d7c02")
            .put("payload", JSONObject().put("name", "Runenformel").put("fields", JSONObject().put("effect", JSONObject().put("text", "Schutzrune nach zwei Zügen"))).put("upgrades", JSONArray()))
            .put("profile", JSONObject().put("cost", JSONObject().put("actions", 1).put("bonus", 0).put("reaction", 0)).put("grade", 4).put("formula", true).put("effect_mode", "manual")))

    private class Uses(var copyVersion: Int = 1, val entries: MutableList<JSONObject> = mutableListOf())

    @Suppress("UNCHECKED_CAST")
    private fun uses(server: StubServer, copy: String) =
        (server.data.getOrPut("abilityActions") { ConcurrentHashMap<String, Uses>() } as ConcurrentHashMap<String, Uses>).getOrPut(copy) { Uses() }

    private fun need(condition: Boolean, status: Int = 422) { if (!condition) throw StubServer.Halt(status) }
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun ledger(server: StubServer, copy: String) = ResourceRoutes.ledger(server, "/copies/$copy")

    private fun page(uses: Uses, ledger: ResourceRoutes.Ledger, role: String?, offset: Int, limit: Int) = JSONObject()
        .put("generation", GENERATION).put("copy_version", uses.copyVersion).put("resource_version", ledger.version)
        .put("manual_healing", true).put("can_request", role == "player").put("can_decide", role == "dm").put("offset", offset)
        .put("options", options).put("entries", JSONArray(uses.entries.reversed().drop(offset).take(limit)))

    /** Records [result] as the use's new [status], with a new version and a line of its history. */
    fun record(entry: JSONObject, status: String, result: JSONObject) = synchronized(entry) {
        entry.put("status", status).put("version", entry.getInt("version") + 1).put("result", result)
        entry.getJSONArray("history").put(JSONObject().put("created_at", time()).put("result", result))
    }

    override fun register(server: StubServer) {
        val base = "/campaigns/{campaign}/character-copies/{copy}/ability-actions"
        server.route("GET", base) { request ->
            val user = CampaignRoutes.member(server, request, request.param("campaign"))
            val offset = request.query["offset"]?.toIntOrNull() ?: 0
            need(offset >= 0)
            val uses = uses(server, request.param("copy"))
            synchronized(uses) { json(page(uses, ledger(server, request.param("copy")), CampaignRoutes.role(server, request.param("campaign"), user), offset, request.query["limit"]?.toIntOrNull() ?: 30)) }
        }
        // A player's request; the same request_id is taken only once.
        server.route("POST", base) { request ->
            val user = CampaignRoutes.member(server, request, request.param("campaign"))
            need(CampaignRoutes.role(server, request.param("campaign"), user) == "player", 403)
            val body = request.json()
            val uses = uses(server, request.param("copy"))
            synchronized(uses) {
                if (uses.entries.none { it.getString("request_id") == body.optString("request_id") }) {
                    need(body.optString("expected_generation") == GENERATION && body.optInt("expected_copy_version") == uses.copyVersion, 409)
                    val option = options.objects().firstOrNull { it.getString("ability_id") == body.optString("ability_id") }
                    val note = body.optString("note").trim()
                    need(option != null && note.isNotEmpty() && note.length <= 2000 && body.optString("target_mode") in setOf("self", "manual") && body.optString("request_id").isNotBlank())
                    uses.entries += JSONObject().put("id", newId()).put("request_id", body.getString("request_id")).put("version", 1).put("status", "pending").put("note", note)
                        .put("snapshot", JSONObject(option.toString())).put("result", JSONObject())
                        .put("history", JSONArray().put(JSONObject().put("created_at", time()).put("result", JSONObject().put("reason", note))))
                }
            }
            json(JSONObject(), 201)
        }
        // The DM's decision: pending → approve | reject, started → complete | interrupt.
        server.route("POST", "$base/{entry}/decision") { request ->
            CampaignRoutes.dm(server, request, request.param("campaign"))
            val body = request.json()
            val uses = uses(server, request.param("copy"))
            val ledger = ledger(server, request.param("copy"))
            synchronized(uses) {
                val entry = uses.entries.firstOrNull { it.getString("id") == request.param("entry") } ?: throw StubServer.Halt(404)
                need(body.optInt("expected_version") == entry.getInt("version") && body.optInt("expected_resource_version") == ledger.version, 409)
                val reason = body.optString("reason").trim()
                need(body.optBoolean("confirmed") && reason.isNotEmpty() && reason.length <= 2000)
                val profile = entry.getJSONObject("snapshot").getJSONObject("profile")
                val formula = profile.getBoolean("formula")
                val (status, mode) = when (entry.getString("status") to body.optString("decision")) {
                    "pending" to "approve" -> if (formula) "started" to "formula_started" else "executed" to if (profile.getString("effect_mode") == "hp_healing") "manual_healing" else "manual"
                    "pending" to "reject" -> "rejected" to ""
                    "started" to "complete" -> "executed" to "manual"
                    "started" to "interrupt" -> "interrupted" to "no_refund"
                    else -> throw StubServer.Halt(409)
                }
                // A formula is completed in its second own turn at the earliest.
                if (body.optString("decision") == "complete") need(ledger.turn > ledger.formulaTurn, 409)
                // Approving books the costs in the ledger (a formula's at its start).
                if (body.optString("decision") == "approve") profile.getJSONObject("cost").let { cost ->
                    ResourceRoutes.spend(ledger, listOf("actions", "bonus", "reaction").map(cost::getInt), if (profile.isNull("grade")) null else profile.getInt("grade"))
                }
                // A started formula runs in the ledger until it is completed or interrupted.
                if (status == "started" || entry.getString("status") == "started") ResourceRoutes.formula(ledger, entry.takeIf { status == "started" })
                val result = JSONObject().put("reason", reason).put("effect_mode", mode)
                entry.getJSONObject("snapshot").optJSONObject("rule_information")?.let { result.put("rule_information", it) }
                record(entry, status, result)
            }
            json(JSONObject())
        }
    }
}

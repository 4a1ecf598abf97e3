// Stand-in for the app's backend (not the real server): a user's private characters. It keeps
// what the editor sends and answers with the Character object CharacterParser reads; the derived
// values (modifiers, proficiency bonus, point-buy total) are computed here.
package stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId

object CharacterRoutes : StubRoutes {
    val attributes = listOf("strength", "dexterity", "constitution", "intelligence", "wisdom", "charisma")
    private val numbers = listOf("level", "hp_current", "hp_max", "xp_current") + attributes
    private val texts = listOf(
        "name", "species", "origin", "profession", "role", "notes", "class_name", "specialization", "morality", "biography",
        "strengths_weaknesses", "emotional_triggers", "story_hooks", "origin_region", "progression_mode",
    )

    @Suppress("UNCHECKED_CAST")
    fun characters(user: StubServer.User) = user.data.getOrPut("characters") { ConcurrentHashMap<String, JSONObject>() } as ConcurrentHashMap<String, JSONObject>

    override fun register(server: StubServer) {
        server.route("GET", "/characters") { request ->
            json(JSONArray(characters(request.user()).values.sortedBy { it.getString("name") }.map(::answer)))
        }
        server.route("GET", "/characters/{id}") { request ->
            json(answer(characters(request.user())[request.param("id")] ?: throw StubServer.Halt(404)))
        }
        server.route("POST", "/characters") { request ->
            val stored = JSONObject().put("id", newId()).put("level", 1).put("xp_current", 0)
            apply(stored, request.json())
            characters(request.user())[stored.getString("id")] = stored
            json(answer(stored), 201)
        }
        server.route("PATCH", "/characters/{id}") { request ->
            val all = characters(request.user())
            val current = all[request.param("id")] ?: throw StubServer.Halt(404)
            val next = JSONObject(current.toString())
            // Attributes are checked only when the request changes one of them, as the app expects.
            apply(next, request.json())
            all[next.getString("id")] = next
            json(answer(next))
        }
    }

    // Copies the written keys; 422 when the result could not be saved.
    private fun apply(stored: JSONObject, body: JSONObject) {
        for (key in body.keys()) when (key) {
            in numbers -> stored.put(key, body.optInt(key, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE } ?: throw StubServer.Halt(422))
            in texts -> stored.put(key, body.optString(key).trim())
            "training" -> stored.put(key, body.optJSONObject(key) ?: throw StubServer.Halt(422))
        }
        if (stored.optString("name").isBlank()) throw StubServer.Halt(422)
        if (stored.optInt("hp_max", 0) < 1 || stored.optInt("hp_current", -1) !in 0..stored.getInt("hp_max")) throw StubServer.Halt(422)
        if (stored.getInt("level") !in 1..12) throw StubServer.Halt(422)
        if (attributes.any { stored.optInt(it, 0) < 8 }) throw StubServer.Halt(422)
        if (attributes.any { it in body.keySet() } && pointBuy(stored) != 27) throw StubServer.Halt(422)
    }

    // The cost per score as the app's CharacterDraft.pointBuyTotal counts it.
    private fun pointBuy(stored: JSONObject) = attributes.sumOf {
        val value = stored.getInt(it)
        when {
            value <= 13 -> value - 8
            value <= 15 -> 5 + (value - 13) * 2
            value <= 17 -> 9 + (value - 15) * 3
            value <= 19 -> 15 + (value - 17) * 4
            value <= 21 -> 23 + (value - 19) * 5
            value <= 23 -> 33 + (value - 21) * 6
            else -> 45 + (value - 23) * 7
        }
    }

    // The Character object: required integers, id and name, optional strings (blank ones left out).
    private fun answer(stored: JSONObject): JSONObject {
        val out = JSONObject().put("id", stored.getString("id"))
        for (key in numbers) out.put(key, stored.getInt(key))
        for (key in texts) stored.optString(key).takeIf { it.isNotBlank() && key != "profession" }?.let { out.put(key, it) }
        attributes.forEach { out.put("${it}_modifier", Math.floorDiv(stored.getInt(it) - 10, 2)) }
        out.put("proficiency_bonus", 2 + (stored.getInt("level") - 1) / 4)
        out.put("point_buy_total", pointBuy(stored))
        out.put("ability_improvement_points", 0)
        stored.optJSONObject("training")?.let { out.put("training", it) }
        return out
    }
}

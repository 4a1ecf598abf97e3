/*
 * Turns server JSON into BritenoCharacter values, either a whole array through list or a single
 * object through detail. Both pass each object through parse, which uses text for optional strings
 * and integer for required whole numbers. Malformed data raises JSONException instead of falling
 * back to a default.
 */
package tech.briteno.solaryscharackters

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CharacterParser {
    /**
     * Each triple gives the JSON key, the label and the short code. For every entry, parse reads
     * both the key and key_modifier as required integers.
     */
    private val abilityNames = listOf(
        Triple("strength", "Stärke", "STR"), Triple("dexterity", "Geschicklichkeit", "DEX"),
        Triple("constitution", "Konstitution", "CON"), Triple("intelligence", "Intelligenz", "INT"),
        Triple("wisdom", "Weisheit", "WIS"), Triple("charisma", "Charisma", "CHA")
    )

    fun list(json: String): List<BritenoCharacter> {
        val items = JSONArray(json)
        val characters = List(items.length()) { parse(items.getJSONObject(it)) }
        // IDs must be unique: two objects with the same id make the whole call fail.
        if (characters.map { it.id }.distinct().size != characters.size) throw JSONException("Duplicate character ID")
        return characters
    }
    fun detail(json: String): BritenoCharacter = parse(JSONObject(json))

    /**
     * Absent keys, JSON null and strings that are blank after trimming all give null, while a
     * non-string value throws.
     */
    private fun text(json: JSONObject, key: String): String? =
        if (json.has(key) && !json.isNull(key)) {
            (json.get(key) as? String ?: throw JSONException("Expected text: $key")).trim().ifBlank { null }
        } else null

    // Rejects missing keys, non-numbers and numbers with a fractional part.
    private fun integer(json: JSONObject, key: String): Int {
        val number = json.get(key) as? Number
        // Comparing against the Int conversion rejects 2.5 (which becomes 2.0) and numbers outside
        // Int range.
        if (number == null || number.toDouble() != number.toInt().toDouble()) throw JSONException("Expected integer: $key")
        return number.toInt()
    }

    private fun parse(json: JSONObject): BritenoCharacter {
        val id = text(json, "id") ?: throw JSONException("Missing ID")
        val name = text(json, "name") ?: throw JSONException("Missing name")
        val species = text(json, "species")
        val origin = text(json, "origin")
        val role = text(json, "role")
        val notes = text(json, "notes")
        val level = integer(json, "level")
        val hpCurrent = integer(json, "hp_current")
        val hpMax = integer(json, "hp_max")
        val xpCurrent = integer(json, "xp_current")
        val className = text(json, "class_name")
        val specialization = text(json, "specialization")
        val abilities = abilityNames.map { (key, label, short) ->
            Ability(key, label, short, integer(json, key), integer(json, "${key}_modifier"))
        }
        val proficiencyBonus = integer(json, "proficiency_bonus")
        val pointBuyTotal = integer(json, "point_buy_total")
        val abilityImprovementPoints = integer(json, "ability_improvement_points")
        // If the object exists but has no formula, optString gives an empty string rather than
        // null.
        val hpFormula = json.optJSONObject("hp_development_reference")?.optString("formula")
        val training = json.optJSONObject("training")?.toString()
        val editor = listOf(
            "morality", "biography", "strengths_weaknesses", "emotional_triggers",
            "story_hooks", "origin_region", "progression_mode"
        ).associateWith { text(json, it).orEmpty() }
        return BritenoCharacter(
            id, name, species, origin, role, notes,
            level, hpCurrent, hpMax, xpCurrent,
            className, specialization, abilities, proficiencyBonus,
            pointBuyTotal, abilityImprovementPoints,
            hpFormula,
            training, editor
        )
    }
}

/*
 * Turns a raw JSON spellbook response into a validated Spellbook. book reads the top-level object
 * and calls ability for each known spell, each selection and each locked spell. A selection can be
 * parsed twice, once more when it carries a current payload. ability flattens a payload's fields
 * and upgrades into one description string. A failed require throws IllegalArgumentException, and
 * a missing or mistyped key throws JSONException.
 */
package tech.briteno.solaryscharackters

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SpellParser {
    @Throws(IOException::class, JSONException::class)
    private fun ability(id: String, version: Int, p: JSONObject, display: JSONObject? = null): SpellAbility {
        // The id result is discarded, and version must be at least 1.
        CopyParser.id(id); require(version>0)
        val fields = p.getJSONObject("fields")
        // A field key without an entry here is shown under its raw key name.
        val labels = mapOf("effect" to "Wirkung","action_cost" to "Aktion","resource" to "Ressource","duration" to "Dauer","material" to "Material","range_area" to "Reichweite","attack_save" to "Angriff / Rettungswurf","damage_healing" to "Schaden / Heilung","rule_note" to "Regelhinweis")
        // Metadata fields are left out of the description text
        val description = fields.keys().asSequence().filter { it!="category" && it!="grade_source" && it!="tags" && it!="design" }
            .joinToString("\n") { "${labels[it] ?: it}: ${fields.getJSONObject(it).getString("text")}" }
        // Each upgrade becomes a line such as "Ab Level 3: text". A missing upgrades array yields
        // an empty string.
        val upgrades = p.optJSONArray("upgrades")?.let { array -> (0 until array.length()).joinToString("\n") { index -> val entry = array.getJSONObject(index); "Ab Level ${entry.getInt("level")}: ${entry.getJSONObject("rule").getString("text")}" } }.orEmpty()
        // A blank part is dropped, so a payload without upgrades gives just the field lines with
        // no trailing newline. Display is parsed only when given.
        return SpellAbility(id,version,p.getString("name"),p.getString("kind"),if (p.isNull("grade")) null else p.getInt("grade"),listOf(description,upgrades).filter{it.isNotBlank()}.joinToString("\n"),display?.let(RuleDisplayParser::parse))
    }
    /**
     * Rejects any response unless limit_per_grade is exactly 4, automation is false and mode is
     * one of the four listed values.
     */
    @Throws(IOException::class, JSONException::class)
    fun book(raw: String): Spellbook { val o=JSONObject(raw); require(o.getInt("limit_per_grade")==4 && !o.getBoolean("automation")); val mode=o.getString("mode"); require(mode in setOf("owner","proposal","dm","readonly"))
        val known=o.getJSONArray("known"); val selected=o.getJSONArray("selections")
        // Available grades must lie in 1..4, while choice grades are checked afterwards against
        // 0..4. Selections get no display for their stored version. A missing unavailable array
        // gives an empty list, and equipment_preview is kept as raw JSON text.
        val result=Spellbook(CopyParser.id(o.getString("target_id")),if(o.isNull("generation"))null else CopyParser.id(o.getString("generation")),o.getInt("version").also{require(it>0)},mode,o.getJSONArray("available_grades").let{values->(0 until values.length()).map{index->values.getInt(index).also{grade->require(grade in 1..4)}}},(0 until known.length()).map{i->val item=known.getJSONObject(i); ability(item.getString("ability_id"),item.getInt("version"),item.getJSONObject("payload"),item.optJSONObject("display"))},(0 until selected.length()).map{i->val item=selected.getJSONObject(i); SpellChoice(ability(item.getString("ability_id"),item.getInt("version"),item.getJSONObject("payload")),item.getInt("grade"),item.getBoolean("eligible"),if(item.isNull("unavailable_reason"))null else item.getString("unavailable_reason"),item.getString("selected_at"),if(item.isNull("current_payload"))null else ability(item.getString("ability_id"),item.getInt("current_version"),item.getJSONObject("current_payload"),item.optJSONObject("current_display")))},o.optBoolean("cantrip_allowed",false),o.optJSONObject("equipment_preview")?.toString(),o.optJSONArray("unavailable")?.let{v->(0 until v.length()).map{i->val item=v.getJSONObject(i); LockedSpell(ability(item.getString("ability_id"),item.getInt("version"),item.getJSONObject("payload"),item.optJSONObject("display")),item.getString("unavailable_reason"))}}.orEmpty())
        // Unique ids, choice grades 0..4 and at most four choices per grade
        require(result.known.map{it.id}.distinct().size==result.known.size && result.choices.map{it.ability.id}.distinct().size==result.choices.size && result.choices.all{it.grade in 0..4} && (0..4).all{grade->result.choices.count{it.grade==grade}<=4}); return result }
}

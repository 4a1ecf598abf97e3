/*
 * Each function turns one JSON object into a model, and list applies one of them to every element
 * of a JSON array text; standardProfile reuses component unchanged.
 */
package tech.briteno.solaryscharackters

import org.json.JSONArray
import org.json.JSONObject

/** Parses Workshop JSON objects into drafts, items and components; validates component kinds. */
internal object WorkshopParser {
    fun draft(o: JSONObject): WorkshopDraft {
        return WorkshopDraft(CopyParser.id(o.getString("id")), CopyParser.id(o.getString("item_id")), o.getInt("revision"), o.getInt("base_version"), o.getString("status"), o.getJSONObject("payload").toString())
    }
    fun item(o: JSONObject): WorkshopItem {
        // Copies o through its text, so removing the three metadata keys leaves o untouched, and
        // payload keeps every other field.
        val payload = JSONObject(o.toString()).apply { remove("item_id"); remove("version"); remove("is_owner") }.toString()
        // The cast throws ClassCastException unless is_owner is a JSON boolean, so the string
        // "true" fails.
        return WorkshopItem(CopyParser.id(o.getString("item_id")), o.getInt("version"), o.get("is_owner") as Boolean, payload)
    }
    fun component(o: JSONObject): WorkshopComponent {
        val definition = o.getJSONObject("definition"); val kind = definition.getString("kind")
        // Any other kind throws IllegalArgumentException, so one bad row makes a whole list call
        // fail.
        require(kind in setOf("weapon_class", "armor_category", "shield_profile", "material_reference", "standard_equipment"))
        return WorkshopComponent(CopyParser.id(o.getString("component_id")), o.getInt("revision"), kind, definition.toString())
    }
    /**
     * A row of /builder/standard-profiles has the component shape, with kind "standard_equipment".
     */
    fun standardProfile(o: JSONObject): WorkshopComponent = component(o)
    fun <T> list(text: String, f: (JSONObject) -> T) = JSONArray(text).let { a -> List(a.length()) { f(a.getJSONObject(it)) } }
}

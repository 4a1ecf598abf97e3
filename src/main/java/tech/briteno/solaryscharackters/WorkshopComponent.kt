/*
 * Describes a revisioned workshop component and builds its display label and JSON reference.
 */
package tech.briteno.solaryscharackters

import org.json.JSONObject

data class WorkshopComponent(
    val id: String,
    val revision: Int,
    val kind: String,
    val definition: String,
) {
    /**
     * Joins id and revision, e.g. id abc with revision 2 gives abc:2.
     */
    val key: String
        get() = "$id:$revision"
    /**
     * Only standard_equipment parses definition, which needs a nested definition.name; unknown
     * kinds get Materialreferenz.
     */
    val label: String
        get() = when (kind) {
            "standard_equipment" -> JSONObject(definition).getJSONObject("definition").getString("name").profileLabel()
            "shield_profile" -> "Schildprofil"
            "armor_category" -> "Rüstungskategorie"
            "weapon_class" -> "Waffenklasse"
            else -> "Materialreferenz"
        }

    /**
     * Always sends an empty parameters object.
     */
    fun reference(): JSONObject = JSONObject()
        .put("component_id", id)
        .put("revision", revision)
        .put("parameters", JSONObject())
}

/*
 * Holds one inventory entry as editable strings and turns it back into JSON.
 */
package tech.briteno.solaryscharackters

import org.json.JSONObject

data class CopyItem(val id: String, val name: String, val description: String, val category: String, val quantity: String, val condition: String, val slot: String?, val definitionSnapshot: String? = null) {
    /**
     * A non-numeric quantity makes toInt throw; a null slot is written as JSONObject.NULL so the
     * key remains present; snapshot text is parsed back into an object only when set.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name.trim())
        .put("description", description.trim())
        .put("category", category.trim())
        .put("quantity", quantity.trim().toInt())
        .put("condition", condition.trim())
        .put("slot", slot ?: JSONObject.NULL)
        .apply { definitionSnapshot?.let { put("definition_snapshot", JSONObject(it)) } }
}

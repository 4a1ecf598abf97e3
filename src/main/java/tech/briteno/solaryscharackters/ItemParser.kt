/*
 * Parses server JSON text into PrivateItem and InventoryItem values and checks every id through
 * CopyParser.id. The list helpers serialize each array element back to text and run the
 * single-object parser on it, so lists and single objects follow the same rules. A missing field
 * or a failed check throws, and the whole parse fails.
 */
package tech.briteno.solaryscharackters

import org.json.JSONArray
import org.json.JSONObject

/** Parses private item templates and inventory entries; every id must be a canonical UUID. */
object ItemParser {
    /**
     * isNull is true for both a missing key and JSON null. Either one gives no snapshot.
     */
    private fun JSONObject.snapshot() = if (isNull("definition_snapshot")) null else getJSONObject("definition_snapshot").toString()
    private fun JSONObject.optionalId(key: String) = if (isNull(key)) null else CopyParser.id(getString(key))
    /**
     * The callers do not catch errors, so one bad element fails the whole list.
     */
    private fun <T> list(text: String, f: (String) -> T) = JSONArray(text).let { a -> (0 until a.length()).map { f(a.getJSONObject(it).toString()) } }

    /**
     * version must be an int. A missing field or a wrong type throws.
     */
    fun item(text: String): PrivateItem = JSONObject(text).let { o ->
        PrivateItem(CopyParser.id(o.getString("id")), o.getString("name"), o.getString("description"), o.getString("category"), o.getInt("version"), o.snapshot(), o.optionalId("forge_draft_id"))
    }

    fun items(text: String): List<PrivateItem> = list(text, ::item)

    // The quantity must be a whole number from 1 to 1,000,000.
    fun entry(text: String): InventoryItem = JSONObject(text).let { o ->
        InventoryItem(
            CopyParser.id(o.getString("id")), CopyParser.id(o.getString("character_id")), CopyParser.id(o.getString("item_id")),
            o.getString("name"), (o.get("quantity") as Int).also { require(it in 1..1_000_000) },
            o.getString("condition"), o.getString("notes"), o.optString("origin"), o.snapshot(),
        )
    }

    fun entries(text: String): List<InventoryItem> = list(text, ::entry)
}

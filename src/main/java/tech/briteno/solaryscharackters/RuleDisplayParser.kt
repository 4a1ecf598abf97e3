/*
 * Builds a RuleDisplay from a JSON rule object, first checking the schema version and the
 * display-only flags. A failed check throws IllegalArgumentException, and a missing key or wrong
 * type throws org.json's JSONException.
 */
package tech.briteno.solaryscharackters

import org.json.JSONArray
import org.json.JSONObject

internal object RuleDisplayParser {
    fun parse(root: JSONObject): RuleDisplay {
        require(root.getInt("schema_version") == 1)
        // Only display-only payloads pass: display_only must be true and both automatic flags
        // false.
        require(
            root.getBoolean("display_only")
                && !root.getBoolean("automatic_rolls")
                && !root.getBoolean("automatic_effects"),
        )
        // Reads an array of label/text objects in order; sections and bases share this.
        fun lines(key: String): List<RuleLine> {
            val array = root.getJSONArray(key)
            return List(array.length()) {
                val item = array.getJSONObject(it)
                RuleLine(item.getString("label"), item.getString("text"))
            }
        }
        val upgrades = root.getJSONArray("upgrades")
        // The file, sheet and row fields use optString, so a missing one does not throw; file a,
        // sheet b, row 4 gives "a · b · Zeile 4".
        val source = root.getJSONObject("source")
        val missing = root.getJSONArray("missing")
        return RuleDisplay(
            lines("sections"),
            lines("bases"),
            List(upgrades.length()) {
                upgrades.getJSONObject(it).run {
                    RuleUpgrade(getInt("level"), getBoolean("reached"), getString("text"))
                }
            },
            root.getString("notice"),
            root.getString("basis_notice"),
            source.optString("file") + " · " + source.optString("sheet") + " · Zeile "
                + source.optString("row"),
            List(missing.length()) { missing.getString(it) },
        )
    }
}

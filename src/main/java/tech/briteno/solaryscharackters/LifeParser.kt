package tech.briteno.solaryscharackters

import org.json.JSONArray
import org.json.JSONObject

object LifeParser {
    fun rows(text: String): List<LifeRow> {
        // Throws JSONException unless the text is a top-level JSON array; an empty array gives an
        // empty list.
        val array = JSONArray(text)
        return (0 until array.length()).map { index ->
            val row = array.getJSONObject(index)
            // Fields come from the nested "data" object when present, otherwise from the row itself
            val data = row.optJSONObject("data") ?: row
            // id, version, kind and status are always read from the row, never from data. id falls
            // back to record_id, version defaults to 1, and null fields are dropped.
            LifeRow(
                id = row.optString("id", row.optString("record_id")),
                version = row.optInt("version", 1),
                kind = row.optString("kind"),
                status = row.optString("status"),
                data = data.keys().asSequence().filter { !data.isNull(it) }.associateWith { data.get(it).toString() },
                raw = row.toString()
            )
        }
    }

    // An empty value counts as numeric; otherwise it must be a non-negative integer
    fun numeric(value: String): Boolean = value.isEmpty() || value.toIntOrNull()?.let { it >= 0 } == true
}

package tech.briteno.solaryscharackters

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

internal object RuleForm41 {
    /**
     * Every segment but the last must already exist, or get throws. The last one is set or
     * overwritten. An array index past the end pads the gap with JSON null. Array segments that
     * are not integers throw NumberFormatException.
     */
    fun replace(document: String, path: List<String>, value: Any): String {
        require(path.isNotEmpty())
        val root = JSONObject(document)
        // Walk to the container holding the last path segment; array segments are indices.
        var current: Any = root
        path.dropLast(1).forEach {
            current = when (current) {
                is JSONObject -> (current as JSONObject).get(it)
                is JSONArray -> (current as JSONArray).get(it.toInt())
                else -> error("Ungültiger Feldpfad")
            }
        }
        when (current) {
            is JSONObject -> (current as JSONObject).put(path.last(), value)
            is JSONArray -> (current as JSONArray).put(path.last().toInt(), value)
            else -> error("Ungültiger Feldpfad")
        }
        return root.toString()
    }
    fun number(text: String): Number {
        // Only JSON number syntax passes. "-1.5e3" is accepted, while "01", "+1" and ".5" are
        // rejected. BigDecimal keeps decimals like 0.1 without binary rounding.
        require(Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?").matches(text))
        return BigDecimal(text)
    }
    /**
     * The template holds one empty specialization, a null grade and only a description field.
     */
    fun blank(): String = JSONObject()
        .put("schema_version", 1).put("name", "").put("class_name", "")
        .put("specializations", JSONArray().put("")).put("kind", "spell").put("grade", JSONObject.NULL)
        .put("fields", JSONObject().put("description", part())).put("upgrades", JSONArray())
        .put("source", JSONObject().put("document", "").put("location", ""))
        .put("availability", JSONObject()).toString()

    fun addField(document: String, key: String): String {
        // Field keys are limited to this fixed set.
        require(key in listOf("description", "action", "cost", "damage", "healing", "attack", "save", "range", "area", "duration", "concentration", "formula", "prerequisites"))
        val root = JSONObject(document)
        val fields = root.getJSONObject("fields")
        // Adding an existing key throws instead of resetting its content.
        require(!fields.has(key))
        fields.put(key, part()); return root.toString()
    }

    fun part(): JSONObject = JSONObject().put("text", "").put("dice", JSONArray())
        .put("numbers", JSONArray()).put("literals", JSONObject()).put("interpretation", "source_only")
}

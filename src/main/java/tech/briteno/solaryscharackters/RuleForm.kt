/*
 * Edits a JSON rule definition through a form generated from its own structure. RuleFields parses
 * the document string once per value and passes the tree to RuleNode. RuleNode recurses through
 * objects and arrays, showing booleans as checkboxes and every other scalar as a text field. No
 * edit changes the parsed tree: each one calls RuleForm.replace or addField, which reparse the
 * document string, change one spot and return a new string for onChange. The caller has to pass
 * that string back as document, since every edit starts from the document it was given. Paths are
 * lists of object keys, with array indices written as decimal strings.
 */
package tech.briteno.solaryscharackters

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.briteno.solaryscharackters.ui.theme.ink

/**
 * Stateless helpers that take and return whole document strings, so each call is independent of
 * the form's state.
 */
internal object RuleForm {
    /**
     * Every segment but the last must already exist, or get throws. The last one is set or
     * overwritten. An array index past the end pads the gap with JSON null. Array segments that
     * are not integers throw NumberFormatException.
     */
    fun replace(document: String, path: List<String>, value: Any): String {
        // An empty path has no last segment to write, so it throws IllegalArgumentException.
        require(path.isNotEmpty())
        val root = JSONObject(document)
        // Walk to the container holding the last path segment; array segments are indices.
        var current: Any = root
        // For the path fields, damage, dice, 0, count, this walks fields, damage, dice and index
        // 0. That leaves the first dice object as current, and its count is then set.
        path.dropLast(1).forEach {
            current = when (current) {
                is JSONObject -> (current as JSONObject).get(it)
                is JSONArray -> (current as JSONArray).get(it.toInt())
                else -> error("Ungültiger Feldpfad")
            }
        }
        // A container that is a string, number or null ends in IllegalStateException from error.
        when (current) {
            is JSONObject -> (current as JSONObject).put(path.last(), value)
            is JSONArray -> (current as JSONArray).put(path.last().toInt(), value)
            else -> error("Ungültiger Feldpfad")
        }
        return root.toString()
    }
    /**
     * Converts typed text to a JSON number and throws IllegalArgumentException for anything else.
     */
    fun number(text: String): Number {
        // Only JSON number syntax passes. "-1.5e3" is accepted, while "01", "+1" and ".5" are
        // rejected. BigDecimal keeps decimals like 0.1 without binary rounding.
        require(Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?").matches(text))
        // BigDecimal has no double range limit, so text such as 1e400 also passes.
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

    /**
     * Adds a fresh part under fields and returns the new string. A document without a fields
     * object throws JSONException from getJSONObject.
     */
    fun addField(document: String, key: String): String {
        // Field keys are limited to this fixed set.
        require(key in listOf("description", "action", "cost", "damage", "healing", "attack", "save", "range", "area", "duration", "concentration", "formula", "prerequisites"))
        val root = JSONObject(document)
        val fields = root.getJSONObject("fields")
        // Adding an existing key throws instead of resetting its content.
        require(!fields.has(key))
        fields.put(key, part()); return root.toString()
    }

    /**
     * The shape of one rule entry, used for every fields key and for each upgrade's rule. A new
     * object is built on each call, so added entries never share state.
     */
    fun part(): JSONObject = JSONObject().put("text", "").put("dice", JSONArray())
        .put("numbers", JSONArray()).put("literals", JSONObject()).put("interpretation", "source_only")
}

/**
 * Maps JSON keys to German labels for both the add picker and RuleNode headings. Keys missing here
 * fall back to the raw key.
 */
private val ruleLabels =
    mapOf(
        "name" to "Name",
        "class_name" to "Klasse",
        "specializations" to "Spezialisierungen",
        "kind" to "Art",
        "grade" to "Grad",
        "fields" to "Regelangaben",
        "upgrades" to "Level-Upgrades",
        "source" to "Quellenbeleg",
        "availability" to "Freischaltbedingungen",
        "text" to "Regeltext",
        "dice" to "Würfelformeln",
        "count" to "Würfelanzahl",
        "sides" to "Würfelseiten",
        "modifier" to "Modifikator",
        "numbers" to "Dokumentierte Zahlenparameter",
        "literals" to "Strukturierte Quellenparameter",
        "interpretation" to "Auswertung",
        "level" to "Stufe",
        "rule" to "Regel",
        "document" to "Dokument",
        "location" to "Fundstelle",
        "damage" to "Schaden",
        "healing" to "Heilung",
        "range" to "Reichweite",
        "duration" to "Dauer",
        "cost" to "Kosten",
        "description" to "Beschreibung",
        "action" to "Aktion",
        "save" to "Rettungswurf",
        "attack" to "Trefferwurf",
        "area" to "Wirkungsbereich",
        "concentration" to "Konzentration",
        "formula" to "Formelmagie",
        "prerequisites" to "Voraussetzungen",
    )

/**
 * enabled gates every control below, and onChange always receives a complete new document string.
 */
@Composable
fun RuleFields(
    document: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
) {
    // Parsed only when the document string changes. Malformed JSON yields null, so nothing below
    // runs and no edit can be sent.
    val root = remember(document) { runCatching { JSONObject(document) }.getOrNull() }
    if (root == null) {
        Text("Regeldefinition konnte nicht gelesen werden. Quelldaten bleiben unverändert.")
        return
    }
    // All text inside uses ink as its content color.
    CompositionLocalProvider(LocalContentColor provides ink) {
        Text("Nur belegte Angaben eintragen. Formeln werden angezeigt, nicht gewürfelt. Unstrukturierte Sonderregeln bleiben Quellenangaben.")
        // add is not keyed to document, so the picker stays open across outside edits until a key
        // is chosen or the button toggles it.
        var add by remember { mutableStateOf(false) }
        TextButton(onClick = { add = !add }, enabled = enabled) { Text("Fähigkeitenregel um weitere Regelangaben ergänzen") }
        if (add) {
            // Offers only the listed keys not yet present. Requires root to hold a "fields"
            // object, since getJSONObject throws otherwise.
            val keys =
                listOf(
                    "description", "action", "cost", "damage", "healing", "attack", "save", "range", "area", "duration",
                    "concentration", "formula", "prerequisites",
                ).filter { !root.getJSONObject("fields").has(it) }
            // Collapses the picker after one key is added, so each tap adds a single field.
            keys.forEach { key -> TextButton(onClick = { onChange(RuleForm.addField(document, key)); add = false }, enabled = enabled) { Text(ruleLabels[key] ?: key) } }
        }
        // The root starts with an empty path, so RuleNode gives it no heading and no indent.
        RuleNode(root, emptyList(), document, onChange, enabled)
    }
}

/**
 * Renders one node by its runtime type. value is the node at path inside the parsed tree, while
 * document is the raw string every write starts from.
 */
@Composable
private fun RuleNode(
    value: Any,
    path: List<String>,
    document: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
) {
    // For an empty path this gives an empty key, which the text field then labels as Wert.
    val fieldKey = path.lastOrNull().orEmpty()
    // A known key gets its German label. A numeric path part is an array index shown one-based, so
    // "0" becomes "Eintrag 1". Any other key is shown as is, and the root path gives "".
    val label = ruleLabels[fieldKey] ?: fieldKey.toIntOrNull()?.let { "Eintrag ${it + 1}" } ?: fieldKey
    // Strings, numbers and JSONObject.NULL all reach the else branch, the only place a non-boolean
    // scalar is edited.
    when (value) {
        is JSONObject ->
            {
                if (path.isNotEmpty()) Text(label, style = MaterialTheme.typography.titleMedium)
                Column(
                    Modifier.fillMaxWidth().padding(start = if (path.isEmpty()) 0.dp else 8.dp),
                    Arrangement.spacedBy(8.dp),
                ) {
                    // Children are keyed by name so their remembered text state stays with the
                    // same field when siblings are added.
                    value.keys().asSequence().toList().forEach { childKey ->
                        key(childKey) {
                            // The format version is shown but never offered for editing.
                            if (childKey == "schema_version") {
                                Text("Datenformat: ${value.get(childKey)}")
                            } else {
                                // Recursion adds the child key to the path, so each leaf carries
                                // the full route that replace needs.
                                RuleNode(value.get(childKey), path + childKey, document, onChange, enabled)
                            }
                        }
                    }
                }
            }
        is JSONArray ->
            {
                Text(label, style = MaterialTheme.typography.titleSmall)
                // Each element's path ends with its index as a string, which replace turns back
                // into an int.
                for (index in 0 until value.length()) {
                    // Keyed by index, so remembered text state follows the position rather than
                    // the element.
                    key(index) { RuleNode(value.get(index), path + index.toString(), document, onChange, enabled) }
                }
                if (value.length() == 0) {
                    Text("Keine Einträge – nicht festgelegt")
                }
                // Only these arrays can grow. A new dice entry starts with null count and sides
                // and modifier 0, an upgrade with null level, and a specialization as an empty
                // string.
                if (fieldKey in setOf("dice", "upgrades", "specializations")) {
                    // The array is copied through toString so the rendered value stays untouched.
                    // The whole enlarged array is then written back at this array's own path.
                    TextButton(
                        onClick = {
                            val next = JSONArray(value.toString())
                            next.put(
                                when (fieldKey) {
                                    "dice" -> JSONObject().put("count", JSONObject.NULL).put("sides", JSONObject.NULL).put("modifier", 0).put("source", "")
                                    "upgrades" -> JSONObject().put("level", JSONObject.NULL).put("rule", RuleForm.part())
                                    else -> ""
                                },
                            )
                            onChange(RuleForm.replace(document, path, next))
                        },
                        enabled = enabled,
                    ) { Text("$label: Eintrag ergänzen (Quellenbeleg erforderlich)") }
                }
            }
        is Boolean ->
            Row(verticalAlignment = Alignment.Top) {
                // The checkbox writes a JSON boolean, never a string.
                Checkbox(checked = value, onCheckedChange = { onChange(RuleForm.replace(document, path, it)) }, enabled = enabled); Text(label)
            }
        else ->
            {
                // JSON null is edited as empty text.
                val original = if (value == JSONObject.NULL) "" else value.toString()
                // Reset whenever the document or path changes, so outside edits replace stale
                // typed text.
                var input by remember(path.joinToString("/"), document) { mutableStateOf(original) }
                // Decided once per path so the field keeps its kind while the document changes
                val numeric = remember(path.joinToString("/")) { value is Number || fieldKey in setOf("grade", "level", "count", "sides", "modifier") }
                // A blank grade is allowed and stored as null. Any other numeric field flags text
                // that RuleForm.number rejects.
                val invalid = numeric && !(fieldKey == "grade" && input.isBlank()) && runCatching { RuleForm.number(input) }.isFailure
                // In a numeric field, text that fails to parse is still written as a raw string,
                // so the document holds exactly what was typed while the error shows.
                OutlinedTextField(
                    value = input,
                    onValueChange = {
                        input = it
                        val typed = runCatching { if (numeric) if (it.isBlank() && fieldKey == "grade") JSONObject.NULL else RuleForm.number(it) else it }.getOrDefault(it)
                        onChange(RuleForm.replace(document, path, typed))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    label = { Text(label.ifBlank { "Wert" }) },
                    supportingText = { if (invalid) Text("Gültige Zahl erforderlich; ungültige Werte werden vom Server abgelehnt.") },
                    isError = invalid,
                    maxLines = 6,
                    minLines = if (fieldKey == "text") 2 else 1,
                )
            }
    }
}

/*
 * Edits quest fields against an optional saved draft, yielding change state, validation errors and
 * a JSON payload; fields must hold every label key, or getValue throws.
 */
package tech.briteno.solaryscharackters

import org.json.JSONObject

data class QuestForm(
    val fields: Map<String, String> = questLabels.keys.associateWith { "" },
    val original: QuestDraft? = null
) {
    // A new form compares against all-empty fields, so typing anything makes it dirty.
    val dirty: Boolean get() = fields != (original?.fields ?: questLabels.keys.associateWith { "" })

    fun errors(): Map<String, String> = buildMap {
        questLimits.forEach { (key, max) ->
            val value = fields.getValue(key).trim()
            if (key == "title" && value.isEmpty()) put(key, "Bitte einen Titel eintragen.")
            // Counts code points, so an emoji outside the basic plane counts as one character.
            if (value.codePointCount(0, value.length) > max) put(key, "Höchstens $max Zeichen.")
        }
    }

    fun payload(): String = JSONObject().apply {
        original?.let { put("expected_revision", it.revision) }
        // When editing an existing draft, only changed fields are sent.
        questLabels.keys.forEach { key ->
            val value = fields.getValue(key).trim()
            // Values are trimmed first, so adding only surrounding spaces counts as unchanged.
            val unchanged = original != null && value == original.fields[key]
            if (!unchanged) put(key, value)
        }
    }.toString()

    override fun toString(): String = "QuestForm(redacted)"
}

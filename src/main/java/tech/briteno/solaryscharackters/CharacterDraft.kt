/*
 * Holds a character form as string values plus a snapshot of the originals, and returns modified
 * copies instead of changing itself. change and canStepAttribute refuse edits while saving or
 * uncertain. validate checks every value of a new draft (null id) but only the changed values of
 * an existing one. payload turns those checked changes into JSON, with number fields sent as
 * integers. create seeds a blank new draft from editorFields; edit fills one from a
 * BritenoCharacter, with original equal to values, so dirty starts false.
 */
package tech.briteno.solaryscharackters

import org.json.JSONObject

data class CharacterDraft(
    val id: String? = null,
    val values: Map<String, String>,
    val original: Map<String, String> = values,
    val errors: Map<String, String> = emptyMap(),
    val saving: Boolean = false,
    val message: String? = null,
    val uncertain: Boolean = false,
    // Set on a copy's character part while its panel is disabled; every input is then read-only.
    val locked: Boolean = false,
    // Marks a real campaign character, whose editor recommends an origin.
    val canSubmit: Boolean = false,
) {
    val dirty get() = values != original
    fun change(key: String, value: String): CharacterDraft {
        // Because && binds tighter than ||, profession is locked only for existing characters;
        // every blocked edit returns the same instance unchanged.
        if (key == "profession" && id != null || saving || uncertain || editorFields.none { it.key == key }) return this
        var next = values + (key to value)
        // Valid specializations depend on the class, so a real class change clears the
        // specialization, while re-choosing the same class keeps it.
        if (key == "class_name" && value != values[key]) next = next + ("specialization" to "")
        return copy(values = next, errors = emptyMap(), message = null)
    }
    fun canStepAttribute(key: String, delta: Int): Boolean {
        // Fields with minimum 8 are the point-buy attributes, and only single steps of -1 or 1 are
        // allowed.
        if (saving || uncertain || delta !in listOf(-1, 1) ||
            editorFields.none { it.key == key && it.minimum == 8 }
        ) return false
        val current = values[key]?.toIntOrNull() ?: return false
        // The range check is done in Long so that stepping up from Int.MAX_VALUE is refused
        // without overflowing.
        if (current.toLong() + delta !in 8L..Int.MAX_VALUE.toLong()) return false
        // A step down passes whenever the new total can be computed; a step up passes only while
        // the total stays at or below 27, e.g. 15,15,15,8,8,8 costs 27, so raising an 8 to 9 is
        // refused.
        return copy(values = values + (key to (current + delta).toString())).pointBuyTotal()?.let {
            delta < 0 || it <= 27
        } == true
    }

    fun changes(): Map<String, String> =
        values.filter { (key, value) -> id == null || value != original[key] }

    fun pointBuyTotal(): Long? {
        val attributes = editorFields.filter { it.minimum == 8 }
            .map { values[it.key]?.trim()?.toIntOrNull() }
        // Returns null if any attribute is missing, not an integer, or below 8.
        if (attributes.any { it == null || it !in 8..Int.MAX_VALUE }) return null
        // Point-buy cost of each score, rising per step above 13.
        return attributes.sumOf {
            val value = it!!.toLong()
            when {
                value <= 13 -> value - 8
                value <= 15 -> 5 + (value - 13) * 2
                value <= 17 -> 9 + (value - 15) * 3
                value <= 19 -> 15 + (value - 17) * 4
                value <= 21 -> 23 + (value - 19) * 5
                value <= 23 -> 33 + (value - 21) * 6
                else -> 45 + (value - 23) * 7
            }
        }
    }

    fun validate(): Map<String, String> {
        val result = linkedMapOf<String, String>()
        if (id == null && !values["profession"].isNullOrBlank() &&
            values["profession"] !in craftProfessions
        ) result["profession"] =
            "Bitte einen dokumentierten Beruf auswählen."
        val changed = changes()
        for (field in editorFields.filter { it.key in changed }) {
            val text = values.getValue(field.key).trim()
            val requirement = field.minimum
            if (requirement == null) {
                if (text.codePointCount(0, text.length) > field.max ||
                    (field.key == "name" && text.isEmpty())
                ) result[field.key] =
                    "Erforderlicher Name bzw. höchstens ${field.max} Zeichen."
            } else {
                val number = text.toIntOrNull()
                if (number == null || number !in requirement..field.max) result[field.key] =
                    "Ganze Zahl zwischen $requirement und ${field.max}."
            }
        }
        // The HP comparison is skipped when either value is not an integer, since the field check
        // already reports that case.
        if (id == null || "hp_current" in changed || "hp_max" in changed) {
            val currentHp = values["hp_current"]?.trim()?.toIntOrNull()
            val maxHp = values["hp_max"]?.trim()?.toIntOrNull()
            if (currentHp != null && maxHp != null && currentHp > maxHp) result["hp_current"] =
                "Aktuelle HP dürfen maximale HP nicht überschreiten."
        }
        if (id == null || "class_name" in changed || "specialization" in changed) {
            if (values["class_name"] !in editorClasses) result["class_name"] =
                "Bitte eine Klasse wählen."
            if (values["specialization"] !in (editorClasses[values["class_name"]]
                    ?: emptyList())
            ) result["specialization"] = "Bitte eine passende Spezialisierung wählen."
        }
        if (id == null || editorFields.any { it.minimum == 8 && it.key in changed }) {
            // The point-buy error is filed under strength rather than under each attribute.
            if (pointBuyTotal() != 27L) result["strength"] =
                "Die sechs Attribute müssen zusammen exakt 27 Point-Buy-Punkte kosten."
        }
        val training = values["training"].orEmpty()
        // A parse failure or an exception from trainingSpent is reported as an invalid selection
        // rather than thrown.
        if (training.isNotBlank()) try {
            if (trainingSpent(JSONObject(training)) > 12) result["training"] =
                "Das Budget beträgt zwölf Punkte."
        } catch (e: Exception) {
            result["training"] = "Ungültige Eigenheitenauswahl."
        }
        return result
    }

    fun payload(): String {
        // Throws IllegalArgumentException unless validation passes, so callers must check validate
        // first.
        require(validate().isEmpty())
        return JSONObject().apply {
            changes().forEach { (key, value) ->
                if (key != "training" || value.isNotBlank()) put(
                    key,
                    when (key) {
                        "training" -> JSONObject(value)
                        else -> editorFields.first {
                            it.key == key
                        }.minimum?.let { value.trim().toInt() } ?: value.trim()
                    },
                )
            }
        }.toString()
    }

    companion object {
        /**
         * Attributes start at 8, level at 1, XP at 0 and all other fields empty.
         */
        fun create() = CharacterDraft(values = editorFields.associate {
            it.key to when (it.key) {
                "level" -> "1"; "xp_current" -> "0"; else -> if (it.minimum == 8) "8" else ""
            }
        })

        fun edit(c: BritenoCharacter) = CharacterDraft(
            id = c.id,
            values = mapOf(
                "training" to (c.training ?: ""),
                "name" to c.name,
                "species" to (c.species ?: ""),
                "origin" to (c.origin ?: ""),
                "role" to (c.role ?: ""),
                "notes" to (c.notes ?: ""),
                "level" to "${c.level}",
                "hp_current" to "${c.hpCurrent}",
                "hp_max" to "${c.hpMax}",
                "xp_current" to "${c.xpCurrent}",
                "class_name" to (c.className ?: ""),
                "specialization" to (c.specialization ?: ""),
            ) + c.storyFields + c.abilities.associate { it.key to it.value.toString() },
        )
    }
}

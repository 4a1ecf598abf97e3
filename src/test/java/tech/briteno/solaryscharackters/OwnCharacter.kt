/*
 * Builds a level-one character draft through the same field-by-field change calls the editor uses,
 * then posts it and blocks until the created id comes back.
 */
package tech.briteno.solaryscharackters

import kotlinx.coroutines.runBlocking

/** Creates the private character [name] (level 1, [className] with its first specialization) for [token]; returns its id. */
fun ownCharacter(token: String, name: String, className: String = editorClasses.keys.first()): String = runBlocking {
    // The class name must be set before the specialization step, because that step reads it back
    // from the draft's values to pick the class's first specialization.
    val draft = listOf("name" to name, "hp_current" to "9", "hp_max" to "9", "class_name" to className)
        .fold(CharacterDraft.create()) { d, (k, v) -> d.change(k, v) }
        .let { it.change("specialization", editorClasses.getValue(it.values.getValue("class_name")).first()) }
        .let { listOf("strength" to "15", "dexterity" to "15", "constitution" to "15").fold(it) { d, (k, v) -> d.change(k, v) } }
    BritenoApi().createCharacter(token, draft.payload()).id
}

/*
 * Immutable screen state: target, loaded book, selected ids, reason text, progress flags and an
 * optional message.
 */
package tech.briteno.solaryscharackters

data class SpellState(
    val target: SpellTarget? = null, val book: Spellbook? = null,
    val selected: Set<String> = emptySet(), val reason: String = "", val loading: Boolean = false,
    val saving: Boolean = false, val uncertain: Boolean = false, val message: String? = null
)

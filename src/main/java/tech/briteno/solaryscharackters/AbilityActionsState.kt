/*
 * Immutable state holding an optional target, its loaded view, two status flags and a message.
 */
package tech.briteno.solaryscharackters

data class AbilityActionsState(
    val target: SpellTarget? = null,
    val view: AbilityActionsView? = null,
    val busy: Boolean = false,
    val uncertain: Boolean = false,
    val message: String? = null,
)

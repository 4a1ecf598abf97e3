/*
 * Pairs a spell ability with a free-text reason string.
 */
package tech.briteno.solaryscharackters

data class LockedSpell(
    val ability: SpellAbility,
    val reason: String,
)

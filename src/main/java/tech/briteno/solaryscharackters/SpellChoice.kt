/*
 * Pairs a spell ability with its grade, eligibility, reason and optional current ability.
 */
package tech.briteno.solaryscharackters

data class SpellChoice(
    val ability: SpellAbility,
    val grade: Int,
    val eligible: Boolean,
    val reason: String?,
    val selectedAt: String,
    val current: SpellAbility? = null
)

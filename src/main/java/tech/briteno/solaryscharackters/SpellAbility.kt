/*
 * Holds one spell or ability entry as an immutable value.
 */
package tech.briteno.solaryscharackters

/**
 * Only ruleDisplay has a default, which is null.
 */
data class SpellAbility(
    val id: String,
    val version: Int,
    val name: String,
    val kind: String,
    val grade: Int?,
    val description: String,
    val ruleDisplay: RuleDisplay? = null
)

/*
 * Holds one character sheet as an immutable value: identity, level, hit and experience points,
 * class choices, abilities and free-form story fields.
 */
package tech.briteno.solaryscharackters

/**
 * Only the last three properties have defaults, so callers may omit them.
 */
data class BritenoCharacter(
    val id: String,
    val name: String,
    val species: String?,
    val origin: String?,
    val role: String?,
    val notes: String?,
    val level: Int,
    val hpCurrent: Int,
    val hpMax: Int,
    val xpCurrent: Int,
    val className: String?,
    val specialization: String?,
    val abilities: List<Ability>,
    val proficiencyBonus: Int,
    val pointBuyTotal: Int,
    val abilityImprovementPoints: Int,
    val hpDevelopmentFormula: String? = null,
    val training: String? = null,
    val storyFields: Map<String, String> = emptyMap()
)

/*
 * Describes one ability; healingFormula falls back to "Nicht festgelegt" when the caller omits it.
 */
package tech.briteno.solaryscharackters

data class AbilityOption(
    val id: String,
    val name: String,
    val description: String,
    val healing: Boolean,
    val formula: Boolean,
    val costs: String,
    val healingFormula: String = "Nicht festgelegt"
)

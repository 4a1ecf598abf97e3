/*
 * Immutable snapshot of resource values. Remaining, generation and blocked may be null, and the
 * trailing fields default to German placeholder texts or false.
 */
package tech.briteno.solaryscharackters

data class ResourceView(
    val version: Int,
    val generation: String?,
    val canManage: Boolean,
    val maximum: List<Int>,
    val remaining: List<Int>?,
    val blocked: String?,
    val turn: Int,
    val masterBasis: String = "",
    val formulaActive: Boolean = false,
    val healingFormula: String = "Nicht festgelegt",
    val recordedHp: String = "Nicht vom Server geliefert",
    val manualHealing: Boolean = false
)

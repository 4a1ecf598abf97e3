/*
 * Immutable state holder whose sessions and catalog keep raw JSON text, defaulting to an empty
 * array "[]" instead of null.
 */
package tech.briteno.solaryscharackters

data class CraftState(
    val sessions: String = "[]",
    val resourceReference: String? = null,
    val resources: String? = null,
    val target: CraftTarget? = null,
    val reference: String? = null,
    val data: String? = null,
    val catalog: String = "[]",
    val busy: Boolean = false,
    val uncertain: Boolean = false,
    val error: String? = null
)

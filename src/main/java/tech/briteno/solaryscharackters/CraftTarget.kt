/*
 * Value type with id and name, where campaign defaults to null and dm to false.
 */
package tech.briteno.solaryscharackters

data class CraftTarget(val id: String, val name: String, val campaign: String? = null, val dm: Boolean = false)

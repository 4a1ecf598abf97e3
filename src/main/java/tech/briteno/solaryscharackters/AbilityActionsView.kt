/*
 * Bundles ability options and action entries with two permission flags, two version counters and
 * an offset.
 */
package tech.briteno.solaryscharackters

/**
 * As a data class, equality and copy() cover all eight constructor fields.
 */
data class AbilityActionsView(
    val generation: String?,
    val copyVersion: Int,
    val resourceVersion: Int,
    val canRequest: Boolean,
    val canDecide: Boolean,
    val options: List<AbilityOption>,
    val entries: List<AbilityActionEntry>,
    val offset: Int
)

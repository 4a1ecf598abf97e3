/*
 * Immutable item record; the last two fields may be omitted and then stay null.
 */
package tech.briteno.solaryscharackters

data class PrivateItem(
    val id: String,
    val name: String,
    val description: String,
    val category: String,
    val version: Int,
    val definitionSnapshot: String? = null,
    val forgeDraftId: String? = null,
)

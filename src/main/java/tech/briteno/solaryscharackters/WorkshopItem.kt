/*
 * Holds one Workshop item: id, version, owner flag and JSON payload text.
 */
package tech.briteno.solaryscharackters

data class WorkshopItem(
    val id: String,
    val version: Int,
    val own: Boolean,
    val payload: String
)

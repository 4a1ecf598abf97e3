/*
 * Carries one wished catalog item with quantity, status, granted count and decision flag.
 */
package tech.briteno.solaryscharackters

data class WishLine(
    val id: String,
    val item: CatalogItem,
    val quantity: Int,
    val status: String,
    val granted: Int,
    val reason: String?,
    val canDecide: Boolean,
)

package tech.briteno.solaryscharackters

/**
 * One inventory entry of a character; itemId names the private template it was added from.
 */
data class InventoryItem(
    val id: String,
    val characterId: String,
    val itemId: String,
    val name: String,
    val quantity: Int,
    val condition: String,
    val notes: String,
    val origin: String = "",
    val definitionSnapshot: String? = null,
)

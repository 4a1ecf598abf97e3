/*
 * Suspending calls for private item templates, a character's inventory, item usage and item
 * images. Each call takes the session token first. The list calls also take an offset. Each save
 * returns the stored object, which ItemParser presumably builds from the response.
 */
package tech.briteno.solaryscharackters

/**
 * Private item templates, a character's inventory, item usage and item images. A null id creates,
 * a null usage body reads.
 */
interface ItemRepository {
    suspend fun items(token: String, offset: Int): List<PrivateItem>
    suspend fun item(token: String, id: String): PrivateItem
    suspend fun saveItem(token: String, id: String?, body: String): PrivateItem
    suspend fun archiveItem(token: String, id: String)
    suspend fun inventory(token: String, characterId: String, offset: Int): List<InventoryItem>
    suspend fun entry(token: String, characterId: String, id: String): InventoryItem
    suspend fun saveEntry(token: String, characterId: String, id: String?, body: String): InventoryItem
    suspend fun removeEntry(token: String, characterId: String, id: String)
    suspend fun usage(token: String, character: String, suffix: String, body: String?): String
    suspend fun image(token: String, id: String): String
}

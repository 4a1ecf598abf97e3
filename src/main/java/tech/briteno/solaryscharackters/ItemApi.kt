/*
 * Runs item and inventory operations by building request paths, sending them through
 * `api.itemRequest` with the caller's token and parsing the response text with `ItemParser`. Most
 * reads and saves then use `require` to check that the returned ids match the requested ones, so a
 * mismatch throws `IllegalArgumentException`. Listings fetch pages of 50 starting at the given
 * offset. Saves send POST when the id is null and PATCH otherwise.
 */
package tech.briteno.solaryscharackters

import java.net.URLEncoder

class ItemApi(private val api: BritenoApi = BritenoApi()) : ItemRepository {

    override suspend fun items(token: String, offset: Int): List<PrivateItem> =
        ItemParser.items(api.itemRequest("/items?offset=$offset&limit=50", token))

    override suspend fun item(token: String, id: String): PrivateItem =
        ItemParser.item(api.itemRequest("/items/${segment(id)}", token)).also { require(it.id == id) }

    override suspend fun saveItem(token: String, id: String?, body: String): PrivateItem {
        val path = if (id == null) "/items" else "/items/${segment(id)}"
        // When the id is null the response's id is not compared, because no id was requested.
        return ItemParser.item(
            api.itemRequest(path, token, body, if (id == null) "POST" else "PATCH")
        ).also { require(id == null || it.id == id) }
    }

    override suspend fun archiveItem(token: String, id: String) {
        api.itemRequest("/items/${segment(id)}", token, method = "DELETE")
    }

    override suspend fun inventory(token: String, characterId: String, offset: Int): List<InventoryItem> =
        ItemParser.entries(
            api.itemRequest("${inventoryPath(characterId)}?offset=$offset&limit=50", token)
        ).also { require(it.all { entry -> entry.characterId == characterId }) }

    override suspend fun entry(token: String, characterId: String, id: String): InventoryItem =
        ItemParser.entry(api.itemRequest("${inventoryPath(characterId)}/${segment(id)}", token))
            .also { require(it.characterId == characterId && it.id == id) }

    override suspend fun saveEntry(
        token: String,
        characterId: String,
        id: String?,
        body: String
    ): InventoryItem {
        // With id "x" and characterId "a b" this gives "/characters/a%20b/inventory/x". A null id
        // gives the bare collection path.
        val path = inventoryPath(characterId) + (id?.let { "/${segment(it)}" } ?: "")
        return ItemParser.entry(
            api.itemRequest(path, token, body, if (id == null) "POST" else "PATCH")
        ).also { require(it.characterId == characterId && (id == null || it.id == id)) }
    }

    override suspend fun removeEntry(token: String, characterId: String, id: String) {
        api.itemRequest("${inventoryPath(characterId)}/${segment(id)}", token, method = "DELETE")
    }

    override suspend fun usage(
        token: String,
        character: String,
        suffix: String,
        body: String?
    ): String {
        // Any non-null body, even an empty one, makes this a POST. The suffix is appended without
        // encoding.
        val method = if (body == null) "GET" else "POST"
        return api.itemRequest(
            "/characters/${CopyParser.id(character)}$suffix",
            token,
            body,
            method
        )
    }

    /**
     * Returns the raw response text without parsing it.
     */
    override suspend fun image(token: String, id: String): String {
        return api.itemRequest(
            "/item-images/${CopyParser.id(id)}/content",
            token
        )
    }

    /**
     * All inventory methods share this path, so each entry URL is built under one encoded
     * character id.
     */
    private fun inventoryPath(characterId: String) =
        "/characters/${segment(characterId)}/inventory"

    // URL-encodes a path segment, using %20 instead of '+' for spaces.
    private fun segment(value: String) =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}

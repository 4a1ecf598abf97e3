package tech.briteno.solaryscharackters

/**
 * The character always comes from entry, so callers pass only route and body.
 */
private class ItemRoute15UsageLambda(
    private val controller: ItemController,
    private val entry: InventoryItem,
) : suspend (String, String) -> String {
    override suspend operator fun invoke(route: String, body: String): String = controller.usage47(entry.characterId, route, body)
}

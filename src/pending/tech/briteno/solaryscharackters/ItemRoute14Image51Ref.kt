package tech.briteno.solaryscharackters

/**
 * Adapts controller.image51 to a suspend function value for callers expecting (String) -> String.
 */
private class ItemRoute14Image51Ref(
    private val controller: ItemController,
) : suspend (String) -> String {
    override suspend operator fun invoke(id: String): String = controller.image51(id)
}

package tech.briteno.solaryscharackters

/**
 * Suspends until the controller returns the resource text for target.
 */
private suspend fun loadSpellResources(
    controller: SpellController,
    target: SpellTarget,
): String {
    return controller.loadResources(target)
}

package tech.briteno.solaryscharackters

/**
 * Makes the same loadResources call as loadSpellResources for target.
 */
private suspend fun reloadSpellResources(
    controller: SpellController,
    target: SpellTarget,
): String {
    return controller.loadResources(target)
}

package tech.briteno.solaryscharackters

/**
 * Suspends while the controller writes text as target's resources.
 */
private suspend fun writeSpellResources(
    controller: SpellController,
    target: SpellTarget,
    text: String,
) {
    controller.writeResources(target, text)
}

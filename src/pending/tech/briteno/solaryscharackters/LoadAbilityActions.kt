package tech.briteno.solaryscharackters

/**
 * Non-suspending; delegates to loadActions and returns no value.
 */
private fun loadAbilityActions(controller: SpellController) {
    controller.loadActions()
}

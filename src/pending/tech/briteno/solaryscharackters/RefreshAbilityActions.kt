package tech.briteno.solaryscharackters

/**
 * Returns whatever controller.refresh gives for index; no bounds check here.
 */
private fun refreshAbilityActions(
    controller: AbilityActionsController,
    index: Int,
) = controller.refresh(index)

package tech.briteno.solaryscharackters

/**
 * Returns controller.decide's result; first and second keep their order.
 */
private fun decideAbilityAction(
    controller: AbilityActionsController,
    entry: AbilityActionEntry,
    first: String,
    second: String,
) = controller.decide(entry, first, second)

package tech.briteno.solaryscharackters

/**
 * Returns controller.submit's result for option and text unchanged.
 */
private fun submitAbilityOption(
    controller: AbilityActionsController,
    option: AbilityOption,
    text: String,
) = controller.submit(option, text)

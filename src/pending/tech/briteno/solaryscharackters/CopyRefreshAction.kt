package tech.briteno.solaryscharackters

/**
 * Adapts controller.refresh to a plain () -> Unit callback; it holds no state.
 */
class CopyRefreshAction(
    private val controller: CopyController
) : () -> Unit {
    override fun invoke() =
        controller.refresh()
}

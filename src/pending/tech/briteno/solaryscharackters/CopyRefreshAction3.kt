package tech.briteno.solaryscharackters

/**
 * Behaves like CopyRefreshAction: each invocation calls controller.refresh with no arguments.
 */
class CopyRefreshAction3(
    private val controller: CopyController
) : () -> Unit {
    override fun invoke() =
        controller.refresh()
}

package tech.briteno.solaryscharackters

/** Lädt den Handwerkskasten über den CraftController neu. */
private class CraftReloadFunction(private val receiver: CraftController) : () -> Unit {
    /**
     * Lets the reload be passed wherever a plain () -> Unit is expected.
     */
    override fun invoke() {
        receiver.reload()
    }
}

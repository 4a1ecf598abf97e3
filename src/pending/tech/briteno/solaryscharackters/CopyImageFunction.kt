package tech.briteno.solaryscharackters

/**
 * Binds no copy; p0 goes to controller.image51 unchanged and its result is returned.
 */
class CopyImageFunction(
    private val controller: CopyController
) : suspend (String) -> String {
    override suspend fun invoke(p0: String): String =
        controller.image51(p0)
}

package tech.briteno.solaryscharackters

/**
 * Binds one copy, so callers pass only suffix and body to controller.usage47.
 */
class CopyUsageLambda(
    private val controller: CopyController,
    private val copy: CampaignCopy
) : suspend (String, String) -> String {
    override suspend fun invoke(suffix: String, body: String): String =
        controller.usage47(copy, suffix, body)
}

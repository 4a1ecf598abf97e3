package tech.briteno.solaryscharackters

/**
 * The copy is fixed at construction; every invocation sends its body for that copy.
 */
class CopyReturnLambda(
    private val controller: CopyController,
    private val copy: CampaignCopy
) : suspend (String) -> String {
    override suspend fun invoke(body: String): String =
        controller.returnCall(copy, body)
}

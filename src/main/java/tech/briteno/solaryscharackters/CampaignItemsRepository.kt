package tech.briteno.solaryscharackters

/**
 * Loads a campaign bundle, or writes a body to a path.
 */
interface CampaignItemsRepository {
    suspend fun load(token: String, campaign: String): CampaignItemsBundle
    suspend fun write(token: String, campaign: String, path: String, body: String)
}

/*
 * Declares suspending operations for listing, reading, accepting and creating reward offers, each
 * taking a token string.
 */
package tech.briteno.solaryscharackters

interface RewardRepository {
    suspend fun offers(token: String, campaign: String, quest: String, member: String?, offset: Int): List<RewardOffer>
    suspend fun accept(token: String, id: String, character: String): RewardOffer
    suspend fun detail(token: String, id: String): RewardOffer
    /**
     * Fails by default, so implementations without images need not override it.
     */
    suspend fun image(token: String, id: String): String = throw IllegalStateException("Image unavailable")
    suspend fun offer(token: String, campaign: String, quest: String, member: String, body: String): RewardOffer
}

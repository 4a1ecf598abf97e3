/*
 * Declares suspend calls for reading, creating, updating and publishing quests. Each call takes a
 * token and a campaign id, and list calls page by offset. Create and update send raw body text,
 * and publish sends a revision and a recipient set and returns receipts.
 */
package tech.briteno.solaryscharackters

interface QuestRepository {
    suspend fun drafts(token: String, campaign: String, offset: Int): List<QuestDraft>
    suspend fun releases(token: String, campaign: String, offset: Int): List<QuestRelease>
    /**
     * Implementations that don't override these get an empty managed list and an
     * IllegalStateException from managedDetail.
     */
    suspend fun managed(token: String, campaign: String, offset: Int): List<QuestRelease> = emptyList()
    suspend fun managedDetail(
        token: String,
        campaign: String,
        quest: String,
        member: String
    ): QuestRelease = throw IllegalStateException("Managed quest unavailable")
    suspend fun draft(token: String, campaign: String, id: String): QuestDraft
    suspend fun create(token: String, campaign: String, body: String): QuestDraft
    suspend fun update(token: String, campaign: String, id: String, body: String): QuestDraft
    suspend fun publish(
        token: String,
        campaign: String,
        id: String,
        revision: Int,
        recipients: Set<String>
    ): List<QuestReceipt>
    suspend fun receipts(token: String, campaign: String, id: String, offset: Int): List<QuestReceipt>
    suspend fun release(token: String, campaign: String, id: String): QuestRelease
}

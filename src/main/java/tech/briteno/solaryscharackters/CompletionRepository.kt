/*
 * Defines data access for quest completions, keyed by token, campaign and quest. reportState and
 * confirmState are shortcuts that take the revision, and for confirm the user id, from an existing
 * row. correct throws unless an implementation overrides it, and history returns an empty list by
 * default.
 */
package tech.briteno.solaryscharackters

interface CompletionRepository {
    suspend fun own(token: String, campaign: String, quest: String): QuestCompletion
    suspend fun confirmState(token: String, campaign: String, quest: String, row: QuestCompletion): QuestCompletion =
        confirm(token, campaign, quest, row.userId, row.revision)
    suspend fun members(token: String, campaign: String, quest: String, offset: Int): List<QuestCompletion>
    suspend fun report(token: String, campaign: String, quest: String, revision: Int): QuestCompletion
    suspend fun reportState(
        token: String,
        campaign: String,
        quest: String,
        row: QuestCompletion,
    ): QuestCompletion = report(token, campaign, quest, row.revision)
    suspend fun confirm(
        token: String,
        campaign: String,
        quest: String,
        user: String,
        revision: Int,
    ): QuestCompletion
    suspend fun correct(
        token: String,
        campaign: String,
        quest: String,
        row: QuestCompletion,
        target: CompletionStatus,
        reason: String,
    ): QuestCompletion = error("Not supported")
    suspend fun history(
        token: String,
        campaign: String,
        quest: String,
        member: String?,
        offset: Int,
    ): List<QuestHistory> = emptyList()
}

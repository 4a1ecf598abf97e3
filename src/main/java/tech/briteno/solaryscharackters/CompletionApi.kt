/*
 * Wraps BritenoApi calls for quest completion rows. Each method builds a campaign/quest path from
 * validated ids, sends the request, parses the reply with CompletionParser, and rejects any row
 * whose questId differs from the requested quest. Write calls carry the caller's expected
 * revision, and state writes also carry the expected state version. Member and history lists are
 * read fifty rows at a time from a non-negative offset.
 */
package tech.briteno.solaryscharackters

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CompletionApi(private val api: BritenoApi = BritenoApi()) : CompletionRepository {
    /**
     * The id must survive a UUID round trip unchanged, so malformed values fail and so do
     * non-canonical forms such as uppercase hex.
     */
    private fun id(value: String) = value.also { require(UUID.fromString(it).toString() == it) }
    private fun path(campaign: String, quest: String) = "/campaigns/${id(campaign)}/quests/${id(quest)}"
    private fun checked(item: QuestCompletion, quest: String) = item.also { require(it.questId == quest) }
    override suspend fun own(token: String, campaign: String, quest: String) = checked(CompletionParser.row(api.itemRequest("${path(campaign, quest)}/completion", token)), quest)
    override suspend fun members(token: String, campaign: String, quest: String, offset: Int): List<QuestCompletion> {
        require(offset >= 0)
        return CompletionParser.rows(api.itemRequest("${path(campaign, quest)}/completions?offset=$offset&limit=50", token)).map { checked(it, quest) }
    }
    private suspend fun write(token: String, c: String, q: String, suffix: String, revision: Int, status: CompletionStatus): QuestCompletion {
        require(revision > 0)
        // The POST reply must echo the same quest, the revision that was sent and the expected
        // status, otherwise require throws. For example, report with revision 3 must return
        // revision 3 and REPORTED.
        return checked(CompletionParser.row(api.itemRequest("${path(c, q)}$suffix", token, JSONObject().put("expected_revision", revision).toString(), "POST")), q)
            .also { require(it.revision == revision && it.status == status) }
    }
    override suspend fun report(token: String, campaign: String, quest: String, revision: Int) = write(token, campaign, quest, "/completion", revision, CompletionStatus.REPORTED)
    override suspend fun confirm(token: String, campaign: String, quest: String, user: String, revision: Int) =
        write(token, campaign, quest, "/completions/${id(user)}/confirm", revision, CompletionStatus.CONFIRMED).also { require(it.userId == user) }
    /**
     * The payload sends the row's current revision and stateVersion; correct adds its own fields
     * to this same object.
     */
    private fun payload(row: QuestCompletion) = JSONObject().put("expected_revision", row.revision).put("expected_state_version", row.stateVersion)
    override suspend fun reportState(t: String, c: String, q: String, row: QuestCompletion) = checked(CompletionParser.row(api.itemRequest("${path(c, q)}/completion", t, payload(row).toString(), "POST")), q)
    override suspend fun confirmState(t: String, c: String, q: String, row: QuestCompletion) =
        checked(CompletionParser.row(api.itemRequest("${path(c, q)}/completions/${id(row.userId)}/confirm", t, payload(row).toString(), "POST")), q)
    override suspend fun correct(t: String, c: String, q: String, row: QuestCompletion, target: CompletionStatus, reason: String): QuestCompletion {
        // The target must be one that correctionTargets allows from the row's current status, and
        // the trimmed reason must be 1 to 2000 characters, so a blank reason fails.
        require(target in correctionTargets(row.status) && reason.trim().length in 1..2000)
        return checked(
            CompletionParser.row(
                api.itemRequest(
                    "${path(c, q)}/completions/${id(row.userId)}/corrections",
                    t,
                    payload(row).put("target_status", target.name.lowercase()).put("reason", reason.trim()).put("confirmed", true).toString(),
                    "POST",
                ),
            ),
            q,
        )
    }
    override suspend fun history(t: String, c: String, q: String, member: String?, offset: Int): List<QuestHistory> {
        require(offset >= 0)
        // A null member reads the caller's own history; any other value reads that member's
        // history.
        val suffix = member?.let { "/completions/${id(it)}/history" } ?: "/completion/history"
        val array = JSONArray(api.itemRequest("${path(c, q)}$suffix?offset=$offset&limit=50", t))
        return (0 until array.length()).map {
            val row = array.getJSONObject(it)
            // Only five snapshot keys are kept, and getString throws if any of them is missing.
            val snapshot = row.getJSONObject("snapshot")
            QuestHistory(
                version = row.getInt("version"),
                cycle = row.getInt("cycle"),
                revision = row.getInt("revision"),
                oldStatus = row.getString("old_status"),
                newStatus = row.getString("new_status"),
                reason = row.getString("reason"),
                createdAt = row.getString("created_at"),
                snapshot = listOf("title", "quest_giver", "description", "objectives", "possible_rewards").associateWith(snapshot::getString),
            )
        }
    }
}

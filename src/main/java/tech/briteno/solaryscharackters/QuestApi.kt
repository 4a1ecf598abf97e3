/*
 * Implements QuestRepository over BritenoApi: each method builds a path under
 * /campaigns/{id}/quests, sends it with the token through itemRequest, parses the body with
 * QuestParser, and then checks the parsed result against the request. Campaign, quest and member
 * ids must be canonical UUID strings, or require throws IllegalArgumentException before any
 * request is sent. Paged reads use a fixed limit of 50. Drafts and releases that name another
 * campaign or quest are rejected with the same exception.
 */
package tech.briteno.solaryscharackters

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class QuestApi(
    private val api: BritenoApi = BritenoApi(),
) : QuestRepository {

    /**
     * The campaign id passes through id before it is placed in the path, so every quest URL starts
     * from a checked campaign.
     */
    private fun path(campaignId: String): String = "/campaigns/${id(campaignId)}/quests"

    // Accepts only canonical UUID strings, so ids can be placed into request paths safely.
    private fun id(value: String): String =
        value.also { require(UUID.fromString(it).toString() == it) }

    private fun page(offset: Int): String {
        // Offset 100 gives "?offset=100&limit=50"; a negative offset throws.
        require(offset >= 0)
        return "?offset=$offset&limit=50"
    }

    // Rejects server responses that belong to another campaign or quest than the one requested.
    private fun QuestDraft.checked(campaignId: String, expectedId: String? = null): QuestDraft {
        // With expectedId null (lists and create), only the campaign is compared.
        require(this.campaignId == campaignId && (expectedId == null || id == expectedId))
        return this
    }

    private fun QuestRelease.checked(campaignId: String, expectedId: String? = null): QuestRelease {
        require(this.campaignId == campaignId && (expectedId == null || id == expectedId))
        return this
    }

    override suspend fun drafts(token: String, campaign: String, offset: Int): List<QuestDraft> {
        val body = api.itemRequest("${path(campaign)}/drafts${page(offset)}", token)
        // One mismatched item makes the whole page throw, not just that item.
        return QuestParser.drafts(body).map { it.checked(campaign) }
    }

    override suspend fun managed(token: String, campaign: String, offset: Int): List<QuestRelease> {
        val body = api.itemRequest("${path(campaign)}/released-management${page(offset)}", token)
        return QuestParser.releases(body).map { it.checked(campaign) }
    }

    override suspend fun draft(token: String, campaign: String, id: String): QuestDraft {
        val body = api.itemRequest("${path(campaign)}/${id(id)}/draft", token)
        return QuestParser.draft(body).checked(campaign, id)
    }

    override suspend fun managedDetail(
        token: String,
        campaign: String,
        quest: String,
        member: String,
    ): QuestRelease {
        val body = api.itemRequest(
            "${path(campaign)}/${id(quest)}/released-management/${id(member)}",
            token,
        )
        // The member id is only used in the path; the result is matched to the campaign and quest,
        // not to the member.
        return QuestParser.release(body).checked(campaign, quest)
    }

    override suspend fun create(token: String, campaign: String, body: String): QuestDraft {
        val response = api.itemRequest(path(campaign), token, body, "POST")
        // A new draft has no requested id yet, so only its campaign is checked.
        return QuestParser.draft(response).checked(campaign)
    }

    override suspend fun update(
        token: String,
        campaign: String,
        id: String,
        body: String,
    ): QuestDraft {
        val response = api.itemRequest("${path(campaign)}/${id(id)}/draft", token, body, "PATCH")
        return QuestParser.draft(response).checked(campaign, id)
    }

    override suspend fun publish(
        token: String,
        campaign: String,
        id: String,
        revision: Int,
        recipients: Set<String>,
    ): List<QuestReceipt> {
        // Recipients form a Set, so the 1 to 100 count has no duplicates.
        require(revision > 0 && recipients.size in 1..100)
        // Each recipient is validated here only for its exception; the returned strings are
        // discarded.
        recipients.forEach(::id)
        val body = JSONObject()
            .put("expected_revision", revision)
            .put("recipient_ids", JSONArray(recipients.toList()))
            .toString()
        val response = api.itemRequest("${path(campaign)}/${id(id)}/releases", token, body, "POST")
        return QuestParser.receipts(response).also {
            // The size check catches duplicates: for recipients {a, b}, receipts a, a, b give an
            // equal set but size 3, so they are rejected.
            require(it.map(QuestReceipt::userId).toSet() == recipients && it.size == recipients.size)
            // Every receipt must carry the revision that was sent.
            require(it.all { receipt -> receipt.revision == revision })
        }
    }

    /**
     * Unlike the other reads, these receipts are returned without any campaign or quest check.
     */
    override suspend fun receipts(
        token: String,
        campaign: String,
        id: String,
        offset: Int,
    ): List<QuestReceipt> = QuestParser.receipts(
        api.itemRequest("${path(campaign)}/${id(id)}/releases${page(offset)}", token),
    )

    override suspend fun releases(token: String, campaign: String, offset: Int): List<QuestRelease> {
        val body = api.itemRequest("${path(campaign)}${page(offset)}", token)
        return QuestParser.releases(body).map { it.checked(campaign) }
    }

    override suspend fun release(token: String, campaign: String, id: String): QuestRelease {
        val body = api.itemRequest("${path(campaign)}/${id(id)}", token)
        return QuestParser.release(body).checked(campaign, id)
    }
}

/*
 * Maps character-copy and death-archive operations for a campaign onto HTTP calls through
 * BritenoApi.itemRequest, with CopyParser.id applied to each id put into a path. Responses are
 * parsed by CopyParser or DeathParser. Methods returning parsed copies or death records use
 * require to check that each result carries the requested campaign id, and the requested copy or
 * archive id where one is given, so a mismatched response throws IllegalArgumentException instead
 * of being returned. Lists are paged by the caller's offset with a fixed limit of 50.
 */
package tech.briteno.solaryscharackters

import org.json.JSONObject

class CopyApi(
    private val api: BritenoApi = BritenoApi(),
) : CopyRepository {
    /**
     * With no id, orEmpty adds nothing, so the path ends at /character-copies; with an id, "/"
     * plus its CopyParser.id form is appended.
     */
    private fun path(campaign: String, id: String? = null) = "/campaigns/${CopyParser.id(campaign)}/character-copies${id?.let { "/${CopyParser.id(it)}" }.orEmpty()}"

    private fun archivePath(campaign: String) = "/campaigns/${CopyParser.id(campaign)}/death-archive"

    override suspend fun archive(token: String, campaignId: String, offset: Int): List<DeathRecord> {
        val records = DeathParser.list(api.itemRequest("${archivePath(campaignId)}?offset=$offset&limit=50", token))
        // An empty page passes this check, since all is true for no elements.
        require(records.all { it.campaignId == campaignId })
        return records
    }

    override suspend fun archiveDetail(token: String, campaignId: String, archiveId: String): DeathRecord {
        val record = DeathParser.record(api.itemRequest("${archivePath(campaignId)}/${CopyParser.id(archiveId)}", token))
        require(record.id == archiveId && record.campaignId == campaignId)
        return record
    }

    override suspend fun declareDeath(token: String, campaignId: String, copyId: String, version: Int, reason: String): DeathRecord {
        val trimmed = reason.trim()
        // Code points are counted after trimming, so a reason of only whitespace fails, and a
        // character stored as a surrogate pair counts as one toward the 2000 limit.
        require(version >= 1 && trimmed.codePointCount(0, trimmed.length) in 1..2000)
        // confirm_final_death is always sent as true, and expected_version carries the caller's
        // version.
        val body = JSONObject()
            .put("expected_version", version)
            .put("confirm_final_death", true)
            .put("reason", trimmed)
            .toString()
        val record = DeathParser.record(api.itemRequest("${path(campaignId, copyId)}/death", token, body, "POST"))
        // A record whose copy is null fails this check, as does one naming another copy.
        require(record.campaignId == campaignId && record.copy?.id == copyId)
        return record
    }

    /**
     * Used by detail, assign and edit; assign passes no id, so only the campaign is checked for
     * the created copy.
     */
    private fun checked(text: String, campaignId: String, id: String? = null): CampaignCopy {
        val copy = CopyParser.copy(text)
        require(copy.campaignId == campaignId && (id == null || copy.id == id))
        return copy
    }

    override suspend fun list(token: String, campaignId: String, offset: Int): List<CampaignCopy> {
        val result = CopyParser.copies(api.itemRequest("${path(campaignId)}?offset=$offset&limit=50", token))
        require(result.all { it.campaignId == campaignId })
        return result
    }
    override suspend fun detail(token: String, campaignId: String, copyId: String) =
        checked(api.itemRequest(path(campaignId, copyId), token), campaignId, copyId)
    override suspend fun assign(token: String, campaignId: String, body: String) =
        checked(api.itemRequest(path(campaignId), token, body, "POST"), campaignId)
    override suspend fun edit(token: String, campaignId: String, copyId: String, body: String) =
        checked(api.itemRequest(path(campaignId, copyId), token, body, "PATCH"), campaignId, copyId)
    override suspend fun image(token: String, id: String) = api.itemRequest("/item-images/${CopyParser.id(id)}/content", token)
    override suspend fun usage(token: String, campaignId: String, copyId: String, suffix: String, body: String?) =
        api.itemRequest("${path(campaignId, copyId)}$suffix", token, body, if (body == null) "GET" else "POST")
    override suspend fun returnRevived(token: String, campaignId: String, copyId: String, body: String?) =
        api.itemRequest("${path(campaignId, copyId)}/return", token, body, if (body == null) "GET" else "POST")
    override suspend fun progression(token: String, campaignId: String, copyId: String, body: String?) =
        api.itemRequest("${path(campaignId, copyId)}/progression", token, body, if (body == null) "GET" else "POST")
    /**
     * The response text is discarded, so a caller learns of failure only through whatever
     * itemRequest throws.
     */
    override suspend fun resurrect(token: String, campaignId: String, archiveId: String, body: String) {
        api.itemRequest("/campaigns/${CopyParser.id(campaignId)}/death-archive/${CopyParser.id(archiveId)}/resurrection", token, body, "POST")
    }
    override suspend fun propose(token: String, campaignId: String, copyId: String, body: String) {
        api.itemRequest("${path(campaignId, copyId)}/change-requests", token, body, "POST")
    }
    override suspend fun decide(token: String, campaignId: String, copyId: String, proposalId: String, body: String) {
        api.itemRequest("${path(campaignId, copyId)}/change-requests/${CopyParser.id(proposalId)}/decision", token, body, "POST")
    }
    /**
     * Unlike list, proposals and events are not checked against the campaign or copy.
     */
    override suspend fun proposals(token: String, campaignId: String, copyId: String, offset: Int) =
        CopyParser.proposals(api.itemRequest("${path(campaignId, copyId)}/change-requests?offset=$offset&limit=50", token))
    override suspend fun events(token: String, campaignId: String, copyId: String, offset: Int) =
        CopyParser.events(api.itemRequest("${path(campaignId, copyId)}/events?offset=$offset&limit=50", token))
}

/*
 * Implements the campaign repository over HTTP. Each method builds a path and, where needed, a
 * JSON body, sends them through BritenoApi.itemRequest, and hands the response to CampaignParser
 * or MembershipParser. Campaign ids are checked before a request is built. Several methods also
 * check that the returned id matches the one asked for and throw IllegalArgumentException
 * otherwise. Calls that change membership must send a positive expected epoch.
 */
package tech.briteno.solaryscharackters

import java.util.UUID

import org.json.JSONObject

class CampaignApi(private val api: BritenoApi = BritenoApi()) : CampaignRepository {
    /**
     * Pages are fixed at 50 items, and the offset is passed through unchecked.
     */
    override suspend fun list(token: String, offset: Int) = CampaignParser.list(
        api.itemRequest("/campaigns?offset=$offset&limit=50", token),
    )

    /**
     * If the server returns a different campaign than the one requested, require throws.
     */
    override suspend fun detail(token: String, id: String) = CampaignParser.campaign(api.itemRequest(path(id), token)).also {
        require(it.id == id)
    }

    override suspend fun create(token: String, body: String) =
        CampaignParser.created(api.itemRequest("/campaigns", token, body, "POST"))

    override suspend fun update(token: String, id: String, body: String) = CampaignParser.campaign(
        api.itemRequest(path(id), token, body, "PATCH"),
    ).also { require(it.id == id) }

    /**
     * The request has no id to compare against, so the joined campaign is returned unchecked.
     */
    override suspend fun join(token: String, code: String) = CampaignParser.campaign(
        api.itemRequest("/campaigns/join", token, JSONObject().put("invitation_code", code).toString(), "POST"),
    )

    override suspend fun members(token: String, id: String, offset: Int) = CampaignParser.members(
        api.itemRequest("${path(id)}/members?offset=$offset&limit=50", token),
    )

    /**
     * No body is passed here, so the request relies on itemRequest's default for it.
     */
    override suspend fun rotate(token: String, id: String) = CampaignParser.invitation(
        api.itemRequest("${path(id)}/invitation", token, method = "POST"),
    ).also { require(it.campaignId == id) }

    override suspend fun membership(token: String, id: String) = MembershipParser.parse(api.itemRequest("${path(id)}/membership", token))

    override suspend fun leave(token: String, id: String, epoch: Int): MembershipStatus = MembershipParser.parse(
        api.itemRequest("${path(id)}/leave", token, epochBody(epoch), "POST"),
    )

    override suspend fun exclude(token: String, id: String, user: String, epoch: Int): MembershipStatus {
        // Applies the same canonical check as path to the user id before it goes into the URL.
        require(UUID.fromString(user).toString() == user)
        return MembershipParser.parse(api.itemRequest("${path(id)}/members/$user/exclude", token, epochBody(epoch), "POST")).also {
            require(it.userId == user)
        }
    }

    private fun epochBody(epoch: Int): String {
        // Zero or negative epochs throw here, before any request is sent.
        require(epoch > 0)
        return JSONObject().put("expected_epoch", epoch).toString()
    }

    // Only canonical UUID strings are accepted as campaign ids.
    private fun path(id: String): String {
        // An uppercase id parses but prints back in lowercase, so require rejects it, and
        // malformed input makes fromString throw.
        require(UUID.fromString(id).toString() == id)
        return "/campaigns/$id"
    }
}

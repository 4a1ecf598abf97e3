// Stand-in for the app's backend (not the real server), for tests and the start: campaigns and
// their memberships. It keeps who is DM and who is player of which campaign, with each member's
// epoch, and answers 403 to non-members and 404 for unknown campaigns, as the app's code expects.
// Other parts reach the campaign store through the helpers of CampaignRoutes below.
package stubs

import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId
import stubs.StubServer.Companion.time

/** One member of a campaign; an excluded or departed member stays with active = false. */
class StubMember(val user: StubServer.User, var role: String, val joinedAt: String, var epoch: Int = 1) {
    var active = true
    var readmissionAllowed = true
}

class StubCampaign(val id: String, var name: String, var description: String, var progressionMode: String, val createdAt: String) {
    var status = "active"
    var invitation: String = CampaignRoutes.code()
    /** Members by user id, in the order they joined. */
    val members = java.util.Collections.synchronizedMap(LinkedHashMap<String, StubMember>())
    /** Per-part data of this campaign (copies, quests, items, ...), keyed by each part's own names. */
    val data = ConcurrentHashMap<String, Any>()
}

object CampaignRoutes : StubRoutes {
    private val random = SecureRandom()

    @Suppress("UNCHECKED_CAST")
    fun campaigns(server: StubServer) = server.data.getOrPut("campaigns") { ConcurrentHashMap<String, StubCampaign>() } as ConcurrentHashMap<String, StubCampaign>

    /** The campaign [id]; Halt(404) if unknown. */
    fun campaign(server: StubServer, id: String): StubCampaign = campaigns(server)[id] ?: throw StubServer.Halt(404)

    /** "dm", "player" or null for a user who is no active member. */
    fun role(server: StubServer, campaignId: String, user: StubServer.User): String? =
        campaigns(server)[campaignId]?.members?.get(user.id)?.takeIf { it.active }?.role

    /** The signed-in active member; 404 for an unknown campaign, else 403. */
    fun member(server: StubServer, req: StubServer.Request, campaignId: String): StubServer.User {
        val user = req.user()
        campaign(server, campaignId)
        if (role(server, campaignId, user) == null) throw StubServer.Halt(403)
        return user
    }

    /** The signed-in DM; 404 for an unknown campaign, else 403. */
    fun dm(server: StubServer, req: StubServer.Request, campaignId: String): StubServer.User {
        val user = member(server, req, campaignId)
        if (role(server, campaignId, user) != "dm") throw StubServer.Halt(403)
        return user
    }

    /** The active members, in the order they joined. */
    fun members(server: StubServer, campaignId: String): List<StubServer.User> =
        campaign(server, campaignId).members.values.toList().filter { it.active }.map { it.user }

    /** 43 characters of base64url without padding, as CampaignParser reads invitation codes. */
    fun code(): String = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    /** The Campaign object CampaignParser reads, with the role of [user]. */
    fun answer(campaign: StubCampaign, user: StubServer.User): JSONObject = JSONObject()
        .put("id", campaign.id).put("name", campaign.name).put("description", campaign.description)
        .put("my_role", campaign.members[user.id]?.role ?: throw StubServer.Halt(403)).put("created_at", campaign.createdAt)
        .put("status", campaign.status).put("progression_mode", campaign.progressionMode)

    // 422 unless the name has 1..150 and the description at most 5000 code points.
    private fun check(name: String, description: String) {
        if (name.isBlank() || name.codePointCount(0, name.length) > 150 || description.codePointCount(0, description.length) > 5000) {
            throw StubServer.Halt(422)
        }
    }

    private fun page(request: StubServer.Request, items: List<JSONObject>): JSONArray {
        val offset = request.query["offset"]?.toIntOrNull() ?: 0
        val limit = request.query["limit"]?.toIntOrNull() ?: 50
        return JSONArray(items.drop(offset).take(limit))
    }

    /** The Membership object MembershipParser reads. */
    private fun membership(known: StubMember): JSONObject = JSONObject().put("user_id", known.user.id).put("epoch", known.epoch)
        .put("active", known.active).put("readmission_allowed", known.readmissionAllowed)

    // Ends a membership at the epoch the app expects (409 on another one); coming back needs the DM's consent.
    private fun end(known: StubMember, request: StubServer.Request): JSONObject = synchronized(known) {
        if (request.json().optInt("expected_epoch", -1) != known.epoch) throw StubServer.Halt(409)
        known.active = false
        known.readmissionAllowed = false
        membership(known)
    }

    override fun register(server: StubServer) {
        server.route("POST", "/campaigns") { request ->
            val user = request.user()
            val body = request.json()
            val name = body.optString("name").trim()
            val description = body.optString("description").trim()
            check(name, description)
            val campaign = StubCampaign(newId(), name, description, body.optString("progression_mode"), time())
            campaign.members[user.id] = StubMember(user, "dm", campaign.createdAt)
            campaigns(server)[campaign.id] = campaign
            json(JSONObject().put("campaign", answer(campaign, user)).put("invitation_code", campaign.invitation), 201)
        }
        server.route("GET", "/campaigns") { request ->
            val user = request.user()
            val mine = campaigns(server).values.filter { role(server, it.id, user) != null }.sortedBy { it.createdAt + it.name }
            json(page(request, mine.map { answer(it, user) }))
        }
        server.route("GET", "/campaigns/{id}") { request ->
            val user = member(server, request, request.param("id"))
            json(answer(campaign(server, request.param("id")), user))
        }
        server.route("POST", "/campaigns/join") { request ->
            val user = request.user()
            val code = request.json().optString("invitation_code")
            val campaign = campaigns(server).values.firstOrNull { it.invitation == code } ?: throw StubServer.Halt(404)
            synchronized(campaign.members) {
                val known = campaign.members[user.id]
                when {
                    known == null -> campaign.members[user.id] = StubMember(user, "player", time())
                    known.active -> Unit
                    !known.readmissionAllowed -> throw StubServer.Halt(403)
                    else -> { known.active = true; known.epoch += 1 }
                }
            }
            json(answer(campaign, user))
        }
        server.route("PATCH", "/campaigns/{id}") { request ->
            val user = dm(server, request, request.param("id"))
            val campaign = campaign(server, request.param("id"))
            val body = request.json()
            val name = if (body.has("name")) body.optString("name").trim() else campaign.name
            val description = if (body.has("description")) body.optString("description").trim() else campaign.description
            check(name, description)
            campaign.name = name
            campaign.description = description
            if (body.has("progression_mode")) campaign.progressionMode = body.optString("progression_mode")
            json(answer(campaign, user))
        }
        server.route("GET", "/campaigns/{id}/members") { request ->
            dm(server, request, request.param("id"))
            val all = campaign(server, request.param("id")).members.values.toList().filter { it.active }
            json(page(request, all.map {
                JSONObject().put("user_id", it.user.id).put("username", it.user.username).put("role", it.role).put("joined_at", it.joinedAt).put("epoch", it.epoch)
            }))
        }
        server.route("GET", "/campaigns/{id}/membership") { request ->
            val user = request.user()
            val known = campaign(server, request.param("id")).members[user.id] ?: throw StubServer.Halt(403)
            json(membership(known))
        }
        server.route("POST", "/campaigns/{id}/leave") { request ->
            val user = member(server, request, request.param("id"))
            val known = campaign(server, request.param("id")).members.getValue(user.id)
            // The DM hands the campaign on through the succession instead.
            if (known.role == "dm") throw StubServer.Halt(409)
            json(end(known, request))
        }
        server.route("POST", "/campaigns/{id}/members/{user}/exclude") { request ->
            dm(server, request, request.param("id"))
            val known = campaign(server, request.param("id")).members[request.param("user")]?.takeIf { it.active } ?: throw StubServer.Halt(404)
            if (known.role == "dm") throw StubServer.Halt(409)
            json(end(known, request))
        }
        server.route("POST", "/campaigns/{id}/invitation") { request ->
            dm(server, request, request.param("id"))
            val campaign = campaign(server, request.param("id"))
            // The old code is revoked; memberships stay.
            campaign.invitation = code()
            json(JSONObject().put("campaign_id", campaign.id).put("invitation_code", campaign.invitation))
        }
    }
}

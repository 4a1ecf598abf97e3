// Stand-in for the app's backend (not the real server), for tests and the start: the DM
// succession of a campaign. The DM names an active player, that player accepts, and the roles
// change; each step needs the version the app last read (409 otherwise).
package stubs

import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId

object SuccessionRoutes : StubRoutes {
    private class Offer {
        var version = 1
        var offerId: String? = null
        var successor: StubServer.User? = null
        var survives = false
        var status = "none"
    }

    private fun offer(campaign: StubCampaign) = campaign.data.getOrPut("succession") { Offer() } as Offer

    // The SuccessionOffer object SuccessionParser reads; only the named member sees the offer id.
    private fun answer(offer: Offer, user: StubServer.User): JSONObject {
        val mine = offer.status == "pending" && offer.successor === user
        return JSONObject().put("version", offer.version).put("status", offer.status).put("can_accept", mine)
            .put("offer_id", if (mine) offer.offerId else JSONObject.NULL)
            .put("name", if (offer.status == "pending") offer.successor!!.username else JSONObject.NULL)
            .put("survives_account_lock", offer.survives)
    }

    override fun register(server: StubServer) {
        server.route("GET", "/campaigns/{id}/succession") { request ->
            val user = CampaignRoutes.member(server, request, request.param("id"))
            json(answer(offer(CampaignRoutes.campaign(server, request.param("id"))), user))
        }
        server.route("POST", "/campaigns/{id}/succession") { request ->
            val user = CampaignRoutes.dm(server, request, request.param("id"))
            val campaign = CampaignRoutes.campaign(server, request.param("id"))
            val body = request.json()
            val offer = offer(campaign)
            synchronized(offer) {
                val successor = campaign.members[body.optString("successor_id")]?.takeIf { it.active && it.role == "player" } ?: throw StubServer.Halt(422)
                if (body.optInt("expected_version", -1) != offer.version || successor.epoch != body.optInt("successor_epoch", -1) || offer.status == "pending") throw StubServer.Halt(409)
                if (!body.optBoolean("confirm")) throw StubServer.Halt(422)
                offer.version += 1
                offer.offerId = newId()
                offer.successor = successor.user
                offer.survives = body.optBoolean("survives_account_lock")
                offer.status = "pending"
                json(answer(offer, user))
            }
        }
        server.route("POST", "/campaigns/{id}/succession/accept") { request ->
            val user = CampaignRoutes.member(server, request, request.param("id"))
            val campaign = CampaignRoutes.campaign(server, request.param("id"))
            val body = request.json()
            val offer = offer(campaign)
            synchronized(offer) {
                if (offer.status != "pending" || offer.successor !== user) throw StubServer.Halt(403)
                if (body.optInt("expected_version", -1) != offer.version || body.optString("offer_id") != offer.offerId) throw StubServer.Halt(409)
                if (!body.optBoolean("confirm")) throw StubServer.Halt(422)
                // The roles change: the named player leads, the former DM stays as a player.
                campaign.members.values.filter { it.active && it.role == "dm" }.forEach { it.role = "player" }
                campaign.members.getValue(user.id).role = "dm"
                offer.version += 1
                offer.offerId = null
                offer.status = "accepted"
                json(answer(offer, user))
            }
        }
    }
}

/*
 * Each repository call builds a succession path from a checked campaign id, sends it through
 * BritenoApi with the token, and parses the reply into a SuccessionOffer.
 */
package tech.briteno.solaryscharackters

import java.util.UUID

class SuccessionApi(private val api: BritenoApi = BritenoApi()) : SuccessionRepository {
    override suspend fun load(token: String, id: String): SuccessionOffer =
        SuccessionParser.parse(api.itemRequest(path(id), token))

    override suspend fun nominate(token: String, id: String, body: String): SuccessionOffer =
        SuccessionParser.parse(api.itemRequest(path(id), token, body, "POST"))

    override suspend fun accept(token: String, id: String, body: String): SuccessionOffer =
        SuccessionParser.parse(api.itemRequest("${path(id)}/accept", token, body, "POST"))

    private fun path(id: String): String {
        // Only a canonical UUID may be placed into the request path.
        require(UUID.fromString(id).toString() == id)
        return "/campaigns/$id/succession"
    }
}

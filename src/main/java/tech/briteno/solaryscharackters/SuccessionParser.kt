/*
 * Turns the server's JSON text into a SuccessionOffer and throws on anything malformed, so callers
 * never receive a partly filled offer.
 */
package tech.briteno.solaryscharackters

import java.util.UUID

import org.json.JSONObject

object SuccessionParser {
    fun parse(text: String): SuccessionOffer {
        // Invalid JSON throws a JSONException here.
        val body = JSONObject(text)
        // Casts throw when a field is missing or has the wrong JSON type.
        val version = body["version"] as Int
        // A negative version fails with IllegalArgumentException.
        require(version >= 0)
        // offer_id and name may be JSON null; a present offer id must be a canonical lowercase UUID.
        val offerId = if (body.isNull("offer_id")) null else (body["offer_id"] as String).also { require(UUID.fromString(it).toString() == it) }
        return SuccessionOffer(
            version = version,
            status = body["status"] as String,
            canAccept = body["can_accept"] as Boolean,
            offerId = offerId,
            name = if (body.isNull("name")) null else body["name"] as String,
            survives = body["survives_account_lock"] as Boolean,
        )
    }
}

/*
 * Each call takes a token and a campaign id; nominate and accept also send a request body that the
 * caller has already serialised.
 */
package tech.briteno.solaryscharackters

/**
 * The DM succession of one campaign: the current offer, naming a successor and accepting the role.
 * Each call returns the offer as the server holds it afterwards.
 */
interface SuccessionRepository {
    suspend fun load(token: String, id: String): SuccessionOffer
    suspend fun nominate(token: String, id: String, body: String): SuccessionOffer
    suspend fun accept(token: String, id: String, body: String): SuccessionOffer
}

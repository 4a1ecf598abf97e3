/*
 * Declares one suspending text request that defaults to GET without a body.
 */
package tech.briteno.solaryscharackters

interface LifeRepository {
    suspend fun request(token: String, path: String, body: String? = null, method: String = "GET"): String
}

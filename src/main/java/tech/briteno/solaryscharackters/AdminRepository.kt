/*
 * Declares the single suspend call the admin area uses to reach the server, which returns the
 * response body as a string.
 */
package tech.briteno.solaryscharackters

import org.json.JSONObject

/**
 * The admin area's calls: a null elevation sends no admin session, a null body with "GET" reads.
 */
interface AdminRepository {
    suspend fun call(
        path: String, token: String, elevation: String?,
        body: JSONObject? = null, method: String = "GET",
    ): String
}

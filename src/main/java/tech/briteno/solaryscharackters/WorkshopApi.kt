/*
 * Forwards workshop calls to BritenoApi.itemRequest, prefixing each path with its route.
 */
package tech.briteno.solaryscharackters

import org.json.JSONObject

class WorkshopApi(private val api: BritenoApi = BritenoApi()) : WorkshopRepository {
    /**
     * Sends GET without a body and POST with one.
     */
    override suspend fun image(token: String, path: String, body: String?) = api.itemRequest("/item-images$path", token, body, if (body == null) "GET" else "POST")
    /**
     * Returns only the id field of the JSON that /auth/me returns.
     */
    override suspend fun identity(token: String) = JSONObject(api.itemRequest("/auth/me", token)).getString("id")
    override suspend fun request(token: String, path: String, body: String?, method: String) = api.itemRequest("/items$path", token, body, method)
}

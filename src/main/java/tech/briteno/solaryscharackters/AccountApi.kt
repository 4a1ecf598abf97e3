/*
 * Forwards account operations to the /auth endpoints and sends the fields as a JSON POST body.
 */
package tech.briteno.solaryscharackters

import org.json.JSONObject

internal class AccountApi(private val api:BritenoApi=BritenoApi()):AccountRepository{
    /**
     * admin/status goes out as a GET with no body, and a null token is sent as an empty string.
     */
    override suspend fun submit(operation:String,token:String?,fields:Map<String,Any?>): String =api.itemRequest("/auth/$operation",token.orEmpty(),if(operation=="admin/status")null else JSONObject(fields).toString(),if(operation=="admin/status")"GET" else "POST")
}

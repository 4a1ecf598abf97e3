package tech.briteno.solaryscharackters

import org.json.JSONObject

// Implémentation par défaut du repo admin : délègue au BritenoApi.
class AdminApi(private val api: BritenoApi = BritenoApi()) : AdminRepository {
    /**
     * The JSON body is passed on as text; a null body stays null.
     */
    override suspend fun call(
        path: String, token: String, elevation: String?,
        body: JSONObject?, method: String,
    ): String = api.adminRequest(path, token, elevation, body?.toString(), method)
}

/*
 * Holds the session tokens and converts the server's login response into them. The tokens are
 * stored as a JSON string by encoded and read back by saved, which also accepts a bare token
 * string.
 */
package tech.briteno.solaryscharackters

import org.json.JSONObject

data class Login(
    val access: String,
    val refresh: String? = null,
    val id: String? = null,
    val expires: String? = null,
) {
    /**
     * JSONObject.put drops the key when the value is null, so absent optional fields leave no
     * entry.
     */
    fun encoded(): String = JSONObject()
        .put("access", access)
        .put("refresh", refresh)
        .put("id", id)
        .put("expires", expires)
        .toString()

    /**
     * api and saved read different key names. api reads the server's access_token, refresh_token,
     * session_id and refresh_expires_at. saved reads the short names that encoded writes.
     */
    companion object {
        /** Converts a server response into the app's persisted authentication bundle. */
        fun api(o: JSONObject) = Login(
            access = o.getString("access_token"),
            refresh = o.optString("refresh_token").takeIf { it.isNotBlank() && it != "null" },
            id = o.optString("session_id"),
            expires = o.optString("refresh_expires_at"),
        )

        /** Reads either the JSON bundle or a raw access token. */
        fun saved(s: String): Login {
            // Text not starting with a brace is treated as a bare access token with no other
            // fields.
            if (!s.startsWith("{")) return Login(s)
            // access is required and throws when missing; the other keys are optional.
            val o = JSONObject(s)
            // Missing id or expires read back as empty strings, not null; only refresh maps blank
            // or "null" to null.
            return Login(
                access = o.getString("access"),
                refresh = o.optString("refresh").takeIf { it.isNotBlank() && it != "null" },
                id = o.optString("id"),
                expires = o.optString("expires"),
            )
        }
    }
}

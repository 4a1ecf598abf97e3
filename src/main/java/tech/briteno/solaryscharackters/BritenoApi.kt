/*
 * Implements CharacterRepository as an HTTP client for a JSON backend. Each public suspend method
 * switches to the IO dispatcher, builds a JSON body, sends it through the private request, then
 * parses the reply and checks it against what was asked. request checks UpdateGate, passes the
 * token through Session.access with a callback that posts the refresh token to /auth/refresh, sets
 * headers, writes the body, records 426 replies in UpdateGate and turns every non-2xx status into
 * ApiException.
 */
package tech.briteno.solaryscharackters

import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * A null baseUrl makes each request read BetaEndpoint.current again, and openConnection lets
 * callers supply the connection factory.
 */
class BritenoApi(
    private val baseUrl: String? = null,
    private val openConnection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }
) : CharacterRepository {
    override suspend fun register(username: String, password: String): String = withContext(Dispatchers.IO) {
        val body = JSONObject().put("username", username).put("password", password).toString()
        val json = JSONObject(request("/auth/register", body = body))
        val userId = json.getString("id")
        // Registration is rejected when the returned id is blank or the echoed username differs
        // from the one sent.
        if (userId.isBlank()) throw JSONException("Missing user ID")
        val login = json.getString("username")
        if (login != username) throw JSONException("Unexpected username")
        login
    }

    override suspend fun login(username: String, password: String): String = withContext(Dispatchers.IO) {
        val body = JSONObject().put("username", username).put("password", password).toString()
        val token = JSONObject(request("/auth/login", body = body)).getString("access_token")
        if (token.isBlank()) throw JSONException("Missing access token")
        token
    }

    override suspend fun login(username: String, password: String, remember: Boolean): Login = withContext(Dispatchers.IO) {
        // Build.MODEL is cut to 80 characters before it is sent as the device name.
        val body = JSONObject().put("username", username).put("password", password)
            .put("remember_me", remember).put("device_name", Build.MODEL.take(80)).toString()
        val session = Login.api(JSONObject(request("/auth/login", body = body)))
        // Asking to be remembered but getting no refresh token is an error rather than a silent
        // short-lived session.
        if (remember && session.refresh == null) throw PersistentSessionUnavailable()
        session
    }

    override suspend fun characters(token: String): List<BritenoCharacter> = withContext(Dispatchers.IO) {
        CharacterParser.list(request("/characters", token = token))
    }

    override suspend fun character(token: String, id: String): BritenoCharacter = withContext(Dispatchers.IO) {
        // URLEncoder produces form encoding, so a space becomes "+" and is rewritten to %20 for a
        // path segment: "a b/c" becomes "a%20b%2Fc".
        val encoded = URLEncoder.encode(id, "UTF-8").replace("+", "%20")
        val character = CharacterParser.detail(request("/characters/$encoded", token = token))
        // Guards against the server answering with a different character than the requested id.
        if (character.id != id) throw JSONException("Unexpected character ID")
        character
    }

    override suspend fun createCharacter(token: String, payload: String): BritenoCharacter =
        withContext(Dispatchers.IO) { CharacterParser.detail(request("/characters", token, payload, "POST")) }
    override suspend fun updateCharacter(token: String, id: String, payload: String): BritenoCharacter =
        withContext(Dispatchers.IO) {
            val encoded = URLEncoder.encode(id, "UTF-8").replace("+", "%20")
            val character = CharacterParser.detail(request("/characters/$encoded", token, payload, "PATCH"))
            if (character.id != id) throw JSONException("Unexpected character ID")
            character
        }

    // Returns the raw response body with no parsing, for callers that handle their own JSON.
    internal suspend fun itemRequest(
        path: String,
        token: String?,
        body: String? = null,
        method: String? = null
    ) = withContext(Dispatchers.IO) { request(path, token, body, method) }

    internal suspend fun adminRequest(path: String, token: String?, elevation: String?, body: String?, method: String?) =
        withContext(Dispatchers.IO) {
            // The admin session header may only go to /admin/, /auth/admin/ or /rules/ paths;
            // otherwise require throws IllegalArgumentException.
            require(elevation == null || path.startsWith("/admin/") || path.startsWith("/auth/admin/") || path.startsWith("/rules/"))
            request(path, token, body, method, elevation)
        }

    // Runs on the calling thread, with no dispatcher switch, and returns the access token from
    // Session.access, refreshing through /auth/refresh when the callback is used.
    @Throws(ApiException::class)
    fun downloadToken(token: String): String = Session.access(token) { refreshToken ->
        Login.api(JSONObject(request(
            "/auth/refresh", body = JSONObject().put("refresh_token", refreshToken).toString()
        )))
    }

    private fun request(
        path: String,
        token: String? = null,
        body: String? = null,
        method: String? = null,
        elevation: String? = null
    ): String {
        // While the update gate is blocked, only refresh, logout and session paths go out;
        // anything else fails with 426 before any connection is opened.
        if (UpdateGate.blocked() && path !in listOf("/auth/refresh", "/auth/logout") && !path.startsWith("/auth/sessions/")) throw ApiException(426)
        val effectiveToken = token?.let { value -> Session.access(value) {
            // The refresh call passes no token, so it cannot start another refresh itself.
            refreshToken -> Login.api(JSONObject(request("/auth/refresh", body = JSONObject().put("refresh_token", refreshToken).toString())))
        } }
        val connection = openConnection(URL("${baseUrl ?: BetaEndpoint.current}$path"))
        return try {
            connection.requestMethod = method ?: if (body == null) "GET" else "POST"
            // A 3xx reply is not followed and ends in ApiException below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Briteno-Version-Code", BuildConfig.VERSION_CODE.toString())
            effectiveToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            elevation?.let { connection.setRequestProperty("X-Briteno-Admin-Session", it) }
            body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { output -> output.write(it.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            if (code == 426) {
                // Server demands a newer app; fall back to the next version code if the body lacks one.
                val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText().take(4096) }
                val required = runCatching {
                    JSONObject(errorBody.orEmpty()).getInt("minimum_version_code")
                }.getOrDefault(BuildConfig.VERSION_CODE + 1)
                UpdateGate.requireVersion(required)
            }
            // A 426 still throws here after the gate has been updated.
            if (code !in 200..299) throw ApiException(code)
            // 204 has no body, so an empty string is returned instead of reading the stream.
            if (code == 204) "" else connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect()
        }
    }
}

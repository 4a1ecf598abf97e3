// Stand-in for the app's backend (not the real server): accounts and sign-in. Registration,
// who is signed in (/auth/me), login with opaque tokens (or, when a test sets ACCESS_SECONDS, short-lived JWTs that the app
// renews silently), refresh with a rotating refresh token, the device sessions and logout, and
// the version gate (426) when a test sets MINIMUM_VERSION.
package stubs

import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId
import stubs.StubServer.Companion.noContent
import stubs.StubServer.Companion.time

object AuthRoutes : StubRoutes {
    private val username = Regex("[\\p{L}\\p{N}._-]{3,50}")

    /** Set by a test or the start: access tokens then are JWTs that expire after this many seconds. */
    const val ACCESS_SECONDS = "auth.accessSeconds"
    /** Set by a test or the start: the lowest app version code the server still serves (426 below it). */
    const val MINIMUM_VERSION = "auth.minimumVersionCode"
    /** How often a refresh token was exchanged. */
    const val REFRESHES = "auth.refreshes"

    override fun register(server: StubServer) {
        // A server that needs a newer app answers 426 with the version it needs, except for
        // renewing and ending a session.
        server.gates += { request ->
            val minimum = server.data[MINIMUM_VERSION] as Int?
            val sent = request.headers["x-briteno-version-code"]?.toIntOrNull() ?: 0
            val open = request.path == "/auth/refresh" || request.path == "/auth/logout" || request.path.startsWith("/auth/sessions/")
            if (minimum != null && sent < minimum && !open) throw StubServer.Halt(426, JSONObject().put("minimum_version_code", minimum))
        }
        server.route("POST", "/auth/register") { request ->
            val body = request.json()
            val name = body.optString("username")
            val password = body.optString("password")
            if (!username.matches(name) || password.codePointCount(0, password.length) !in 15..200) throw StubServer.Halt(422)
            synchronized(server.users) {
                if (server.userNamed(name) != null) throw StubServer.Halt(409)
                val user = StubServer.User(newId(), name, password)
                server.users[user.id] = user
                json(JSONObject().put("id", user.id).put("username", user.username), 201)
            }
        }
        server.route("POST", "/auth/login") { request ->
            val body = request.json()
            val user = server.userNamed(body.optString("username"))
            if (user == null || user.password != body.optString("password")) throw StubServer.Halt(401)
            // A deletion request locks the account at once ("Das Konto ist gesperrt"): it signs in no more.
            if (user.data.containsKey(AccountRoutes.LOCKED)) throw StubServer.Halt(401)
            json(issue(server, user, body.optString("device_name", "Gerät"), body.optBoolean("remember_me")))
        }
        server.route("POST", "/auth/refresh") { request ->
            val refresh = request.json().optString("refresh_token")
            val old = server.sessions.entries.firstOrNull { it.value.refresh != null && it.value.refresh == refresh } ?: throw StubServer.Halt(401)
            // The old pair is spent: the refresh token rotates with every renewal.
            server.sessions.remove(old.key)
            server.data.merge(REFRESHES, 1) { a, b -> a as Int + b as Int }
            json(issue(server, old.value.user, old.value.device, true, old.value.id))
        }
        // Who is signed in: the app's callers read its id, the campaign items also its username.
        server.route("GET", "/auth/me") { request ->
            val user = request.user()
            json(JSONObject().put("id", user.id).put("username", user.username))
        }
        // The signed-in devices of the user: revoking one ends its access and refresh token.
        server.route("GET", "/auth/sessions") { request ->
            val user = request.user()
            json(JSONArray(server.sessions.entries.filter { it.value.user === user }.map { (token, session) ->
                JSONObject().put("id", session.id).put("device_name", session.device).put("current", token == request.token).put("expires_at", session.expires)
            }))
        }
        server.route("DELETE", "/auth/sessions/{id}") { request ->
            val user = request.user()
            if (server.sessions.entries.removeIf { it.value.user === user && it.value.id == request.param("id") }) noContent() else throw StubServer.Halt(404)
        }
        server.route("POST", "/auth/sessions/revoke-all") { request ->
            val user = request.user()
            server.sessions.entries.removeIf { it.value.user === user }
            noContent()
        }
        server.route("POST", "/auth/logout") { request ->
            request.user()
            server.sessions.remove(request.token)
            noContent()
        }
    }

    /** A new session: an opaque access token, a refresh token when asked to remember. */
    fun issue(server: StubServer, user: StubServer.User, device: String, remember: Boolean, sessionId: String = newId()): JSONObject {
        val seconds = server.data[ACCESS_SECONDS] as Int?
        val access = if (seconds == null) "stub-access-" + newId() else jwt(user, OffsetDateTime.now(ZoneOffset.UTC).plusSeconds(seconds.toLong()).toEpochSecond())
        val refresh = if (remember) "stub-refresh-" + newId() else null
        val expires = time(OffsetDateTime.now(ZoneOffset.UTC).plusDays(30))
        server.sessions[access] = StubServer.Session(sessionId, user, device.take(80), refresh, expires)
        return JSONObject().put("access_token", access).put("session_id", sessionId).put("refresh_expires_at", expires)
            .apply { refresh?.let { put("refresh_token", it) } }
    }

    // An unsigned JWT: the app only reads its exp; the stand-in knows it by its session entry.
    private fun jwt(user: StubServer.User, exp: Long): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        fun part(value: JSONObject) = encoder.encodeToString(value.toString().toByteArray(Charsets.UTF_8))
        return part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(JSONObject().put("sub", user.id).put("exp", exp).put("jti", newId())) + ".stub"
    }
}

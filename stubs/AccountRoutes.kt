// Stand-in for the app's backend (not the real server), for tests and the start: the account and
// security operations. Password change, recovery codes and the reset with one of them, the deletion
// request (which locks the account and ends its sessions), and the support case that an operator
// authorizes (AdminRoutes) and that the user completes with the operator's one-time secret.
package stubs

import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId
import stubs.StubServer.Companion.noContent
import stubs.StubServer.Companion.time

object AccountRoutes : StubRoutes {
    /** Set in a user's data by the deletion request: the account is locked. */
    const val LOCKED = "account.locked"

    /** The new password and its confirmation, as the app's rules have them: 15-200 code points, equal. */
    private fun newPassword(body: JSONObject): String {
        val password = body.optString("new_password")
        if (password.codePointCount(0, password.length) !in 15..200 || password != body.optString("confirmation")) throw StubServer.Halt(422)
        return password
    }

    /** The signed-in user after a re-check of the current password (403 if it does not match). */
    private fun confirmed(request: StubServer.Request): Pair<StubServer.User, JSONObject> {
        val user = request.user()
        val body = request.json()
        if (body.optString("current_password") != user.password) throw StubServer.Halt(403)
        return user to body
    }

    /** Sets the password and ends every session of the user. */
    private fun reset(server: StubServer, user: StubServer.User, password: String) {
        user.password = password
        server.sessions.entries.removeIf { it.value.user === user }
    }

    override fun register(server: StubServer) {
        server.route("POST", "/auth/password/change") { request ->
            val (user, body) = confirmed(request)
            reset(server, user, newPassword(body))
            noContent()
        }
        server.route("POST", "/auth/recovery/codes") { request ->
            val (user, _) = confirmed(request)
            // New codes replace the old ones.
            val codes = List(8) { newId().replace("-", "").take(12) }
            val expires = time(OffsetDateTime.now(ZoneOffset.UTC).plusYears(1))
            user.data["recovery.codes"] = codes.toMutableSet()
            user.data["recovery.expires"] = expires
            json(JSONObject().put("codes", JSONArray(codes)).put("expires_at", expires))
        }
        server.route("POST", "/auth/recovery/reset") { request ->
            val body = request.json()
            val user = server.userNamed(body.optString("username")) ?: throw StubServer.Halt(400)
            @Suppress("UNCHECKED_CAST") val codes = user.data["recovery.codes"] as MutableSet<String>? ?: throw StubServer.Halt(400)
            val expired = (user.data["recovery.expires"] as String?)?.let { OffsetDateTime.parse(it).isBefore(OffsetDateTime.now()) } ?: true
            if (expired || body.optString("code") !in codes) throw StubServer.Halt(400)
            val password = newPassword(body)
            // Each code works once.
            codes -= body.optString("code")
            reset(server, user, password)
            noContent()
        }
        server.route("POST", "/auth/account/deletion-request") { request ->
            val (user, body) = confirmed(request)
            if (!body.optBoolean("confirm")) throw StubServer.Halt(422)
            user.data[LOCKED] = time()
            server.sessions.entries.removeIf { it.value.user === user }
            json(JSONObject().put("status", "locked"), 202)
        }
        server.route("POST", "/auth/support/cases") { request ->
            val name = request.json().optString("username").trim().ifBlank { throw StubServer.Halt(400) }
            // The answer is the same for unknown names, so it tells nobody which accounts exist.
            server.userNamed(name)?.let { user ->
                val cases = AdminRoutes.store(server).cases
                // A new case replaces an open one of the same user.
                val previous = cases.filter { it.getString("user_id") == user.id && it.optString("status") == "open" }
                previous.forEach { it.put("status", "superseded") }
                cases += JSONObject().put("id", newId()).put("user_id", user.id).put("username", user.username).put("status", "open")
                    .put("eligible", true).put("created_at", time()).put("supersede_expired_case_id", JSONObject.NULL)
            }
            json(JSONObject().put("status", "received"), 202)
        }
        server.route("POST", "/auth/support/complete") { request ->
            val body = request.json()
            val user = server.userNamed(body.optString("username")) ?: throw StubServer.Halt(400)
            val case = AdminRoutes.store(server).cases.firstOrNull {
                it.getString("user_id") == user.id && it.optString("status") == "authorized" && it.optString("secret") == body.optString("secret") &&
                    OffsetDateTime.parse(it.getString("secret_expires_at")).isAfter(OffsetDateTime.now())
            } ?: throw StubServer.Halt(400)
            val password = newPassword(body)
            case.put("status", "completed").remove("secret")
            reset(server, user, password)
            noContent()
        }
    }
}

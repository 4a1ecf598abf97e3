// Stand-in for the app's backend (not the real server), for tests and the start: the operator area.
// Admin status, passkey registration and elevation (the passkey answers come from the device's
// stand-in provider and are checked only for the challenge and a known credential id), public content
// with its changes and per-user notices, support cases and their authorization, private rule drafts
// with comparison, discard and publication. Nobody is an operator by default: a test (or the start)
// makes a user eligible through eligible() and gets the one-time registration permit.
package stubs

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId
import stubs.StubServer.Companion.time

object AdminRoutes : StubRoutes {
    const val RP_ID = "localhost"

    class Store {
        val eligible: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /** Registration permits: permit id to (user id, secret). */
        val permits = ConcurrentHashMap<String, Pair<String, String>>()
        /** Open passkey challenges: challenge id to (user id, challenge, kind). */
        val challenges = ConcurrentHashMap<String, Triple<String, String, String>>()
        /** Registered passkeys: credential id to user id. */
        val passkeys = ConcurrentHashMap<String, String>()
        /** Elevated admin sessions: session to (user id, expiry). */
        val elevations = ConcurrentHashMap<String, Pair<String, Instant>>()
        val content = CopyOnWriteArrayList<JSONObject>()
        /** Notices of content changes, and who has read which. */
        val notices = CopyOnWriteArrayList<JSONObject>()
        val read = ConcurrentHashMap<String, MutableSet<String>>()
        val cases = CopyOnWriteArrayList<JSONObject>()
        val drafts = ConcurrentHashMap<String, JSONObject>()
        /** Published rules by ability id. */
        val rules = ConcurrentHashMap<String, JSONObject>()
    }

    fun store(server: StubServer): Store = server.data.getOrPut("admin") { Store() } as Store

    /** Set-up for tests and the start: makes [username] an operator and returns its permit (id to secret). */
    fun eligible(server: StubServer, username: String): Pair<String, String> {
        val user = server.userNamed(username) ?: error("unknown user $username")
        val store = store(server)
        store.eligible += user.id
        val permit = newId() to newId()
        store.permits[permit.first] = user.id to permit.second
        return permit
    }

    /** Set-up for tests and the start: a public content entry, e.g. a source a rule draft is made from. */
    fun content(server: StubServer, type: String, title: String, extra: JSONObject = JSONObject()): JSONObject {
        val entry = JSONObject(extra.toString()).put("id", newId()).put("type", type).put("title", title).put("created_at", time())
        store(server).content += entry
        return entry
    }

    /** An operator's authorization of an open support case: a one-time secret for the user, valid a day. */
    fun authorize(case: JSONObject): JSONObject {
        val secret = newId()
        val expires = time(OffsetDateTime.now(ZoneOffset.UTC).plusDays(1))
        case.put("status", "authorized").put("eligible", false).put("secret", secret).put("secret_expires_at", expires)
        return JSONObject().put("secret", secret).put("expires_at", expires)
    }

    /** The operator of an elevated request: eligible, with an unexpired admin session of its own; else 403. */
    private fun elevated(server: StubServer, request: StubServer.Request): StubServer.User {
        val user = request.user()
        val store = store(server)
        val elevation = request.headers["x-briteno-admin-session"]?.let { store.elevations[it] }
        if (user.id !in store.eligible || elevation == null || elevation.first != user.id || !elevation.second.isAfter(Instant.now())) throw StubServer.Halt(403)
        return user
    }

    private fun challenge(store: Store, userId: String, kind: String): Pair<String, String> {
        val id = newId()
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(newId().toByteArray())
        store.challenges[id] = Triple(userId, challenge, kind)
        return id to challenge
    }

    /** Checks a passkey answer against its challenge; returns the credential id. */
    private fun answer(store: Store, userId: String, body: JSONObject, kind: String): String {
        val challenge = store.challenges.remove(body.optString("challenge_id")) ?: throw StubServer.Halt(409)
        val credential = body.optJSONObject("credential") ?: throw StubServer.Halt(422)
        val client = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(credential.getJSONObject("response").getString("clientDataJSON"))))
        }.getOrElse { throw StubServer.Halt(422) }
        // Only the user, the kind, and the challenge and type in clientDataJSON are compared here.
        // The origin and the authenticator data are not checked, nor is the signature at sign-in,
        // although a WebAuthn relying party must verify all of them.
        if (challenge.first != userId || challenge.third != kind || client.optString("challenge") != challenge.second || client.optString("type") != "webauthn.$kind") throw StubServer.Halt(422)
        return credential.optString("id").ifBlank { throw StubServer.Halt(422) }
    }

    private fun page(items: List<JSONObject>, request: StubServer.Request): List<JSONObject> {
        val offset = request.query["offset"]?.toIntOrNull() ?: 0
        val limit = request.query["limit"]?.toIntOrNull() ?: 20
        return items.drop(offset).take(limit)
    }

    private fun notices(store: Store, user: StubServer.User) =
        store.notices.map { JSONObject(it.toString()).put("acknowledged", store.read[user.id]?.contains(it.getString("id")) == true) }

    override fun register(server: StubServer) {
        val store = store(server)
        server.route("GET", "/auth/admin/status") { request ->
            val user = request.user()
            val own = store.elevations.values.filter { it.first == user.id && it.second.isAfter(Instant.now()) }.maxOfOrNull { it.second }
            json(JSONObject().put("identity", user.username).put("eligible", user.id in store.eligible)
                .put("activation_available", user.id in store.eligible && store.passkeys.containsValue(user.id))
                .put("active", own != null).put("expires_at", own?.toString() ?: ""))
        }
        server.route("POST", "/auth/admin/deactivate") { request ->
            val user = request.user()
            store.elevations.entries.removeIf { it.value.first == user.id }
            json(JSONObject().put("active", false))
        }
        server.route("POST", "/auth/admin/passkeys/registration/options") { request ->
            val user = request.user()
            val body = request.json()
            val permit = store.permits[body.optString("permit_id")]
            if (user.id !in store.eligible || body.optString("current_password") != user.password || permit == null || permit != (user.id to body.optString("permit_secret"))) throw StubServer.Halt(403)
            val (id, challenge) = challenge(store, user.id, "create")
            val options = JSONObject().put("challenge", challenge)
                .put("rp", JSONObject().put("id", RP_ID).put("name", "Stand-in"))
                .put("user", JSONObject().put("id", Base64.getUrlEncoder().withoutPadding().encodeToString(user.id.toByteArray())).put("name", user.username).put("displayName", user.username))
                .put("pubKeyCredParams", JSONArray().put(JSONObject().put("type", "public-key").put("alg", -7)))
                .put("authenticatorSelection", JSONObject().put("residentKey", "required").put("userVerification", "required"))
                .put("timeout", 60000)
            json(JSONObject().put("options", options).put("challenge_id", id))
        }
        server.route("POST", "/auth/admin/passkeys/registration/verify") { request ->
            val user = request.user()
            val credential = answer(store, user.id, request.json(), "create")
            // The permit is spent once a passkey is registered with it.
            store.permits.entries.removeIf { it.value.first == user.id }
            // Only the credential id is kept, with no public key, whereas a WebAuthn relying party
            // stores that key to verify later sign-ins.
            store.passkeys[credential] = user.id
            json(JSONObject().put("registered", true))
        }
        server.route("POST", "/auth/admin/passkeys/authentication/options") { request ->
            val user = request.user()
            val own = store.passkeys.filterValues { it == user.id }.keys
            if (user.id !in store.eligible) throw StubServer.Halt(403)
            if (own.isEmpty()) throw StubServer.Halt(409)
            val (id, challenge) = challenge(store, user.id, "get")
            val allowed = JSONArray().apply { own.forEach { put(JSONObject().put("type", "public-key").put("id", it)) } }
            json(JSONObject().put("challenge_id", id).put("options", JSONObject().put("challenge", challenge).put("rpId", RP_ID).put("allowCredentials", allowed).put("userVerification", "required").put("timeout", 60000)))
        }
        server.route("POST", "/auth/admin/passkeys/authentication/verify") { request ->
            val user = request.user()
            val credential = answer(store, user.id, request.json(), "get")
            if (store.passkeys[credential] != user.id || user.id !in store.eligible) throw StubServer.Halt(403)
            val session = "stub-admin-" + newId()
            val expires = Instant.now().plus(15, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS)
            store.elevations[session] = user.id to expires
            json(JSONObject().put("session", session).put("expires_at", expires.toString()))
        }

        // Public content and its changes; notices are per user.
        server.route("GET", "/public/content/search") { request ->
            request.user()
            val type = request.query["type"].orEmpty()
            json(JSONObject().put("items", JSONArray(page(store.content.filter { it.optString("type") == type }, request))))
        }
        server.route("GET", "/public/content/changes") { request ->
            val user = request.user()
            val changes = store.content.filter { it.optString("type") == "change" }
            val since = request.query["since"].orEmpty()
            val after = if (since.isBlank()) changes else changes.dropWhile { it.getString("id") != since }.drop(1)
            json(JSONObject().put("entries", JSONArray(page(after, request))).put("notices", JSONArray(notices(store, user))))
        }
        server.route("PATCH", "/account/content/notices/{id}/read-state") { request ->
            val user = request.user()
            val id = request.param("id")
            val notice = store.notices.firstOrNull { it.getString("id") == id } ?: throw StubServer.Halt(404)
            if (!request.json().optBoolean("acknowledged")) throw StubServer.Halt(422)
            store.read.getOrPut(user.id) { ConcurrentHashMap.newKeySet() } += id
            json(JSONObject(notice.toString()).put("acknowledged", true))
        }
        // The rule-change feed: changes, the characters they touch (none in the stand-in) and notifications.
        server.route("GET", "/rules/changes") { request ->
            request.user()
            json(JSONObject().put("generation", store.rules.size.toString()).put("items", JSONArray(page(store.content.filter { it.optString("type") == "change" }, request))))
        }
        server.route("GET", "/rules/changes/characters") { request ->
            request.user()
            json(JSONObject().put("generation", store.rules.size.toString()).put("items", JSONArray()))
        }
        server.route("GET", "/rules/notifications") { request ->
            json(JSONObject().put("items", JSONArray(notices(store, request.user()))))
        }
        server.route("POST", "/rules/notifications/{id}/acknowledge") { request ->
            val user = request.user()
            val notice = store.notices.firstOrNull { it.getString("id") == request.param("id") } ?: throw StubServer.Halt(404)
            store.read.getOrPut(user.id) { ConcurrentHashMap.newKeySet() } += notice.getString("id")
            json(JSONObject(notice.toString()).put("acknowledged", true))
        }

        // Support cases (opened through /auth/support/cases in AccountRoutes).
        server.route("GET", "/admin/support/cases") { request ->
            elevated(server, request)
            json(JSONObject().put("items", JSONArray(page(store.cases.filter { it.optString("status") == "open" }, request))))
        }
        server.route("GET", "/admin/support/cases/{id}") { request ->
            elevated(server, request)
            json(store.cases.firstOrNull { it.getString("id") == request.param("id") } ?: throw StubServer.Halt(404))
        }
        server.route("POST", "/admin/support/cases/{id}/authorize") { request ->
            elevated(server, request)
            val case = store.cases.firstOrNull { it.getString("id") == request.param("id") } ?: throw StubServer.Halt(404)
            val body = request.json()
            if (!body.optBoolean("confirm") || !body.optBoolean("identity_verified") || body.optString("user_id") != case.getString("user_id")) throw StubServer.Halt(422)
            if (case.optString("status") != "open") throw StubServer.Halt(409)
            json(authorize(case))
        }

        // Private rule drafts and their publication.
        server.route("GET", "/admin/rules/drafts") { request ->
            elevated(server, request)
            json(JSONArray(page(store.drafts.values.sortedBy { it.getString("created_at") }, request)))
        }
        server.route("POST", "/admin/rules/drafts") { request ->
            elevated(server, request)
            val body = request.json()
            val payload = body.optJSONObject("payload") ?: throw StubServer.Halt(422)
            val ability = body.optString("ability_id").ifBlank { throw StubServer.Halt(422) }
            val draft = JSONObject().put("id", newId()).put("ability_id", ability).put("version", 1)
                .put("rule_version", store.rules[ability]?.getInt("version") ?: 0).put("payload", payload).put("created_at", time())
            store.drafts[draft.getString("id")] = draft
            json(draft, 201)
        }
        server.route("PATCH", "/admin/rules/drafts/{id}") { request ->
            elevated(server, request)
            val draft = store.drafts[request.param("id")] ?: throw StubServer.Halt(404)
            val body = request.json()
            if (body.optInt("expected_version", -1) != draft.getInt("version")) throw StubServer.Halt(409)
            draft.put("payload", body.optJSONObject("payload") ?: throw StubServer.Halt(422)).put("version", draft.getInt("version") + 1)
            json(draft)
        }
        server.route("GET", "/admin/rules/drafts/{id}/comparison") { request ->
            elevated(server, request)
            val draft = store.drafts[request.param("id")] ?: throw StubServer.Halt(404)
            val published = store.rules[draft.getString("ability_id")]?.getJSONObject("payload")
            val proposed = draft.getJSONObject("payload")
            val changed = (proposed.keys().asSequence() + (published?.keys()?.asSequence() ?: emptySequence())).distinct()
                .filter { published == null || published.opt(it)?.toString() != proposed.opt(it)?.toString() }.sorted().toList()
            json(JSONObject().put("draft_version", draft.getInt("version")).put("rule_version", draft.getInt("rule_version"))
                .put("published", published ?: JSONObject.NULL).put("changed_fields", JSONArray(changed)))
        }
        server.route("POST", "/admin/rules/drafts/{id}/discard") { request ->
            elevated(server, request)
            val draft = store.drafts[request.param("id")] ?: throw StubServer.Halt(404)
            val body = request.json()
            if (!body.optBoolean("confirm")) throw StubServer.Halt(422)
            if (body.optInt("expected_version", -1) != draft.getInt("version")) throw StubServer.Halt(409)
            store.drafts.remove(draft.getString("id"))
            json(JSONObject().put("discarded", true))
        }
        server.route("POST", "/admin/rules/drafts/{id}/publication-command") { request ->
            val user = elevated(server, request)
            val draft = store.drafts[request.param("id")] ?: throw StubServer.Halt(404)
            val body = request.json()
            if (!body.optBoolean("confirm") || body.optString("reason").isBlank()) throw StubServer.Halt(422)
            val ability = draft.getString("ability_id")
            val current = store.rules[ability]?.getInt("version") ?: 0
            if (body.optInt("expected_draft_version", -1) != draft.getInt("version") || body.optInt("expected_rule_version", -1) != current) throw StubServer.Halt(409)
            val payload = draft.getJSONObject("payload")
            val title = payload.optString("name").ifBlank { ability }
            val rule = JSONObject().put("id", newId()).put("ability_id", ability).put("version", current + 1).put("payload", payload)
                .put("reason", body.getString("reason")).put("published_at", time()).put("published_by", user.username)
            store.rules[ability] = rule
            store.drafts.remove(draft.getString("id"))
            store.content.removeIf { it.optString("type") == "rule" && it.optString("ability_id") == ability }
            store.content += JSONObject().put("id", rule.getString("id")).put("type", "rule").put("title", title).put("ability_id", ability).put("version", current + 1)
            val change = JSONObject().put("id", newId()).put("type", "change").put("title", "$title: Version ${current + 1}").put("reason", body.getString("reason")).put("created_at", time())
            store.content += change
            store.notices += JSONObject().put("id", newId()).put("title", "Regel geändert: $title").put("change_id", change.getString("id")).put("created_at", time())
            json(JSONObject().put("rule", rule))
        }
    }
}

package tech.briteno.solaryscharackters

import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class AdminController(
    private val scope: CoroutineScope,
    private val api: AdminRepository,
    private val token: () -> String?,
    private val expired: () -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val mutable = MutableStateFlow(AdminState())
    val state: StateFlow<AdminState> = mutable.asStateFlow()
    // Incremented by clear(); a request started under an older value must not touch state, so
    // every result is checked against the value captured at launch.
    private var generation = 0
    private var session: String? = null
    private var until = 0L
    private var credentialPrompt = false
    private var timer: Job? = null

    // Resets everything including visibility, and invalidates any request still in flight.
    fun clear() { generation++; timer?.cancel(); session = null; until = 0; mutable.value = AdminState() }
    // Support cases were fetched with the elevated session, so they are removed from view; other
    // pages keep their public content.
    private fun dropElevation() { session = null; until = 0; timer?.cancel(); val support = mutable.value.page == "support"; mutable.value = mutable.value.copy(
        active = false,
        remaining = 0L,
        status = "Passkey-Bestätigung erforderlich. Dein Arbeitsbereich bleibt geöffnet.",
        items = if (support) emptyList() else mutable.value.items,
        selected = if (support) null else mutable.value.selected,
        permitSecret = null,
    ) }
    // While the passkey prompt is in progress, leaving the foreground must not end elevation.
    fun background() { if (!credentialPrompt) dropElevation() }
    fun hideSecret() { mutable.value = mutable.value.copy(permitSecret = null) }
    // Starts from a fresh state before asking the server for eligibility.
    fun open() { clear(); mutable.value = AdminState(visible = true); refresh() }

    fun openChanges() {
        clear()
        mutable.value = AdminState(visible = true, page = "changes")
        changes()
    }

    fun changes(since: String = "", offset: Int = 0) = run { auth, g ->
        val query = if (since.isNotBlank()) "?since=${java.net.URLEncoder.encode(since, "UTF-8")}&offset=$offset" else "?offset=$offset"
        val response = api.call("/public/content/changes$query", auth, null)
        val body = JSONObject(response)
        accept(g) {
        val rows = body.optJSONArray("entries").list()
        val notices = body.optJSONArray("notices").list()
        mutable.value = mutable.value.copy(
            items = if (offset == 0) rows else mutable.value.items + rows,
            notices = if (offset == 0) notices else mutable.value.notices + notices,
        )
        }
    }

    fun acknowledgeNotice(id: String) = run { auth, g ->
        val update = JSONObject().put("acknowledged", true)
        api.call("/account/content/notices/$id/read-state", auth, null, update, "PATCH")
        accept(g) {
            mutable.value = mutable.value.copy(notices = mutable.value.notices.map { notice ->
                if (notice.optString("id") == id) JSONObject(notice.toString()).put("acknowledged", true) else notice
            })
        }
    }

    // Only one request runs at a time: a call while busy is dropped without any status. With no
    // token nothing happens, and a privileged call with no session or an expired one drops
    // elevation instead of being sent.
    private fun run(privileged: Boolean = false, block: suspend (String, Int) -> Unit) {
        if (mutable.value.busy) return
        val auth = token() ?: return
        if (privileged && (session == null || clock() >= until)) { dropElevation(); return }
        val g = generation
        mutable.value = mutable.value.copy(busy = true, status = null, permitSecret = null)
        scope.launch { runCatching { block(auth, g) }.onSuccess {
            if (g == generation) mutable.value = mutable.value.copy(busy = false)
        }.onFailure { throwable ->
            if (g != generation) return@onFailure
            // A privileged action that failed in transport may still have been applied.
            val transport = throwable is java.io.IOException
            if (privileged) {
                dropElevation()
                mutable.value = mutable.value.copy(busy = false, status = throwable.message ?: "Aktion fehlgeschlagen. Public Core bleibt unberührt.", uncertain = transport)
            } else mutable.value = mutable.value.copy(busy = false, status = throwable.message ?: "Aktion fehlgeschlagen.", uncertain = false)
        } }
    }

    // Runs the action only if no clear() happened since the request started.
    private fun accept(generationCountAtStart: Int, action: () -> Unit) {
        if (generationCountAtStart == generation) action()
    }

    fun refresh() = run { auth, g ->
        val response = api.call("/auth/admin/status", auth, session)
        val body = JSONObject(response)
        accept(g) {
        if (!body.optBoolean("eligible")) {
            clear()
            mutable.value = AdminState(visible = true, status = "Keine Betreiberberechtigung.")
            return@accept
        }
        // A server that reports no active elevation makes the local session useless, so it is
        // forgotten.
        if (!body.optBoolean("active")) { session = null; until = 0 }
        mutable.value = mutable.value.copy(
            identity = body.optString("identity").ifBlank { null },
            eligible = body.optBoolean("eligible"),
            activationAvailable = body.optBoolean("activation_available"),
            active = body.optBoolean("active") && session != null,
            uncertain = false,
        )
        }
    }

    fun activate(bridge: PasskeyBridge) = run { auth, g ->
        val options = JSONObject(api.call("/auth/admin/passkeys/authentication/options", auth, null, JSONObject(), "POST"))
        credentialPrompt = true
        val authentication = bridge.authenticate(options.getJSONObject("options").toString())
        // A clear() while the passkey dialog was open abandons the flow before verification.
        if (g != generation) return@run
        val response = api.call("/auth/admin/passkeys/authentication/verify", auth, null, JSONObject().put("challenge_id", options.getString("challenge_id")).put("credential", JSONObject(authentication)), "POST")
        val body = JSONObject(response)
        accept(g) {
        session = body.getString("session")
        until = Instant.parse(body.getString("expires_at")).toEpochMilli()
        mutable.value = mutable.value.copy(active = true, status = "Zusätzlich authentifiziert. Serverrechte gelten bei jeder Aktion.", uncertain = false)
        timer?.cancel()
        // Ends elevation at the server-given expiry, e.g. until 900000 ms after now waits 15
        // minutes; an expiry already past fires immediately.
        timer = scope.launch { delay((until - clock()).coerceAtLeast(0)); dropElevation() }
        }
    }

    fun register(bridge: PasskeyBridge, password: String, permitId: String, permitSecret: String) = run { auth, g ->
        val options = JSONObject(api.call("/auth/admin/passkeys/registration/options", auth, null, JSONObject().put("current_password", password).put("permit_id", permitId).put("permit_secret", permitSecret), "POST"))
        credentialPrompt = true
        val registration = bridge.register(options.getJSONObject("options").toString())
        if (g != generation) return@run
        api.call("/auth/admin/passkeys/registration/verify", auth, null, JSONObject().put("challenge_id", options.getString("challenge_id")).put("credential", JSONObject(registration)), "POST")
        accept(g) {
        mutable.value = mutable.value.copy(status = "Passkey registriert. Admin-Modus anschließend ausdrücklich aktivieren.", uncertain = false)
        }
    }

    fun deactivate() = run { auth, g ->
        api.call("/auth/admin/deactivate", auth, null, JSONObject(), "POST")
        accept(g) {
        dropElevation()
        }
    }

    // Only the support page needs elevation; the other pages read public content without a
    // session.
    fun list(page: String, offset: Int = 0) = run(privileged = page == "support") { auth, g ->
        val items = when (page) {
            "support" -> JSONObject(api.call("/admin/support/cases?limit=20&offset=$offset", auth, session)).getJSONArray("items")
            else -> {
                // Any page name not listed falls back to "structure".
                val type = when (page) { "sources" -> "source"; "changes" -> "change"; "rules" -> "rule"; else -> "structure" }
                JSONObject(api.call("/public/content/search?type=$type&limit=20&offset=$offset", auth, null)).getJSONArray("items")
            }
        }
        accept(g) {
        mutable.value = mutable.value.copy(page = page, items = items.list(), selected = null, comparison = null, uncertain = false)
        }
    }

    fun prepareSource(row: JSONObject) {
        // Only moves the candidate onto the rules page; nothing is sent or saved until saveRule.
        if (mutable.value.busy || !mutable.value.eligible || mutable.value.page != "sources") return
        mutable.value = mutable.value.copy(
            page = "rules",
            items = emptyList(),
            candidate = JSONObject(row.toString()),
            selected = null,
            comparison = null,
            status = "Quellenkandidat geladen. Fachlich prüfen und ausdrücklich als privaten Entwurf speichern. Noch nicht veröffentlicht.",
        )
    }

    fun select(row: JSONObject) = run(mutable.value.page == "support") { auth, g ->
        val detail = if (mutable.value.page == "support")
            JSONObject(api.call("/admin/support/cases/${row.getString("id")}", auth, session))
        else JSONObject(row.toString())
        accept(g) {
        mutable.value = mutable.value.copy(selected = detail, comparison = null, uncertain = false)
        }
    }

    fun authorize(confirmed: Boolean) = run(privileged = true) { auth, g ->
        val row = mutable.value.selected ?: return@run
        api.call("/admin/support/cases/${row.getString("id")}/permission", auth, session, JSONObject().put("confirm", confirmed), "POST")
        accept(g) {
        mutable.value = mutable.value.copy(selected = null, comparison = null, status = "Support-Freischaltung wurde gespeichert.")
        }
    }

    fun saveRule(payload: JSONObject, abilityId: String) = run(privileged = true) { auth, g ->
        check(!mutable.value.uncertain)
        val old = mutable.value.selected
        val body = JSONObject().put("payload", payload)
        val path = if (old == null) {
            body.put("ability_id", abilityId)
            "/admin/rules/drafts"
        } else {
            // Existing drafts are patched with the version they were loaded at; new drafts are
            // created with the ability id instead.
            body.put("expected_version", old.getInt("version"))
            "/admin/rules/drafts/${old.getString("id")}"
        }
        val response = api.call(path, auth, session, body, if (old == null) "POST" else "PATCH")
        val draft = JSONObject(response)
        accept(g) {
        mutable.value = mutable.value.copy(candidate = null, selected = draft, comparison = null, status = "Privater Regelentwurf gespeichert.")
        }
    }

    fun compare() = run { auth, g ->
        val row = mutable.value.selected ?: return@run
        val response = api.call("/admin/rules/drafts/${row.getString("id")}/comparison", auth, session)
        val comparison = JSONObject(response)
        accept(g) {
        mutable.value = mutable.value.copy(comparison = comparison, uncertain = false)
        }
    }

    fun discardRule() = run(privileged = true) { auth, g ->
        check(!mutable.value.uncertain)
        val row = mutable.value.selected ?: return@run
        val body = JSONObject().put("expected_version", row.getInt("version")).put("confirm", true)
        api.call("/admin/rules/drafts/${row.getString("id")}/discard", auth, session, body, "POST")
        accept(g) {
        mutable.value = mutable.value.copy(items = emptyList(), selected = null, comparison = null, status = "Privater Entwurf verworfen. Historische Publikationen bleiben erhalten.")
        }
    }

    fun publish(reason: String, confirmed: Boolean) = run(privileged = true) { auth, g ->
        val row = mutable.value.selected ?: return@run
        // Sends both the draft and rule versions the publication was decided on.
        val response = api.call("/admin/rules/drafts/${row.getString("id")}/publication-command", auth, session, JSONObject().put("expected_draft_version", row.getInt("version")).put("expected_rule_version", row.getInt("rule_version")).put("reason", reason).put("confirm", confirmed), "POST")
        accept(g) {
        mutable.value = mutable.value.copy(selected = JSONObject(response).optJSONObject("rule"), comparison = null, status = "Historische Publikation wurde durch ein eigenes Ereignis gesperrt.")
        }
    }
}

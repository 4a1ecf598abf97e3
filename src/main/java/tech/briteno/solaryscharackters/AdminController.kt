/*
 * Runs an admin workspace that keeps a single observable AdminState and changes it only through
 * background coroutines launched by run and startOperation. Each public action reads the caller's
 * token, may require a live passkey elevation (session plus expiry until), calls AdminRepository,
 * and applies its result only if the generation counter has not moved since launch. clear bumps
 * that counter, so any result still in flight when the workspace is reset or reopened is dropped.
 * Errors are mapped to status texts; a 401 resets and calls expired, a 403 drops elevation and
 * re-checks eligibility, and a transport failure of a privileged call marks the state uncertain.
 */
package tech.briteno.solaryscharackters

import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

// A missing array reads as an empty list.
private fun JSONArray?.list(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

/**
 * If token returns null, every action started through run returns at once without a request;
 * expired is called only on a 401, after the state has been reset; clock is read for elevation
 * expiry and the countdown.
 */
class AdminController(
    private val scope: CoroutineScope,
    private val api: AdminRepository,
    private val token: () -> String?,
    private val expired: () -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Every result goes through this flow, usually by copying the previous value, so fields a step
    // does not name carry over unchanged.
    private val mutable = MutableStateFlow(AdminState())
    val state: StateFlow<AdminState> = mutable.asStateFlow()
    // Each operation records this at start, and accept compares against it; only clear increments
    // it, which invalidates all operations started before.
    private var generation = 0
    // The elevated session and its expiry in epoch milliseconds; privileged calls need both a
    // non-null session and clock() below until, otherwise run drops elevation instead of sending.
    private var session: String? = null
    private var until = 0L
    // Set while a passkey dialog from activate or register is open, so that background does not
    // drop elevation because of that dialog; startOperation and its finally block reset it.
    private var credentialPrompt = false
    private var timer: Job? = null

    // Cancels the countdown and replaces the whole state, including visibility, so the UI falls
    // back to a closed, empty workspace until a caller sets a new state.
    fun clear() { generation++; timer?.cancel(); session = null; until = 0; mutable.value = AdminState() }
    // Keeps the workspace open; support-page items and the selected case are cleared because they
    // were loaded with the elevated session, while other pages keep their rows.
    private fun dropElevation() { session = null; until = 0; timer?.cancel(); val support = mutable.value.page == "support"; mutable.value = mutable.value.copy(
        active = false,
        remaining = 0L,
        status = "Passkey-Bestätigung erforderlich. Dein Arbeitsbereich bleibt geöffnet.",
        items = if (support) emptyList() else mutable.value.items,
        selected = if (support) null else mutable.value.selected,
        permitSecret = null,
    ) }
    // Leaving the app ends elevation except during a passkey prompt, which itself moves the app
    // out of the foreground.
    fun background() { if (!credentialPrompt) dropElevation() }
    fun hideSecret() { mutable.value = mutable.value.copy(permitSecret = null) }
    // clear runs first so the old generation's results are ignored; refresh then loads the
    // eligibility status into the fresh visible state.
    fun open() { clear(); mutable.value = AdminState(visible = true); refresh() }

    fun openChanges() {
        clear()
        mutable.value = AdminState(visible = true, page = "changes")
        changes()
    }

    // Loads the public change feed; since is URL-encoded and left out when blank, so offset is
    // always sent.
    fun changes(since: String = "", offset: Int = 0) = run { auth, g ->
        val query = if (since.isNotBlank()) "?since=${java.net.URLEncoder.encode(since, "UTF-8")}&offset=$offset" else "?offset=$offset"
        val response = api.call("/public/content/changes$query", auth, null)
        val body = JSONObject(response)
        accept(g) {
        val rows = body.optJSONArray("entries").list()
        val notices = body.optJSONArray("notices").list()
        // Offset 0 replaces the rows and notices, any other offset appends them; for example
        // offset 20 after a first page of 20 yields 40 rows.
        mutable.value = mutable.value.copy(
            items = if (offset == 0) rows else mutable.value.items + rows,
            notices = if (offset == 0) notices else mutable.value.notices + notices,
        )
        }
    }

    fun acknowledgeNotice(id: String) = run { auth, g ->
        val update = JSONObject().put("acknowledged", true)
        // Only after the PATCH succeeds is the notice marked locally; a failure leaves the list as
        // it was.
        api.call("/account/content/notices/$id/read-state", auth, null, update, "PATCH")
        accept(g) {
            // The matching notice is rebuilt from its text, so the object held by the previous
            // state is not modified.
            mutable.value = mutable.value.copy(notices = mutable.value.notices.map { notice ->
                if (notice.optString("id") == id) JSONObject(notice.toString()).put("acknowledged", true) else notice
            })
        }
    }

    // The rule-change feed: changes, the characters they affect and the rule notifications.
    fun ruleChanges(since: String = "", offset: Int = 0) = run { auth, g -> loadRuleChanges(since, offset, auth, g) }

    fun acknowledgeRuleNotice(id: String) = run { auth, g -> sendRuleNoticeAcknowledgement(id, auth, g) }

    // Fetches change pages, affected characters and rule notifications in sequence and publishes
    // all three in one state update, which also switches to the changes page.
    private suspend fun loadRuleChanges(since: String, offset: Int, token: String, generation: Int) {
        // A non-blank since that is not a UUID throws here, before any request, and ends in the
        // general error message.
        since.takeIf { it.isNotBlank() }?.let(UUID::fromString)
        val page = JSONObject(api.call("/rules/changes?offset=$offset${if (since.isBlank()) "" else "&since=$since"}", token, null))
        val changes = page.getJSONArray("items")
        val affected = JSONObject(api.call("/rules/changes/characters?offset=$offset${if (since.isBlank()) "" else "&since=$since"}", token, null))
        // Both paged responses must carry the same generation value; if the rules changed between
        // the two calls, the load fails rather than mixing two states.
        if (page.optString("generation") != affected.optString("generation")) throw IllegalStateException("Regelstand während des Ladens geändert. Neu laden.")
        val impacted = affected.getJSONArray("items")
        val notifications = JSONObject(api.call("/rules/notifications", token, null)).getJSONArray("items")
        accept(generation) { mutable.value = mutable.value.copy(items = (0 until changes.length()).map { changes.getJSONObject(it) }, notices = (0 until notifications.length()).map { notifications.getJSONObject(it) }, impacted = (0 until impacted.length()).map { impacted.getJSONObject(it) }, summary = page, page = "changes", uncertain = false) }
    }

    private suspend fun sendRuleNoticeAcknowledgement(id: String, token: String, generation: Int) {
        // The id must parse as a UUID before it is put into the path; otherwise the call is never
        // sent.
        UUID.fromString(id)
        val response = api.call("/rules/notifications/$id/acknowledge", token, null, JSONObject().put("confirm", true), "POST")
        val item = JSONObject(response)
        accept(generation) {
            // The server's returned notice replaces the local one with the same id, and uncertain
            // is cleared.
            mutable.value = mutable.value.copy(notices = mutable.value.notices.map { if (it.getString("id") == id) item else it }, uncertain = false)
        }
    }

    // The gate for every network action: a busy state silently ignores the call, so only one
    // operation runs at a time.
    private fun run(privileged: Boolean = false, block: suspend (String, Int) -> Unit) {
        if (mutable.value.busy) return
        val auth = token() ?: return
        // An expired or missing elevation is not sent; dropElevation shows the passkey prompt text
        // instead.
        if (privileged && (session == null || clock() >= until)) { dropElevation(); return }
        startOperation(auth, privileged, block)
    }

    private fun publishMutable(change: AdminState.() -> AdminState) { mutable.value = mutable.value.change() }

    private fun startOperation(
        auth: String,
        privileged: Boolean,
        block: suspend (String, Int) -> Unit,
    ): Job? {
        // The generation is captured before launch, so results and errors of this run are applied
        // only while no clear has happened since.
        val sequence = generation
        val token = auth
        // busy is set synchronously, before the coroutine starts, so a second run call right after
        // this one is already rejected.
        credentialPrompt = false
        publishMutable {
            copy(
                busy = true,
                status = null,
                permitSecret = null,
            )
        }
        return scope.launch {
            try {
                block(token, sequence)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failure from a superseded run changes nothing, since the state now belongs to
                // a newer generation.
                if (sequence != generation) return@launch
                val status = (error as? ApiException)?.status
                // An expired login resets everything before notifying the caller.
                if (status == 401) {
                    clear()
                    expired()
                    return@launch
                }
                // A 403 first ends elevation, then asks the server whether the account is still
                // eligible; only an explicit false or a failed check replaces the whole state,
                // otherwise the dropElevation text stays.
                if (status == 403) {
                    dropElevation()
                    // Re-check whether the account is still allowed to use admin access.
                    try {
                        val admin =
                            JSONObject(
                                api.call("/auth/admin/status", token, null),
                            )
                        if (sequence == generation && !admin.optBoolean("eligible")) {
                            clear()
                            mutable.value = AdminState(
                                visible = true,
                                status = "Betreiberberechtigung entzogen.",
                            )
                        }
                    } catch (_: Exception) {
                        if (sequence == generation) {
                            clear()
                            mutable.value = AdminState(
                                visible = true,
                                status = "Berechtigung nicht pr\u00fcfbar. Erneut pr\u00fcfen.",
                            )
                        }
                    }
                    return@launch
                }
                // Known statuses get fixed texts; any other error, including failed check or
                // require calls and JSON parsing errors, gets the general unclear-result text.
                val message =
                    when (status) {
                        404 -> "Eintrag nicht mehr verf\u00fcgbar. Serverstand neu laden."
                        409 -> "Stand ge\u00e4ndert. Neu laden und Entscheidung erneut pr\u00fcfen."
                        422 -> "Angaben abgelehnt. Felder und Best\u00e4tigung pr\u00fcfen."
                        429 -> "Zu viele Versuche. Sp\u00e4ter erneut versuchen."
                        503 -> "Gesicherte Passkey-Konfiguration fehlt. Keine Ersatzfreischaltung."
                        else -> "Ergebnis unklar oder Passkey abgebrochen. Serverstand neu laden; nicht blind erneut absenden."
                    }
                // A privileged action that failed in transport may still have been applied.
                // An HTTP status is a definite answer.
                val transport = error is java.io.IOException && error !is ApiException
                // Any failed privileged call ends elevation; uncertain is set only when that call
                // failed in transport without an HTTP status, and it blocks authorize, saveRule,
                // discardRule and publish until a load clears it.
                if (privileged) dropElevation()
                mutable.value = mutable.value.copy(
                    status = message,
                    uncertain = privileged && transport,
                )
            } finally {
                credentialPrompt = false
                // After clear, the reset state already has busy false, so only the run's own
                // generation clears the flag.
                if (sequence == generation) {
                    mutable.value =
                        mutable.value.copy(
                            busy = false,
                        )
                }
            }
        }
    }

    // Runs action only if clear has not been called since the operation began; checks and state
    // writes happen here on the result path.
    private fun accept(generationCountAtStart: Int, action: () -> Unit) {
        if (generationCountAtStart == generation) action()
    }

    fun refresh() = run { auth, g ->
        val response = api.call("/auth/admin/status", auth, session)
        val body = JSONObject(response)
        accept(g) {
        // An ineligible account resets to a visible state that only shows the message.
        if (!body.optBoolean("eligible")) {
            clear()
            mutable.value = AdminState(visible = true, status = "Keine Betreiberberechtigung.")
            return@accept
        }
        // When the server reports no active elevation, the local session is dropped; active is
        // shown only if the server says active and a local session still exists.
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
        // Set right before the passkey dialog; the finally block in startOperation resets it when
        // the operation ends.
        credentialPrompt = true
        val authentication = bridge.authenticate(options.getJSONObject("options").toString())
        // If the workspace was reset while the dialog was open, the verification request is not
        // sent.
        if (g != generation) return@run
        val response = api.call("/auth/admin/passkeys/authentication/verify", auth, null, JSONObject().put("challenge_id", options.getString("challenge_id")).put("credential", JSONObject(authentication)), "POST")
        val body = JSONObject(response)
        accept(g) {
        session = body.getString("session")
        // expires_at is parsed as an ISO-8601 instant; a malformed value throws before session is
        // published, because session was assigned just before and the exception leaves the error
        // path to drop it.
        until = Instant.parse(body.getString("expires_at")).toEpochMilli()
        mutable.value = mutable.value.copy(active = true, status = "Zusätzlich authentifiziert. Serverrechte gelten bei jeder Aktion.", uncertain = false)
        timer?.cancel()
        timer = scope.launch { runCountdown() }
        }
    }

    private suspend fun runCountdown() {
        while (session != null) {
            // Whole seconds left, rounded down: with 2,500 ms left this shows 2, and with 999 ms
            // it is 0, which ends elevation at once.
            val left = ((until - clock()) / 1_000).coerceAtLeast(0)
            if (left == 0L) {
                dropElevation()
                break
            }
            mutable.value = mutable.value.copy(remaining = left)
            delay(1_000)
        }
    }

    fun register(bridge: PasskeyBridge, password: String, permitId: String, permitSecret: String) = run { auth, g ->
        val options = JSONObject(api.call("/auth/admin/passkeys/registration/options", auth, null, JSONObject().put("current_password", password).put("permit_id", permitId).put("permit_secret", permitSecret), "POST"))
        // As in activate, the flag covers the passkey dialog; password and permit go only into the
        // options request.
        credentialPrompt = true
        val registration = bridge.register(options.getJSONObject("options").toString())
        if (g != generation) return@run
        api.call("/auth/admin/passkeys/registration/verify", auth, null, JSONObject().put("challenge_id", options.getString("challenge_id")).put("credential", JSONObject(registration)), "POST")
        accept(g) {
        // Registration does not elevate; activate must still be called afterwards.
        mutable.value = mutable.value.copy(status = "Passkey registriert. Admin-Modus anschließend ausdrücklich aktivieren.", uncertain = false)
        }
    }

    fun deactivate() = run { auth, g ->
        api.call("/auth/admin/deactivate", auth, null, JSONObject(), "POST")
        accept(g) {
        dropElevation()
        }
    }

    // Only the support page needs elevation and the session; other pages map to a public content
    // search type, with any unknown page searching structure.
    fun list(page: String, offset: Int = 0) = run(privileged = page == "support") { auth, g ->
        val items = when (page) {
            "support" -> JSONObject(api.call("/admin/support/cases?limit=20&offset=$offset", auth, session)).getJSONArray("items")
            else -> {
                val type = when (page) { "sources" -> "source"; "changes" -> "change"; "rules" -> "rule"; else -> "structure" }
                JSONObject(api.call("/public/content/search?type=$type&limit=20&offset=$offset", auth, null)).getJSONArray("items")
            }
        }
        accept(g) {
        mutable.value = mutable.value.copy(page = page, items = items.list(), selected = null, comparison = null, uncertain = false)
        }
    }

    // The private rule drafts, listed on the rules page so that one can be selected again.
    fun drafts(offset: Int = 0) = run(privileged = true, block = listLoader("rules", offset))

    // Builds the block for the admin list endpoints, whose response body is a bare JSON array
    // rather than an object with items; drafts is the only caller and passes rules.
    private fun listLoader(
        page: String,
        offset: Int,
    ): suspend (String, Int) -> Unit = { token, generation ->
        require(
            page == "support" ||
                page == "rules" ||
                page == "sources",
        )
        val path =
            when (page) {
                "support" -> "/admin/support/cases"
                "sources" -> "/admin/rules/source-candidates"
                else -> "/admin/rules/drafts"
            }
        val body = api.call("$path?offset=$offset", token, session)
        val array = JSONArray(body)
        val rows = List(array.length()) { position -> array.getJSONObject(position) }
        accept(generation) {
            // A page load resets selection and comparison and clears uncertain, which is what
            // allows publishing again.
            mutable.value = mutable.value.copy(
                page = page,
                items = rows,
                selected = null,
                comparison = null,
                uncertain = false,
            )
        }
    }

    // Runs synchronously without a request and only from the sources page while idle and eligible;
    // the row is copied so later edits to the caller's object do not reach the state.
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

    // Support cases are fetched in full with the session, which also makes the call privileged;
    // rows of other pages are copied as they are.
    fun select(row: JSONObject) = run(mutable.value.page == "support") { auth, g ->
        val detail = if (mutable.value.page == "support")
            JSONObject(api.call("/admin/support/cases/${row.getString("id")}", auth, session))
        else JSONObject(row.toString())
        accept(g) {
        mutable.value = mutable.value.copy(selected = detail, comparison = null, uncertain = false)
        }
    }

    fun authorize(confirmed: Boolean) = run(privileged = true) { auth, g -> authorize(confirmed, auth, g) }

    private suspend fun authorize(confirmed: Boolean, token: String, generation: Int) {
        // A missing confirmation or an uncertain state throws, which the error path reports as an
        // unclear result and, as a privileged call, ends elevation.
        check(confirmed && !mutable.value.uncertain)
        val row = mutable.value.selected ?: return
        check(row.optBoolean("eligible"))
        val body = JSONObject().put("user_id", row.getString("user_id")).put("identity_verified", true).put("confirm", true).put("method", "callback_previously_known_number")
        // The superseded case id is sent only when the row carries a non-null value.
        if (!row.isNull("supersede_expired_case_id")) body.put("supersede_expired_case_id", row.getString("supersede_expired_case_id"))
        val issued = JSONObject(api.call("/admin/support/cases/${row.getString("id")}/authorize", token, session, body, "POST"))
        // The one-time secret goes into state, and the selection and comparison are cleared.
        accept(generation) {
            // The secret stays in state until hideSecret, dropElevation or the next operation
            // clears it.
            mutable.value = mutable.value.copy(permitSecret = issued.getString("secret"), status = "Nur einmal sichtbar, gültig bis ${issued.getString("expires_at")}. Separat sicher übermitteln. Keine Screenshots.", selected = null, comparison = null)
        }
    }

    // Without a selection a new draft is created by POST for abilityId; with one, the draft is
    // patched with expected_version, so a concurrent edit is answered with 409.
    fun saveRule(payload: JSONObject, abilityId: String) = run(privileged = true) { auth, g ->
        check(!mutable.value.uncertain)
        val old = mutable.value.selected
        val body = JSONObject().put("payload", payload)
        val path = if (old == null) {
            body.put("ability_id", abilityId)
            "/admin/rules/drafts"
        } else {
            body.put("expected_version", old.getInt("version"))
            "/admin/rules/drafts/${old.getString("id")}"
        }
        val response = api.call(path, auth, session, body, if (old == null) "POST" else "PATCH")
        val draft = JSONObject(response)
        accept(g) {
        // The saved draft becomes the selection and the comparison is cleared, so compare must run
        // again before publish.
        mutable.value = mutable.value.copy(candidate = null, selected = draft, comparison = null, status = "Privater Regelentwurf gespeichert.")
        }
    }

    // Reads the comparison for the selected draft; with no selection the block returns and nothing
    // changes.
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
        // expected_version makes the discard fail with a status if the draft changed since it was
        // loaded.
        api.call("/admin/rules/drafts/${row.getString("id")}/discard", auth, session, body, "POST")
        accept(g) {
        mutable.value = mutable.value.copy(items = emptyList(), selected = null, comparison = null, status = "Privater Entwurf verworfen. Historische Publikationen bleiben erhalten.")
        }
    }

    fun publish(reason: String, confirmed: Boolean) = run(privileged = true) { auth, g ->
        check(confirmed && reason.isNotBlank() && !mutable.value.uncertain)
        val row = mutable.value.selected ?: return@run
        // Publishing needs a loaded comparison, so the order is select or save, then compare, then
        // publish; without one the call ends silently.
        mutable.value.comparison ?: return@run
        // Both the draft version and the rule version are sent as expected values, so the server
        // can reject a publication based on outdated data.
        val response = api.call("/admin/rules/drafts/${row.getString("id")}/publication-command", auth, session, JSONObject().put("expected_draft_version", row.getInt("version")).put("expected_rule_version", row.getInt("rule_version")).put("reason", reason).put("confirm", confirmed), "POST")
        accept(g) {
        mutable.value = mutable.value.copy(selected = JSONObject(response).optJSONObject("rule"), comparison = null, status = "Historische Publikation wurde durch ein eigenes Ereignis gesperrt.")
        }
    }
}

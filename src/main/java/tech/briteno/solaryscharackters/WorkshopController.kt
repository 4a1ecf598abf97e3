/*
 * Drives a workshop screen for item drafts: it holds one WorkshopState in a StateFlow, and most
 * public actions check guards such as busy, dirty and uncertain before either changing that state
 * at once or starting a network job through run. Each job remembers the generation current at
 * launch, and clear() raises the generation and cancels the job, so a job started earlier cannot
 * overwrite newer state. Reads go through WorkshopRepository and WorkshopParser, while writes go
 * through write(), which keeps the state uncertain until the server has answered. Unsaved edits
 * are mirrored to an attached ItemDraftVault keyed by the signed-in identity. They are restored on
 * the first load after sign-in and discarded once the server accepts a save or draft action.
 */
package tech.briteno.solaryscharackters

import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null from token makes run skip the action without any message, while image() turns it into an
 * ApiException(401); expired is called only after clear() has reset the state for a 401.
 */
internal class WorkshopController(
    private val scope: CoroutineScope,
    private val repo: WorkshopRepository,
    private val token: () -> String?,
    private val expired: () -> Unit
) {
    /**
     * Raised by every clear(); a job compares it with its launch-time copy and applies results
     * only while the two match.
     */
    private var generation = 0
    private var job: Job? = null
    /**
     * Identity from the last load; null until the first load after clear(), which is how load
     * recognises the first load after sign-in.
     */
    private var owner: String? = null
    /**
     * Set by attachVault; while it is null, local backup, discard and restore do nothing.
     */
    private var vault: ItemDraftVault? = null
    /**
     * The only writer of state; every update copies the current value, so fields that are not
     * named are kept.
     */
    private val mutable = MutableStateFlow(WorkshopState())
    val state: StateFlow<WorkshopState> = mutable.asStateFlow()

    /**
     * Unlike the other network calls this one is not guarded by busy and returns the result
     * directly instead of storing it in state.
     */
    suspend fun image(id: String): String {
        val t = token() ?: throw ApiException(401)
        return try {
            repo.image(t, "/${CopyParser.id(id)}/content", null)
        } catch (e: Exception) {
            // A 401 ends the session the same way run does, but the exception is still rethrown to
            // the caller.
            if (e is ApiException && e.status == 401) { clear(); expired() }
            throw e
        }
    }

    /**
     * Refused while a write is unconfirmed or nothing is open for editing; the upload result only
     * updates the local payload, so the draft still has to be saved.
     */
    fun uploadImage(base64: String) {
        if (state.value.uncertain || !state.value.editing) return
        run { t ->
            val uploaded = JSONObject(
                repo.image(t, "", JSONObject().put("content_base64", base64).toString())
            )
            // The payload is read after the upload finishes, so edits made during the upload are
            // kept, and adding an image raises the payload to format 4.
            val payload = JSONObject(state.value.payload)
                .put("schema_version", 4)
                .put("image_id", CopyParser.id(uploaded.getString("image_id")))
            mutable.value = state.value.copy(
                payload = payload.toString(),
                preview = null,
                message = "Bild privat gespeichert. Item-Entwurf jetzt speichern."
            )
            rememberLocal()
        }
    }


    /**
     * Gives "owner:draftId", or "owner:" for an unsaved draft, and null while no identity is
     * known.
     */
    fun imageBinding(): String? = owner?.let { "$it:${state.value.draft?.id.orEmpty()}" }

    fun attachVault(v: ItemDraftVault) { vault = v }
    /**
     * Backs up the open edit only when an identity is known, editing is on and the payload is not
     * blank, so the list view is never written to the vault.
     */
    private fun rememberLocal() {
        val who = owner ?: return
        val s = state.value
        if (!s.editing || s.payload.isBlank()) return
        // The backup holds payload, original and uncertain; a vault failure shows a message
        // instead of stopping the edit.
        runCatching {
            vault?.save(who, s.draft?.id.orEmpty(), JSONObject()
                .put("payload", s.payload).put("original", s.original)
                .put("uncertain", s.uncertain).toString())
        }.onFailure { mutable.value = state.value.copy(message = "Lokale Sicherung fehlgeschlagen. Bitte den privaten Entwurf auf dem Server speichern.") }
    }
    /**
     * Discards by owner only, so any draft id the backup was saved under plays no part here.
     */
    private fun forgetLocal() { owner?.let { runCatching { vault?.discard(it) } } }
    /**
     * Raising generation before cancelling makes any catch or finally block of the old job skip
     * its state writes.
     */
    fun clear() { owner = null; generation++; job?.cancel(); mutable.value = WorkshopState() }
    /**
     * Starts from a fresh, visible state; because clear() set owner to null, the load inside
     * refresh counts as the first one and may restore a backup.
     */
    fun open() { clear(); mutable.value = WorkshopState(visible = true); refresh() }

    /**
     * Ignored while busy so that a running load keeps the query it started with, and input is cut
     * to 100 characters; reason() works the same way with 2000.
     */
    fun query(v: String) {
        if (!state.value.busy) mutable.value = state.value.copy(query = v.take(100))
    }

    fun reason(v: String) {
        if (!state.value.busy) mutable.value = state.value.copy(reason = v.take(2000))
    }

    /**
     * One job at a time: busy is set synchronously before launch, so a second call returns
     * immediately until the finally block clears busy.
     */
    private fun run(block: suspend (String) -> Unit) {
        if (state.value.busy) return
        val t = token() ?: return
        // Snapshot compared in every handler; after clear() or a 401 the generations differ and
        // the job leaves the state alone.
        val g = generation
        mutable.value = state.value.copy(busy = true, message = null)
        // Cancellation is rethrown untouched; an ApiException keeps the current uncertain flag,
        // while any other exception sets uncertain to true.
        job = scope.launch {
            try {
                block(t)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                if (g == generation) {
                    if (e.status == 401) { clear(); expired() }
                    else mutable.value =
                        state.value.copy(busy = false, message = workshopError(e.status))
                }
            } catch (_: Exception) {
                // Nach einem Verbindungsfehler gilt der Serverstand als unbestätigt
                val stillCurrent = g == generation
                if (stillCurrent) mutable.value = state.value.copy(
                    busy = false,
                    uncertain = true,
                    message = "Die Änderung ist wegen eines Verbindungsfehlers unbestätigt. Bitte neu laden, Serverstand prüfen und den Speicherstand nicht als sicher annehmen."
                )
            } finally {
                // Also runs after a 401, but by then clear() has raised generation, so the fresh
                // state is not touched.
                if (g == generation) mutable.value = state.value.copy(busy = false)
            }
        }
    }

    /**
     * Fetches pages of 100 and stops at the first short page, e.g. 250 entries give pages of 100,
     * 100 and 50 and three requests.
     */
    private suspend fun <T> pages(t: String, path: String, parse: (JSONObject) -> T): List<T> {
        val out = ArrayList<T>()
        var offset = 0
        // Offsets run from 0 to 10000, so at most 101 pages, or 10100 entries, are read.
        while (offset <= 10000) {
            // Paths that already carry a query, such as the catalog search, get the paging
            // parameters appended with "&".
            val glue = if ('?' in path) "&" else "?"
            val page = WorkshopParser.list(repo.request(t, "$path${glue}limit=100&offset=$offset"), parse)
            out.addAll(page); if (page.size < 100) break; offset += 100
        }
        return out
    }

    /**
     * The catalog query is read from the state at the start, so typing during the load does not
     * change the request.
     */
    private suspend fun load(t: String) {
        val s = state.value
        // first must be computed before owner is overwritten; it is true only when clear() emptied
        // owner beforehand.
        val who = repo.identity(t); val first = owner == null; owner = who
        val drafts = pages(t, "/drafts", WorkshopParser::draft)
        val items = pages(t, "/catalog?q=${workshopQuery(s.query)}", WorkshopParser::item)
        // Builder components are paged, and the standard profiles from one unpaged request are
        // appended to them.
        val components = pages(t, "/builder/components", WorkshopParser::component) +
            WorkshopParser.list(repo.request(t, "/builder/standard-profiles"), WorkshopParser::standardProfile)
        mutable.value = state.value.copy(drafts = drafts, items = items, components = components)
        // Nur beim ersten Laden nach der Anmeldung wird die lokale Sicherung zurückgeholt.
        if (first && who != null) runCatching { vault?.restore(who) }.getOrNull()?.let {
            // The backup's "payload" string is parsed again, and its payload, original and
            // uncertain fields fill the restored edit.
            val restored = JSONObject(it.getString("payload"))
            val id = it.optString("ability")
            val draft = drafts.firstOrNull { d -> d.id == id }
            // A backup that points to a draft id not in the server list is not applied, so no
            // draft is created again automatically.
            if (id.isNotBlank() && draft == null) {
                mutable.value = state.value.copy(message = "Ein lokal gesicherter Entwurf ist nicht mehr offen. Serverstand prüfen; keine automatische Neuanlage.")
            } else {
                // The restored edit is marked uncertain when the backup says so or when the server
                // draft no longer matches the saved original; both are reparsed and serialised
                // before comparing.
                mutable.value = state.value.copy(
                    draft = draft, editing = true,
                    payload = restored.getString("payload"), original = restored.getString("original"),
                    uncertain = restored.optBoolean("uncertain") ||
                        (draft != null && JSONObject(draft.payload).toString() != JSONObject(restored.getString("original")).toString()),
                    message = "Lokale Eingaben wiederhergestellt. Bei geändertem oder unklarem Serverstand zuerst prüfen."
                )
            }
        }
    }

    /**
     * Reloads the lists first; only an open draft with an unconfirmed write triggers the extra
     * draft request.
     */
    fun refresh() = run { t ->
        load(t); val d = state.value.draft ?: return@run
        // The server copy replaces draft, but payload is left alone, so local edits survive and
        // can be compared before saving again.
        if (state.value.uncertain) {
            val remote = WorkshopParser.draft(JSONObject(repo.request(t, "/drafts/${d.id}")))
            mutable.value = state.value.copy(
                draft = remote, uncertain = false,
                message = "Serverstand geladen:\n${workshopDescription(remote.payload)}\nDeine lokalen Eingaben bleiben erhalten. Vor erneutem Speichern mit diesem Stand vergleichen."
            )
            // Only drafts in status "draft" or "ready" stay editable; any other status ends
            // editing and drops the preview.
            if (remote.status !in setOf("draft", "ready")) mutable.value = state.value.copy(editing = false, preview = null)
        }
    }

    /**
     * Refused while busy, while there are unsaved edits or while a write is unconfirmed, so a new
     * draft never replaces pending input.
     */
    fun create() {
        if (state.value.busy || state.value.dirty || state.value.uncertain) return
        // payload and original start equal, so a new draft begins without changes.
        val default = JSONObject(forgeEmpty()).put("schema_version", 4).toString()
        mutable.value = state.value.copy(
            draft = null, editing = true, payload = default, original = default,
            item = null, reason = "", preview = null
        )
    }

    /**
     * The list entry supplies only the id; the full draft comes from the server.
     */
    fun select(d: WorkshopDraft) {
        if (state.value.busy || state.value.dirty) return
        run {
            val response = WorkshopParser.draft(
                JSONObject(repo.request(it, "/drafts/${d.id}"))
            )
            // Editing is allowed only for status "draft" or "ready", and a successful fetch clears
            // uncertain.
            mutable.value = state.value.copy(
                draft = response,
                editing = response.status in setOf("draft", "ready"),
                payload = response.payload, original = response.payload,
                item = null, reason = "", preview = null, uncertain = false
            )
        }
    }

    /**
     * Opens a published catalog version read-only.
     */
    fun view(i: WorkshopItem) {
        if (state.value.busy || state.value.dirty) return
        run {
            val response = WorkshopParser.item(
                JSONObject(repo.request(it, "/catalog/${i.id}/versions/${i.version}"))
            )
            // For version 3 this also fetches version 2 as previous; version 1 has no predecessor.
            val previous = if (i.version > 1) WorkshopParser.item(
                JSONObject(
                    repo.request(
                        it,
                        "/catalog/${i.id}/versions/${i.version - 1}"
                    )
                )
            ) else null
            mutable.value = state.value.copy(
                draft = null, editing = false, item = response, previous = previous,
                uncertain = false
            )
        }
    }

    /**
     * The key "_forge_payload" replaces the whole payload with value, while other keys set one
     * top-level field as a string.
     */
    fun change(key: String, value: String) {
        if (state.value.busy || state.value.uncertain) return
        val next = if (key == "_forge_payload") value
        else JSONObject(state.value.payload).put(key, value).toString()
        mutable.value = state.value.copy(payload = next, preview = null); rememberLocal()
    }

    /**
     * Toggles one component reference in the payload; matching on id and revision means a
     * reference to another revision is not removed here.
     */
    fun toggle(c: WorkshopComponent) {
        val s = state.value; if (s.busy || s.uncertain) return
        val p = JSONObject(s.payload)
        val arr = p.optJSONArray("components") ?: JSONArray()
        val list = (0 until arr.length()).map { arr.getJSONObject(it) }.toMutableList()
        val index = list.indexOfFirst { it.getString("component_id") == c.id && it.getInt("revision") == c.revision }
        if (index >= 0) {
            list.removeAt(index)
            // Removing a material reference also drops the materials entries with its material_id,
            // but that list is written back only for formats 3 and 4.
            if (c.kind == "material_reference") {
                val materialId = JSONObject(c.definition).getJSONObject("definition").getString("material_id")
                val materials = p.optJSONArray("materials")
                val kept = JSONArray()
                for (i in 0 until (materials?.length() ?: 0)) {
                    val entry = materials!!.getJSONObject(i)
                    if (entry.getString("material_id") != materialId) kept.put(entry)
                }
                if (p.optInt("schema_version") in setOf(3, 4)) p.put("materials", kept)
            }
        } else {
            // A reference to the same component with a different revision blocks the add without a
            // message.
            if (list.any { it.getString("component_id") == c.id }) return
            // Only one non-material base component is allowed; references whose id is missing from
            // the loaded components are not counted.
            if (c.kind != "material_reference" && list.any { ref ->
                s.components.any { it.id == ref.getString("component_id") && it.kind != "material_reference" }
            }) {
                mutable.value = s.copy(message = "Zuerst das bisherige Grundprofil ausdrücklich entfernen. Materialreferenzen bleiben kombinierbar.")
                return
            }
            list.add(c.reference())
        }
        // The check uses the saved draft's format, not the edited payload, so only drafts already
        // stored as format 2 keep at least one component.
        if (list.isEmpty() && s.draft?.payload?.let { JSONObject(it) }?.optInt("schema_version") == 2) {
            mutable.value = s.copy(message = "Mindestens einen Baustein für Format 2 beibehalten.")
            return
        }
        // Over 32 references the change is dropped without a message.
        if (list.size > 32) return
        // Format 3/4 ersetzt nur die Komponentenliste; alles andere fällt auf Format 2 zurück
        // (ohne Komponenten ganz ohne Formatangabe).
        if (p.optInt("schema_version") in setOf(3, 4)) p.put("components", JSONArray(list))
        else {
            // Outside formats 3 and 4 the payload is rebuilt: for example, an untagged payload
            // with one reference becomes format 2, and with no references it loses both fields.
            p.remove("schema_version"); p.remove("components")
            if (list.isNotEmpty()) { p.put("schema_version", 2); p.put("components", JSONArray(list)) }
        }
        mutable.value = s.copy(payload = p.toString(), preview = null); rememberLocal()
    }

    /**
     * Only the four listed keys can be changed; anything else is ignored.
     */
    fun parameter(id: String, key: String, value: String) {
        val s = state.value
        if (s.busy || s.uncertain || key !in setOf("damage_dice_count", "damage_die_size", "damage_type", "weight_grams")) return
        val p = JSONObject(s.payload); val arr = p.optJSONArray("components") ?: return
        // Every reference with the given component id is updated.
        for (i in 0 until arr.length()) {
            val r = arr.getJSONObject(i); if (r.getString("component_id") != id) continue
            val parameters = r.optJSONObject("parameters") ?: JSONObject()
            // A blank value removes the key; damage_type is kept as text, and the others must
            // parse as an integer, otherwise the whole call returns with no change.
            if (value.isBlank()) parameters.remove(key)
            else if (key == "damage_type") parameters.put(key, value)
            else parameters.put(key, value.toIntOrNull() ?: return)
            r.put("parameters", parameters)
        }
        mutable.value = s.copy(payload = p.toString(), preview = null); rememberLocal()
    }

    /**
     * Must run inside run: the uncertain flag and the backup are set before sending, so a failure
     * leaves the state marked unconfirmed with the local copy saved.
     */
    private suspend fun write(t: String, path: String, body: JSONObject, method: String = "POST"): String {
        // Eine Schreibanfrage kann nach dem Senden scheitern. Bis die
        // Serverantwort vollständig verarbeitet wurde, behandeln wir den Stand als unsicher.
        mutable.value = state.value.copy(uncertain = true)
        rememberLocal()
        // If this throws, uncertain stays true; run's handlers keep or set that flag, and only a
        // reload through refresh clears it.
        val response = repo.request(t, path, body.toString(), method)
        mutable.value = state.value.copy(uncertain = false); return response
    }

    /**
     * Refused when a write is unconfirmed or workshopValid rejects the payload; busy is checked by
     * run.
     */
    fun save() {
        val s = state.value
        if (s.uncertain || !workshopValid(s.payload)) return
        run { t ->
            val payload = JSONObject(s.payload)
            val current = s.draft
            // A new draft is created with POST and expected_revision 0, and an existing one is
            // replaced with PUT against its revision.
            val method = if (current == null) "POST" else "PUT"
            val path = if (current == null) "/drafts" else "/drafts/${current.id}"
            val body = JSONObject().put("payload", payload)
                .put("expected_revision", current?.revision ?: 0)
            val response = write(t, path, body, method)
            val saved = WorkshopParser.draft(JSONObject(response))
            // The backup is dropped only after the server answer was parsed, and then the lists
            // are reloaded.
            forgetLocal()
            mutable.value = state.value.copy(
                draft = saved, payload = saved.payload, original = saved.payload,
                editing = true, preview = null, uncertain = false,
                message = "Serverstand gespeichert. Keine Operation erzwungen."
            )
            load(t)
        }
    }

    /**
     * Validation needs a saved draft with no unsaved or unconfirmed edits, so the preview matches
     * the stored revision.
     */
    fun preview() {
        val s = state.value
        val d = s.draft ?: return
        if (s.dirty || s.uncertain) return
        run { t ->
            val response = JSONObject(repo.request(t, "/drafts/${d.id}/validate", "{}", "POST"))
            // A revision mismatch throws IllegalArgumentException, which run treats like a
            // connection error and marks the state uncertain.
            require(response.getInt("revision") == d.revision)
            mutable.value = state.value.copy(
                preview = response.getJSONObject("payload").toString(), confirm = "publish"
            )
        }
    }

    /**
     * Only asks for confirmation; the request is sent by confirm().
     */
    fun prepareFinish() {
        val s = state.value
        if (!s.busy && !s.uncertain && !s.dirty && s.draft != null) {
            mutable.value = s.copy(confirm = "finish")
        }
    }

    /**
     * Unlike finish, discarding does not require the edits to be saved.
     */
    fun prepareDiscard() {
        if (!state.value.busy && !state.value.uncertain && state.value.draft != null) {
            mutable.value = state.value.copy(confirm = "discard")
        }
    }

    /**
     * Unsaved or unconfirmed edits first need the "leave" confirmation; otherwise one step goes
     * from editor or item to the list, and from the list clear() closes the workshop.
     */
    fun back() {
        val s = state.value
        if (s.busy) return
        if (s.dirty || s.uncertain) mutable.value = s.copy(confirm = "leave")
        else if (s.editing || s.item != null) mutable.value =
            s.copy(draft = null, editing = false, item = null, preview = null)
        else clear()
    }

    fun cancel() {
        if (!state.value.busy) mutable.value = state.value.copy(preview = null, confirm = null)
    }

    /**
     * Carries out whatever confirm holds; "leave" works locally, and the other actions need a
     * saved draft with no unconfirmed write.
     */
    fun confirm() {
        val s = state.value; if (s.busy) return
        // Leaving drops the backup and the local edit before reloading.
        if (s.confirm == "leave") {
            forgetLocal()
            mutable.value = s.copy(
                draft = null, editing = false, payload = "", original = "", item = null,
                confirm = null, uncertain = false,
            )
            // The reload clears the message as it starts, so the notice is set after it.
            refresh()
            mutable.value = state.value.copy(
                message = "Lokale Eingaben geschlossen. Vor einem neuen Entwurf die Serverliste prüfen."
            )
            return
        }
        if (s.uncertain) return; val d = s.draft ?: return
        // Publishing needs a reason accepted by catalogReason; the action name becomes the last
        // path segment, e.g. "/drafts/{id}/discard".
        if (s.confirm == "publish" && !catalogReason(s.reason)) return; val action = s.confirm ?: return
        // Uses s and d from before the launch; the confirmation is cleared as soon as the job
        // starts.
        run { t ->
            mutable.value = state.value.copy(confirm = null)
            val body = JSONObject().put("expected_revision", d.revision)
            if (action == "finish") body.put("confirm_finish", true)
            // An image in the payload needs its own consent flag for publication.
            if (action == "publish" && !JSONObject(s.payload).isNull("image_id")) {
                body.put("confirm_image_publication", true)
            }
            // A publish request sends the base version, a fresh random request_id, the consent
            // flag and the trimmed reason.
            if (action == "publish") body.put("expected_version", d.base)
                .put("request_id", UUID.randomUUID().toString())
                .put("confirm_publish", true).put("reason", s.reason.trim())
            // The answer is not parsed; the action counts as done once write returns, and the
            // editor is then closed.
            write(t, "/drafts/${d.id}/$action", body)
            forgetLocal()
            mutable.value = state.value.copy(
                draft = null, editing = false, payload = "", original = "", preview = null,
                message = when (action) {
                    "publish" -> "Veröffentlicht. Keine automatische Kampagnenzulassung oder Vergabe."
                    "finish" -> "Privates Item fertiggestellt. Nur für dich sichtbar."
                    else -> "Entwurf verworfen."
                }
            )
            load(t)
        }
    }

    /**
     * Only items marked own can be continued, by creating a new draft from the given catalog
     * version and opening it for editing.
     */
    fun followup() {
        val i = state.value.item ?: return; if (!i.own || state.value.uncertain) return
        run { t ->
            val created = JSONObject(
                write(
                    t, "/catalog/${i.id}/drafts", JSONObject()
                        .put("expected_version", i.version)
                )
            )
            val d = WorkshopParser.draft(created)
            mutable.value = state.value.copy(
                draft = d, editing = true, payload = d.payload,
                original = d.payload, item = null, previous = null, reason = ""
            )
            load(t)
        }
    }

    private suspend fun runRequest(
        token: String,
        block: suspend (String) -> Unit
    ) {
        // Results are only applied while no newer generation has started.
        val started = generation
        try {
            block(token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (started == generation) if (e is ApiException && e.status == 401) {
                clear()
                expired()
            } else {
                val rejected = e is ApiException && setOf(400, 403, 404, 409, 413, 422, 429).contains(e.status)
                mutable.value = state.value.copy(
                    confirm = null,
                    preview = null,
                    uncertain = if (rejected) false else state.value.uncertain,
                    message = if (e is ApiException && e.status == 429)
                        "Zu viele Anfragen. Bitte später erneut versuchen."
                    else
                        "Serveranfrage fehlgeschlagen. Eingaben bleiben erhalten; Serverstand prüfen."
                )
            }
        }
        finally {
            if (started == generation) mutable.value = state.value.copy(busy = false)
        }
    }

    private suspend fun saveDraft(
        token: String,
        s: WorkshopState
    ) {
        val item = JSONObject().put("payload", JSONObject(s.payload))
        val draft = s.draft
        if (draft != null) item.put("expected_revision", draft.revision)
            .put("item_format", JSONObject(s.payload).optInt("schema_version", 1))
        val endpoint = if (draft == null) "/drafts" else "/drafts/${draft.id}"
        val method = if (draft == null) "POST" else "PATCH"
        val saved = WorkshopParser.draft(JSONObject(write(token, endpoint, item, method)))
        mutable.value = state.value.copy(
            draft = saved,
            payload = saved.payload,
            original = saved.payload,
            message = "Privater Entwurf gespeichert."
        )
        forgetLocal()
        load(token)
    }
}

private class WorkshopDraftFunction : (JSONObject) -> WorkshopDraft {
    override fun invoke(json: JSONObject) = WorkshopParser.draft(json)
}

private class WorkshopItemFunction : (JSONObject) -> WorkshopItem {
    override fun invoke(json: JSONObject) = WorkshopParser.item(json)
}

private class WorkshopComponentFunction : (JSONObject) -> WorkshopComponent {
    override fun invoke(json: JSONObject) = WorkshopParser.component(json)
}

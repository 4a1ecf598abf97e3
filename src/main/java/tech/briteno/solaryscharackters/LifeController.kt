/*
 * Manages the state of one campaign screen with message, group-message, NPC catalog, shared-note
 * and record sections, publishing it as a single StateFlow of LifeState that each change replaces
 * with a copy. Every server call goes through run, which keeps at most one job alive, cancels the
 * previous one and uses a generation counter so only the latest job may report errors or clear the
 * busy flags. open, section and select load data; edit, note and compose stage input in fields
 * under a pending action; save, confirm, read and relationship send writes and then reload.
 * Message and group drafts are mirrored into an optional MessageDraftStore, so a send whose result
 * never arrived is noticed at the next compose.
 */
package tech.briteno.solaryscharackters

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * token supplies the bearer, and a null token makes every run call do nothing; expired is called
 * after a 401 and lost receives the campaign id after a 403 or 404.
 */
class LifeController(
    private val scope: CoroutineScope,
    private val api: LifeRepository,
    private val campaigns: CampaignRepository,
    private val token: () -> String?,
    private val expired: () -> Unit,
    private val lost: (String) -> Unit,
) {
    private val mutable = MutableStateFlow(LifeState())
    private var job: Job? = null
    /**
     * Raised by clear and by each run call; a running job compares it with the value it captured
     * to learn whether it still owns the state.
     */
    private var generation = 0
    /**
     * Stays null until attachMessageDrafts is called, and until then the safe calls skip every
     * draft save, restore and discard.
     */
    private var draftStore: MessageDraftStore? = null
    val state: StateFlow<LifeState> = mutable.asStateFlow()

    fun attachMessageDrafts(store: MessageDraftStore) {
        draftStore = store
    }

    private fun draftKey(): String? {
        val current = state.value
        val campaign = current.campaign ?: return null
        // A key exists only in the messages and group sections, and only after load has set myId,
        // e.g. "<endpoint>|u1|c7|group".
        if (current.myId.isBlank() || current.section !in setOf("messages", "group")) return null
        return "${BetaEndpoint.current}|${current.myId}|${campaign.id}|${current.section}"
    }

    /**
     * Returns true when nothing message-like is pending, and also when no store is attached;
     * returns false when no key can be built or the store throws, and save treats false as a
     * reason not to send.
     */
    private fun retainMessage(attempted: Boolean = false): Boolean {
        val current = state.value
        if (current.pending !in setOf("message", "group")) return true
        val key = draftKey() ?: return false
        return try {
            draftStore?.save(
                key,
                JSONObject()
                    .put("body", current.fields?.get("body").orEmpty())
                    .put("attempted", attempted)
                    .toString(),
            )
            true
        } catch (e: Exception) {
            mutable.value = state.value.copy(error = "Lokale Entwurfssicherung fehlgeschlagen. Vor Verlassen Text sichern.")
            false
        }
    }

    fun clear() {
        // Raising generation before cancelling makes the cancelled job's finally block skip its
        // flag reset, so it cannot touch the fresh empty state.
        generation += 1
        job?.cancel()
        mutable.value = LifeState()
    }

    fun open(c: Campaign) {
        clear()
        mutable.value = LifeState(campaign = c)
        reload()
    }

    fun section(value: String) {
        // Switching sections is refused while loading, saving or while edits are unsaved.
        if (state.value.loading || state.value.saving || state.value.dirty) return
        // offset goes back to 0 so the new section loads from its first page.
        mutable.value = state.value.copy(section = value, rows = emptyList(), selected = null, notes = emptyList(), recipient = null, fields = null, offset = 0)
        reload()
    }

    private fun run(write: Boolean = false, block: suspend (String) -> Unit) {
        val bearer = token() ?: return
        // `&&` binds tighter than `||`, so uncertain blocks only writes, while any running load or
        // save blocks every request.
        if (state.value.saving || state.value.loading || write && state.value.uncertain) return
        val current = state.value
        val attempt = ++generation
        job?.cancel()
        // Reads raise loading and writes raise saving, so the UI can tell them apart; any old
        // error is cleared.
        mutable.value = current.copy(loading = !write, saving = write, error = null)
        job = scope.launch {
            try {
                block(bearer)
                currentCoroutineContext().ensureActive()
            } catch (cause: CancellationException) {
                // Cancellation is rethrown instead of being shown as a load or send error.
                throw cause
            } catch (cause: Exception) {
                // a newer request has taken over; its outcome owns the state
                if (attempt != generation) return@launch
                when {
                    cause is ApiException && cause.status == 401 -> {
                        clear()
                        expired()
                    }
                    cause is ApiException && cause.status in setOf(403, 404) -> {
                        val campaign = state.value.campaign
                        // The campaign is read before clear, because clear wipes it and lost still
                        // needs its id.
                        clear()
                        campaign?.let { lost(it.id) }
                    }
                    else -> mutable.value = state.value.copy(
                        pending = null,
                        uncertain = write || state.value.uncertain,
                        error = if (write) "Serverstand prüfen, bevor du erneut sendest. Eingaben bleiben erhalten." else "Nicht geladen. Verbindung prüfen.",
                    )
                }
            } finally {
                // A superseded job leaves the flags alone, since they belong to the newer request.
                if (attempt == generation) mutable.value = state.value.copy(loading = false, saving = false)
            }
        }
    }

    /**
     * With no campaign open this throws; inside run that failure is caught as a plain exception
     * and shown as an error.
     */
    private fun base() = "/campaigns/${checkNotNull(state.value.campaign).id}"

    private suspend fun load(token: String, append: Boolean = false) {
        val current = state.value
        val id = checkNotNull(current.campaign).id
        val detail = campaigns.detail(token, id)
        // Appending continues from the stored offset; any other load starts again at 0.
        val offset = if (append) current.offset else 0
        // Sections not listed are sent as record kinds; the catalog path is not campaign-scoped
        // and shared notes are not paged.
        val path = when (current.section) {
            "messages" -> "${base()}/messages?offset=$offset"
            "group" -> "${base()}/group-messages?offset=$offset"
            "catalog" -> "/npc-catalog?offset=$offset"
            "shared" -> "${base()}/shared-npc-notes"
            else -> "${base()}/records?kind=${current.section}&offset=$offset"
        }
        val chunk = LifeParser.rows(api.request(token, path))
        val myId = JSONObject(api.request(token, "/auth/me")).getString("id")
        val members = mutableListOf<CampaignMember>()
        if (current.section == "messages" || current.section == "npc") {
            var memberOffset = 0
            // Pages are fetched while a page holds exactly 50 contacts: 50, 50 and 12 make three
            // requests and 112 members, while an exact 100 needs a third, empty request.
            do {
                val roots = JSONArray(api.request(token, "${base()}/message-contacts?offset=$memberOffset"))
                val page = (0 until roots.length()).map {
                    roots.getJSONObject(it).let { root -> CampaignMember(root.getString("id"), root.getString("name"), "player", "") }
                }
                members += page
                memberOffset += page.size
            } while (page.size == 50)
        }
        currentCoroutineContext().ensureActive()
        // distinctBy keeps the first copy, so a row already shown wins over the same id in the new
        // page.
        val rows = if (append) (current.rows + chunk).distinctBy { it.id } else chunk
        // The offset grows by the raw page size, not by the deduplicated count: offset 50 plus 50
        // rows gives 100, and more is true because the page was full; the caller is removed from
        // members.
        mutable.value = state.value.copy(
            campaign = detail,
            rows = rows,
            members = members.filter { it.id != myId },
            myId = myId,
            uncertain = false,
            offset = offset + chunk.size,
            more = chunk.size == 50,
        )
        // The selection is re-pointed to the row with the same id in the shown rows, or cleared
        // when they lack it.
        current.selected?.let { old ->
            val fresh = rows.find { it.id == old.id }
            mutable.value = state.value.copy(selected = fresh)
            if (fresh != null && current.section in setOf("npc", "session")) loadNotes(token, fresh)
        }
    }

    fun reload(append: Boolean = false) = run { load(it, append) }

    private suspend fun loadNotes(token: String, row: LifeRow) {
        val path = "${base()}/records/${row.id}"
        val notes = LifeParser.rows(api.request(token, "$path/notes"))
        val history = LifeParser.rows(api.request(token, "$path/note-history"))
        val relations = mutableMapOf<String, Int>()
        // Relations are only requested for NPC rows and only when the user is the campaign's DM.
        if (row.kind == "npc" && state.value.campaign?.isDm == true) {
            val values = JSONArray(api.request(token, "$path/relations"))
            repeat(values.length()) {
                values.getJSONObject(it).let { relation -> relations[relation.getString("member_id")] = relation.getInt("stage") }
            }
        }
        currentCoroutineContext().ensureActive()
        mutable.value = state.value.copy(notes = notes, history = history, relations = relations)
    }

    fun select(r: LifeRow) {
        if (state.value.dirty || state.value.saving || state.value.loading) return
        mutable.value = state.value.copy(selected = r, notes = emptyList(), history = emptyList(), fields = null)
        // Notes load through run as a read, so loading is raised and other requests wait.
        if (state.value.section in setOf("npc", "session")) run { loadNotes(it, r) }
    }
    fun recipient(m: CampaignMember) { if (!state.value.saving) mutable.value = state.value.copy(recipient = m) }
    fun edit(create: Boolean = false) {
        val snapshot = state.value
        if (snapshot.saving || snapshot.uncertain) return
        val campaign = snapshot.campaign ?: return
        if (!campaign.isDm) return
        // Editing needs a selected row with data; creating uses an empty NPC template or a session
        // template with the current date and completed "false".
        val values = if (!create) {
            val row = snapshot.selected ?: return
            row.data ?: return
        } else if (snapshot.section == "npc") mapOf("name" to "", "description" to "")
        else mapOf("title" to "", "date" to SessionDate.now(), "description" to "", "completed" to "false")
        // Clearing selected on create is what later makes save POST a new record instead of
        // PATCHing one.
        mutable.value = snapshot.copy(
            selected = if (create) null else snapshot.selected,
            fields = values,
            dirty = false,
            noteId = null,
            pending = "record",
        )
    }
    /**
     * With no row this starts a new note with noteId null and version 0; with a row it copies body
     * and version for a PATCH.
     */
    fun note(row: LifeRow? = null) { if (state.value.saving) return; mutable.value = state.value.copy(fields = mapOf("body" to row?.data?.get("body").orEmpty(), "publish" to "false"), dirty = false, noteId = row?.id, noteVersion = row?.version ?: 0, pending = "note") }
    fun compose() {
        val current = state.value
        if (current.saving || current.loading || current.uncertain) return
        // An unreadable stored draft or a failing store counts as no draft.
        val storedDraft = runCatching { draftKey()?.let { draftStore?.restore(it)?.let(::JSONObject) } }.getOrNull()
        // An attempted draft means an earlier send may have arrived, so composing is refused
        // instead of offering a silent resend.
        if (storedDraft?.optBoolean("attempted") == true) {
            mutable.value = state.value.copy(
                error = "Vorheriges Sendeergebnis unklar. Nachrichtenverlauf zuerst kontrollieren; keine automatische Wiederholung.",
            )
            return
        }
        val retained = storedDraft?.optString("body").orEmpty()
        mutable.value = state.value.copy(
            recipient = null,
            fields = mapOf("body" to retained),
            dirty = retained.isNotBlank(),
            pending = if (state.value.section == "group") "group" else "message",
        )
    }
    fun discardStoredMessage() {
        // Unlike discard, this removes the stored draft whatever is pending, which is needed after
        // compose refused and left pending unset.
        draftKey()?.let { draftStore?.discard(it) }
        discard()
    }
    fun change(k: String, v: String) {
        if (state.value.saving) return
        mutable.value = state.value.copy(fields = state.value.fields.orEmpty() + (k to v), dirty = true)
        // Every keystroke saves the draft; a failed save shows an error but keeps the edit.
        retainMessage()
    }
    fun discard() {
        if (state.value.saving) return
        if (state.value.pending in setOf("message", "group")) draftKey()?.let { draftStore?.discard(it) }
        mutable.value = state.value.copy(fields = null, dirty = false, noteId = null, pending = null)
    }
    fun prepare(action: String) { if (!state.value.saving && !state.value.uncertain) mutable.value = state.value.copy(pending = action) }
    /**
     * Unlike discard, cancel keeps the stored draft and noteId.
     */
    fun cancel() { if (!state.value.saving) mutable.value = state.value.copy(fields = null, dirty = false, pending = null) }

    fun save() {
        val current = state.value
        val fields = current.fields ?: return
        val pending = current.pending ?: return
        val body = JSONObject()
        var method = "POST"
        // A missing selection or recipient hits `return` inside the when, so save exits without a
        // request or message.
        val path = when (pending) {
            "note" -> {
                body.put("body", fields["body"]).put("publish", fields["publish"] == "true")
                    .put("confirm", fields["publish"] == "true")
                val note = current.noteId
                "${base()}/records/${current.selected?.id ?: return}/notes${note?.let { "/$it".also { method = "PATCH" } }.orEmpty()}".also {
                    if (note == null) body.put("request_id", UUID.randomUUID()) else body.put("expected_version", current.noteVersion)
                }
            }
            "message" -> {
                body.put("request_id", UUID.randomUUID()).put("recipient_id", current.recipient?.id ?: return)
                    .put("body", fields["body"])
                "${base()}/messages"
            }
            "group" -> {
                body.put("request_id", UUID.randomUUID()).put("body", fields["body"])
                    .put("confirm_campaign_visible", true)
                "${base()}/group-messages"
            }
            else -> {
                // Blank numeric fields are left out; a non-integer stops the save with an error
                // before any request.
                val numericFields = setOf("strength", "dexterity", "constitution", "intelligence", "wisdom", "charisma", "hp_current", "hp_max")
                val data = JSONObject()
                fields.forEach { (key, rawValue) ->
                    when (key) {
                        in numericFields -> if (rawValue.isNotBlank()) {
                            val number = rawValue.toIntOrNull()
                            if (number == null) {
                                mutable.value = current.copy(error = "Bitte ganze Zahlen eingeben.")
                                return
                            }
                            data.put(key, number)
                        }
                        "game_days" -> try {
                            val days = JSONArray(rawValue)
                            val unique = mutableSetOf<Int>()
                            for (index in 0 until days.length()) {
                                // "[1,2]" passes; "[2,2]", "[0]" or "[\"1\"]" throw and end in the
                                // error below.
                                val day = days.get(index) as? Int ?: throw IllegalArgumentException()
                                require(day > 0 && unique.add(day))
                            }
                            data.put(key, days)
                        } catch (_: Exception) {
                            mutable.value = current.copy(error = "Spieltage als eindeutige positive Nummern, z. B. [1,2].")
                            return
                        }
                        "completed" -> data.put(key, rawValue == "true")
                        "date" -> {
                            val encoded = SessionDate.encode(rawValue) ?: kotlin.run {
                                mutable.value = current.copy(error = "Bitte Datum und Uhrzeit als TT.MM.JJJJ HH:MM eingeben.")
                                return
                            }
                            data.put(key, encoded)
                        }
                        else -> data.put(key, rawValue)
                    }
                }
                body.put("data", data)
                // A selected record is PATCHed with its version; otherwise a POST with a
                // request_id goes to the section's collection.
                current.selected?.also { body.put("expected_version", it.version); method = "PATCH" }?.let { "${base()}/records/${it.id}" }
                    ?: body.put("request_id", UUID.randomUUID()).let { "${base()}/records/${current.section}" }
            }
        }
        // The key is taken before the request, so the same draft is discarded even if the state
        // changes while sending.
        val messageDraftKey = pending.takeIf { it == "message" || it == "group" }?.let { draftKey() }
        // The attempted flag is stored before sending; if it cannot be stored, nothing is sent.
        if (messageDraftKey != null && !retainMessage(attempted = true)) return
        run(write = true) {
            api.request(it, path, body.toString(), method)
            currentCoroutineContext().ensureActive()
            // The draft is removed only after the server answered, so a failed or cut-off send
            // leaves the attempted flag for compose to warn about.
            messageDraftKey?.let { key -> draftStore?.discard(key) }
            mutable.value = state.value.copy(fields = null, dirty = false, pending = null)
            // The reload after a write also resets uncertain to false.
            load(it)
        }
    }

    fun confirm() {
        val current = state.value
        val row = current.selected ?: return
        val pending = current.pending ?: return
        val body = JSONObject()
        // "import" posts the selected row as a revision id; any other pending value becomes a
        // record action path carrying expected_version and the reason field, empty when absent.
        val path = if (pending == "import") {
            body.put("request_id", UUID.randomUUID()).put("revision_id", row.id)
            "${base()}/npc-import"
        } else {
            body.put("expected_version", row.version).put("confirm", true)
                .put("reason", current.fields?.get("reason").orEmpty())
            "${base()}/records/${row.id}/$pending"
        }
        run(write = true) { token ->
            api.request(token, path, body.toString(), "POST")
            currentCoroutineContext().ensureActive()
            mutable.value = state.value.copy(fields = null, dirty = false, pending = null)
            load(token)
        }
    }
    /**
     * Marking read counts as a write, so it is blocked while a write is uncertain.
     */
    fun read(r: LifeRow) = run(write = true) { api.request(it, "${base()}/messages/${r.id}/read", "{}", "POST"); load(it) }
    fun relationship(member: CampaignMember, stage: Int) {
        val row = state.value.selected ?: return
        run(write = true) { token ->
            val path = "${base()}/records/${row.id}/relations"
            val relations = JSONArray(api.request(token, path))
            // The member's current version is looked up first and stays 0 when no relation exists
            // yet.
            var version = 0
            repeat(relations.length()) { if (relations.getJSONObject(it).getString("member_id") == member.id) version = relations.getJSONObject(it).getInt("version") }
            api.request(token, "$path/${member.id}", JSONObject().put("expected_version", version).put("stage", stage).toString(), "PUT")
            // Only notes and relations reload, for the row captured when the call was made.
            loadNotes(token, row)
        }
    }
}

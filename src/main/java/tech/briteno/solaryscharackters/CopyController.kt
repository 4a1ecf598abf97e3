/*
 * Drives the campaign-copy screen by holding one CopyState in a StateFlow, which every action
 * replaces with an updated copy. Actions check the loading, saving and uncertain flags, change the
 * state and then call refresh; refresh launches load, which fetches the archive, the copy list or
 * one copy's detail, depending on the state. Writes run through write and writeCopy: a repository
 * call returns a copy id, and then load reloads that copy. A generation counter, raised by clear
 * and back, lets finished coroutines find out that they are stale and drop their results. A 401
 * clears the state and calls expired, and a 403 or 404 clears it and passes the campaign id to
 * onAccessLost.
 */
package tech.briteno.solaryscharackters

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The originals function returns the user's source characters for a credential, token returns the
 * current credential or null, and expired is called after a 401 has cleared the state.
 */
class CopyController(
    private val scope: CoroutineScope,
    private val repo: CopyRepository,
    private val originals: suspend (String) -> List<BritenoCharacter>,
    private val token: () -> String?,
    private val expired: () -> Unit,
) {
    /**
     * failure calls this with the campaign id after a 403 or 404 has already cleared the state;
     * the default does nothing, so callers assign it after construction.
     */
    var onAccessLost: (String) -> Unit = { _: String -> }

    /**
     * This is the only writer of state; each change replaces the whole value with a copy of the
     * current one.
     */
    private val mutable = MutableStateFlow(CopyState())
    val state: StateFlow<CopyState> = mutable.asStateFlow()

    /**
     * Each launched job captures this value as target and ignores its result or error once it
     * differs; for example, a load started at 3 that finishes after back has raised the value to 4
     * changes nothing.
     */
    private var generation = 0
    /**
     * Holds the most recently launched job so that clear and back can cancel it; refresh,
     * assignment and write each overwrite it.
     */
    private var job: Job? = null
    /**
     * Sent as request_id by assign; only assignment() replaces it, so repeated assign calls within
     * one assignment flow send the same key.
     */
    private var assignmentKey = UUID.randomUUID().toString()

    /**
     * Without a token, this throws ApiException(401) before any request is made; a 401 from the
     * repository clears the state and calls expired, and every error is rethrown to the caller.
     */
    suspend fun image(id: String): String = (token() ?: throw ApiException(401)).let {
        try {
            repo.image(it, id)
        } catch (error: Exception) {
            if (error is ApiException && error.status == 401) {
                clear()
                expired()
            }
            throw error
        }
    }

    /**
     * A 401, 403 or 404 goes to failure as a non-write, which clears the state and notifies; other
     * statuses and non-API exceptions are only rethrown, and the state stays unchanged.
     */
    suspend fun usage(row: CampaignCopy, suffix: String, body: String?): String = (token() ?: throw ApiException(401)).let {
        try {
            repo.usage(it, row.campaignId, row.id, suffix, body)
        } catch (error: Exception) {
            if (error is ApiException && error.status in setOf(401, 403, 404)) {
                failure(error, row.campaignId, false)
            }
            throw error
        }
    }

    /**
     * Same error handling as usage.
     */
    suspend fun returnCall(row: CampaignCopy, body: String?): String = (token() ?: throw ApiException(401)).let {
        try {
            repo.returnRevived(it, row.campaignId, row.id, body)
        } catch (error: Exception) {
            if (error is ApiException && error.status in listOf(401, 403, 404)) {
                failure(error, row.campaignId, false)
            }
            throw error
        }
    }

    /**
     * Same error handling as usage.
     */
    suspend fun progressionCall(row: CampaignCopy, body: String?): String = (token() ?: throw ApiException(401)).let {
        try {
            repo.progression(it, row.campaignId, row.id, body)
        } catch (error: Exception) {
            if (error is ApiException && error.status in listOf(401, 403, 404)) {
                failure(error, row.campaignId, false)
            }
            throw error
        }
    }

    /**
     * The generation rises before the cancel, so a job finishing in between still fails its target
     * check; the new empty state has no campaign, so refresh does nothing until open or openCopy.
     */
    fun clear() {
        generation += 1
        job?.cancel()
        mutable.value = CopyState()
    }

    /**
     * Clearing first keeps jobs from the previous campaign out of the new state; with selected
     * null, refresh loads the copy list.
     */
    fun open(c: Campaign) {
        clear()
        mutable.value = CopyState(campaign = c)
        refresh()
    }

    /**
     * Because selected is set, the following refresh loads the detail, proposals and events for
     * row.id.
     */
    fun openCopy(c: Campaign, row: CampaignCopy) {
        clear()
        mutable.value = CopyState(campaign = c, selected = row)
        refresh()
    }

    /**
     * Ignored while saving, so a write in flight keeps the state it will update.
     */
    fun back() {
        if (state.value.saving) return
        // From an archive record (archiveId set), this returns to the archive list; from the list
        // itself (archiveId null), archiveMode becomes false and the view returns to the copies.
        if (state.value.archiveMode) {
            generation += 1
            job?.cancel()
            state.value.let {
                mutable.value = it.copy(
                    loading = false,
                    archiveMode = it.archiveId != null,
                    archiveRows = emptyList(),
                    archiveId = null,
                    archiveSelected = null,
                )
            }
            refresh()
            return
        }
        // Cancels any running load and clears loading, since refresh would otherwise return at its
        // loading guard.
        generation += 1
        job?.cancel()
        mutable.value = state.value.copy(loading = false)
        // From a selected copy or the assignment flow, this drops the detail, draft and death
        // confirmation and reloads the list; at list level, the whole state is cleared.
        if (state.value.selected != null || state.value.assigning) {
            state.value.let {
                mutable.value = it.copy(
                    selected = null,
                    proposals = emptyList(),
                    events = emptyList(),
                    originals = emptyList(),
                    assigning = false,
                    draft = null,
                    deathConfirm = false,
                    deathReason = "",
                )
            }
            refresh()
        } else {
            clear()
        }
    }

    fun refresh() {
        // Does nothing while saving or loading, or without a campaign or token; the selected id is
        // taken now, but load chooses its archive branch from the state at the time it runs.
        state.value.let { current ->
            if (current.saving || current.loading) return
            val campaign = current.campaign ?: return
            val credential = token() ?: return
            val target = generation
            mutable.value = current.copy(loading = true)
            job = scope.launch {
                try {
                    load(credential, campaign.id, current.selected?.id)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Errors from a load replaced by a newer generation are dropped, so they
                    // cannot overwrite newer state.
                    if (target == generation) failure(error, campaign.id, false)
                }
            }
        }
    }

    /**
     * Clears the previous copy's proposals and events before refresh takes the detail branch for
     * the new selection.
     */
    fun select(copy: CampaignCopy) {
        if (state.value.loading || state.value.saving) return
        mutable.value = state.value.copy(
            selected = copy,
            proposals = emptyList(),
            events = emptyList(),
            error = null,
        )
        refresh()
    }

    /**
     * Runs its own job instead of refresh; it sets loading to true, so refresh and the guarded
     * actions are blocked until the check and the originals fetch finish.
     */
    fun assignment() {
        state.value.let { current ->
            val campaign = current.campaign
            if (campaign == null) return
            if (current.loading || current.saving || current.uncertain) return
            val credential = token() ?: return
            // A new key per assignment flow means a new assignment is not taken for a retry of an
            // earlier one.
            assignmentKey = UUID.randomUUID().toString()
            mutable.value = current.copy(
                selected = null,
                proposals = emptyList(),
                events = emptyList(),
                assigning = true,
                source = null,
                inventory = false,
                equipment = false,
                loading = true,
                error = null,
                archiveMode = false,
                archiveRows = emptyList(),
                archiveId = null,
                archiveSelected = null,
            )
            val target = generation
            job = scope.launch {
                try {
                    val copies = pages { repo.list(credential, campaign.id, it) }
                    // For a DM, only copies with canPropose count toward the limit; for other
                    // users, every listed copy counts.
                    val mine = if (campaign.isDm) copies.filter { it.canPropose } else copies
                    // Only one living campaign character may be assigned at a time.
                    if (mine.any { it.activeAssignment }) {
                        // Setting assigning to false here makes a later assign() return without a
                        // request.
                        if (target == generation) {
                            mutable.value = state.value.copy(
                                loading = false,
                                assigning = false,
                                error = "Es besteht bereits ein lebender Kampagnencharakter. Erst nach endgültigem Tod kann ein anderer zugewiesen werden.",
                            )
                        }
                        return@launch
                    }
                    // Originals are fetched only when no active assignment exists;
                    // assignmentOptions checks chosen sources against them.
                    val rows = originals(credential)
                    if (target == generation) {
                        mutable.value = state.value.copy(originals = rows, loading = false)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (target == generation) failure(error, campaign.id, false)
                }
            }
        }
    }

    fun assignmentOptions(source: String?, inventory: Boolean, equipment: Boolean) {
        state.value.let { current ->
            if (current.loading || current.saving || current.uncertain) return
            // A source id that is not among the loaded originals becomes null, which makes assign
            // return early.
            val chosen = source?.takeIf { id -> current.originals.any { it.id == id } }
            mutable.value = current.copy(
                source = chosen,
                inventory = inventory,
                equipment = inventory && equipment,
            )
        }
    }

    /**
     * Requires a chosen source and an active assignment flow; the lambda returns the new copy's
     * id, which writeCopy then loads.
     */
    fun assign() {
        val source = state.value.source ?: return
        if (!state.value.assigning) return
        val payload = JSONObject()
            .put("source_character_id", source)
            .put("request_id", assignmentKey)
            .put("confirm_assignment", true)
            .put("include_inventory", state.value.inventory)
            .put("include_equipment", state.value.equipment)
            .toString()
        write { credential, campaign ->
            repo.assign(credential, campaign, payload).also { copy ->
                coroutineContext.ensureActive()
                mutable.value =
                    state.value.copy(selected = copy, originals = emptyList(), assigning = false)
            }.id
        }
    }

    /**
     * The check at 256 reads as (not canEdit and not canPropose), so editing is refused only on
     * non-living copies or when both permissions are missing.
     */
    fun edit() {
        val current = state.value
        val row = current.selected ?: return
        if (current.loading || current.saving || current.uncertain) return
        if (row.status != "living" || !row.canEdit && !row.canPropose) return
        mutable.value = current.copy(draft = CopyDraft(row), error = null)
    }

    /**
     * The key "reason" sets the draft's reason; every other key goes to the character's change.
     */
    fun change(key: String, value: String) {
        state.value.let { current ->
            if (current.loading || current.saving || current.uncertain) return
            val draft = current.draft ?: return
            mutable.value = current.copy(
                draft = if (key == "reason") draft.copy(reason = value) else draft.copy(character = draft.character.change(key, value)),
                error = null,
            )
        }
    }

    fun item(index: Int, item: CopyItem?) {
        state.value.let { current ->
            if (current.loading || current.saving || current.uncertain) return
            val draft = current.draft ?: return
            // The index must be in range, and a replacement must keep the id of the item it
            // replaces; for example, with three items index 3 is refused, as is a different id at
            // index 1, while null removes the item.
            val stable = index >= 0 &&
                index < draft.inventory.size &&
                (item == null || item.id == draft.inventory[index].id)
            if (!stable) return
            mutable.value = current.copy(
                draft = draft.copy(
                    inventory = draft.inventory.toMutableList().apply {
                        if (item == null) removeAt(index) else set(index, item)
                    },
                ),
                error = null,
            )
        }
    }

    fun cancelEdit() {
        if (state.value.saving) return
        mutable.value = state.value.copy(draft = null)
    }

    /**
     * A non-null draft.error() is shown without sending anything; payload gets true when the user
     * cannot edit, so the change becomes a proposal.
     */
    fun save() {
        state.value.let { current ->
            val draft = current.draft ?: return
            val row = current.selected ?: return
            if (row.status != "living" || !row.canEdit && !row.canPropose) return
            draft.error()?.let {
                mutable.value = current.copy(error = it)
                return
            }
            val payload = draft.payload(!row.canEdit)
            write { credential, campaign ->
                saveCopy(row, this@CopyController, payload, credential, campaign)
            }
        }
    }

    /**
     * Only editors of a living copy may decide, and only on pending proposals present in the
     * loaded list; approving also needs canApprove, while rejecting does not.
     */
    fun decide(p: CopyProposal, approve: Boolean, reason: String) {
        state.value.let { current ->
            val row = current.selected ?: return
            if (row.status != "living" || !row.canEdit) return
            if (p.status != "pending" || approve && !p.canApprove) return
            if (current.proposals.none { it.id == p.id }) return
            val note = reason.trim()
            // The trimmed reason must be 1 to 2000 UTF-16 characters; the copy's version goes
            // along as expected_version.
            if (note.length !in 1..2000) {
                mutable.value = current.copy(error = "Bitte eine Begründung mit 1–2000 Zeichen eingeben.")
                return
            }
            val payload = JSONObject()
                .put("expected_version", row.version)
                .put("decision", if (approve) "approve" else "reject")
                .put("reason", note)
                .toString()
            write { credential, campaign ->
                repo.decide(credential, campaign, row.id, p.id, payload)
                row.id
            }
        }
    }

    /**
     * Entering the archive drops the copy detail and the draft; with archiveId null, refresh loads
     * the archive list.
     */
    fun archive() {
        state.value.let { current ->
            if (current.loading || current.saving || current.uncertain) return
            mutable.value = current.copy(
                selected = null,
                proposals = emptyList(),
                events = emptyList(),
                originals = emptyList(),
                assigning = false,
                draft = null,
                error = null,
                archiveMode = true,
                archiveRows = emptyList(),
                archiveId = null,
                archiveSelected = null,
            )
            refresh()
        }
    }

    /**
     * Only records from the current list are accepted; with archiveId set and the rows cleared,
     * load fetches just that record's detail.
     */
    fun archiveSelect(record: DeathRecord) {
        state.value.let { current ->
            if (!current.archiveMode || current.loading || current.saving || current.uncertain) return
            if (current.archiveRows.none { it.id == record.id }) return
            mutable.value = current.copy(
                archiveId = record.id,
                archiveSelected = null,
                archiveRows = emptyList(),
                error = null,
            )
            refresh()
        }
    }

    /**
     * Only a DM who can edit a living copy, with no draft open, gets the confirmation, which
     * starts with an empty reason.
     */
    fun prepareDeath() {
        val current = state.value
        val row = current.selected ?: return
        if (current.campaign?.isDm != true || !row.canEdit || row.status != "living") return
        if (current.loading || current.saving || current.uncertain || current.draft != null) return
        mutable.value = current.copy(deathConfirm = true, deathReason = "", error = null)
    }

    fun deathReason(value: String) {
        if (!state.value.deathConfirm || state.value.saving || state.value.uncertain) return
        mutable.value = state.value.copy(deathReason = value)
    }

    fun cancelDeath() {
        if (state.value.saving) return
        mutable.value = state.value.copy(deathConfirm = false, deathReason = "")
    }

    fun confirmDeath() {
        val current = state.value
        val row = current.selected ?: return
        if (!current.deathConfirm || current.campaign?.isDm != true || !row.canEdit) return
        if (row.status != "living" || current.saving || current.loading || current.uncertain) return
        // Counts code points of the trimmed reason, so a surrogate pair counts once; it must be 1
        // to 2000.
        if (current.deathReason.trim().codePointCount(0, current.deathReason.trim().length) !in 1..2000) return
        // The confirmation closes before the write starts; the reason goes to declareDeath with
        // the copy's version.
        mutable.value = current.copy(deathConfirm = false, deathReason = "")
        write { credential, campaign ->
            repo.declareDeath(credential, campaign, row.id, row.version, current.deathReason)
            row.id
        }
    }

    /**
     * Needs a DM, a record that is not yet resurrected and a known subjectVersion; org.json's
     * JSONObject throws if body is not a JSON object.
     */
    fun resurrect(body: String) {
        val current = state.value
        val record = current.archiveSelected ?: return
        if (current.campaign?.isDm != true ||
            record.resurrected ||
            record.subjectVersion == null ||
            current.saving ||
            current.loading ||
            current.uncertain
        ) {
            return
        }
        val payload = JSONObject(body)
            .put("expected_version", record.subjectVersion)
            .put("confirm", true)
        write { credential, campaign ->
            repo.resurrect(credential, campaign, record.id, payload.toString())
            // The returned id is what writeCopy hands to load after the resurrection.
            record.copy?.id ?: ""
        }
    }

    private suspend fun load(
        credential: String,
        campaign: String,
        id: String?,
    ) {
        // Captures the generation first; every branch checks ensureActive and this value before
        // writing, and a successful write clears loading, saving and uncertain.
        val current = generation
        if (state.value.archiveMode) {
            val archiveId = state.value.archiveId
            // The archive list is paged only while no record is open; with a record open, only its
            // detail is fetched.
            val rows = if (archiveId == null) {
                pages { repo.archive(credential, campaign, it) }
            } else {
                emptyList()
            }
            val selected = archiveId?.let {
                repo.archiveDetail(credential, campaign, it)
            }
            coroutineContext.ensureActive()
            if (current != generation) return
            // Users who are not DMs may not receive npc records; require throws
            // IllegalArgumentException, which the callers' catch blocks pass to failure, where it
            // gets the fallback message.
            val allowed = state.value.campaign?.isDm == true || (
                rows.none { it.kind == "npc" } &&
                    selected?.kind != "npc"
            )
            require(allowed)
            mutable.value = state.value.copy(
                archiveRows = rows,
                archiveSelected = selected,
                loading = false,
                saving = false,
                uncertain = false,
            )
            return
        }
        if (id == null) {
            val copies = pages { repo.list(credential, campaign, it) }
            coroutineContext.ensureActive()
            if (current != generation) return
            mutable.value = state.value.copy(
                rows = copies,
                loading = false,
                saving = false,
                uncertain = false,
            )
            return
        }
        // The detail, proposals and events are fetched one after another; the draft is reset, so
        // an open edit closes once the reload lands.
        val detail = repo.detail(credential, campaign, id)
        val proposals = pages { repo.proposals(credential, campaign, id, it) }
        val events = pages { repo.events(credential, campaign, id, it) }
        coroutineContext.ensureActive()
        if (current != generation) return
        mutable.value = state.value.copy(
            selected = detail,
            proposals = proposals,
            events = events,
            draft = null,
            loading = false,
            saving = false,
            uncertain = false,
        )
    }

    /**
     * A 401 or a 403/404 clears the state and notifies; any other error keeps the state, ends
     * loading and saving and picks a message.
     */
    private fun failure(error: Exception, campaign: String, writing: Boolean) {
        if (error is ApiException && error.status == 401) {
            clear()
            expired()
            return
        }
        if (error is ApiException && error.status in setOf(403, 404)) {
            clear()
            onAccessLost(campaign)
            return
        }
        mutable.value = state.value.copy(
            loading = false,
            saving = false,
            uncertain = state.value.uncertain || writing,
            error = when {
                error is ApiException && error.status == 409 -> "Stand geändert oder bereits zugeordnet/entschieden. Serverstand prüfen."
                error is ApiException && error.status == 422 -> "Der Server hat die Angaben abgelehnt. Bitte Eingaben prüfen."
                writing -> "Speicherergebnis unklar. Zuerst Serverstand prüfen; nicht erneut absenden."
                else -> "Server nicht erreichbar. Erneut laden."
            },
        )
    }

    /**
     * The action receives the credential and campaign id and returns the id of the copy to reload;
     * it is refused while saving, loading or uncertain.
     */
    private fun write(
        action: suspend (String, String) -> String,
    ) {
        val current = state.value
        val campaign = current.campaign ?: return
        val credential = token() ?: return
        if (current.saving || current.loading || current.uncertain) return
        val target = generation
        mutable.value = current.copy(saving = true, error = null)
        job = scope.launch { writeCopy(action, credential, campaign, target, this@CopyController) }
    }

    // Fetches pages of 50 rows until a shorter page arrives.
    private suspend fun <T> pages(fetch: suspend (Int) -> List<T>): List<T> {
        val rows = mutableListOf<T>()
        while (true) {
            // The offset is the number of rows gathered so far; for example, pages of 50, 50 and
            // 12 use offsets 0, 50 and 100 and return 112 rows, while a last page of exactly 50
            // triggers one more fetch.
            val page = fetch(rows.size)
            rows += page
            if (page.size != 50) return rows
        }
    }

/** Edits the copy directly when allowed, otherwise proposes the change. */
suspend fun saveCopy(
    row: CampaignCopy,
    controller: CopyController,
    body: String,
    t: String,
    c: String
): String {
    // Either way, the row's id is returned so that writeCopy reloads that copy.
    if (row.canEdit) controller.repo.edit(t, c, row.id, body)
    else controller.repo.propose(t, c, row.id, body)
    return row.id
}

/** Runs one copy write and sequences a conflict refresh. */
suspend fun writeCopy(
    action: suspend (String, String) -> String,
    t: String,
    c: Campaign,
    target: Int,
    controller: CopyController
) {
    try {
        // After success, the returned id is loaded only if no clear or back happened meanwhile,
        // and a message confirms the server state.
        val id = action(t, c.id)
        if (target != controller.generation) return
        controller.load(t, c.id, id)
        controller.mutable.value = controller.state.value.copy(
            message = "Serverstand aktualisiert."
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Errors from a superseded write are ignored.
        if (target != controller.generation) return
        // These statuses count as known outcomes; any other error is passed as a write, which
        // marks the state uncertain.
        val handled = error is ApiException && error.status in listOf(
            401, 403, 404, 409, 422, 429
        )
        controller.failure(error, c.id, writing = !handled)
        // No reload when failure cleared the campaign (401, 403, 404) or for 422 and 429; a 409 or
        // an unknown error falls through to reload the server state.
        if (controller.state.value.campaign == null ||
            handled && (error as? ApiException)?.status != 409
        ) return
        try {
            // A successful reload resets uncertain through load; a failing reload goes to failure
            // as a write, which keeps the state uncertain.
            controller.load(t, c.id, controller.state.value.selected?.id)
            controller.mutable.value = controller.state.value.copy(
                proposals = emptyList(),
                saving = false,
                error = null,
                message = "Serverstand neu geladen. Prüfe Kopie, Anträge und " +
                    "Verlauf vor einer neuen Aktion."
            )
        } catch (reloadError: CancellationException) {
            throw reloadError
        } catch (reloadError: Exception) {
            controller.failure(reloadError, c.id, writing = true)
        }
    }
}

/** Loads the copies of a campaign from the repository. */
suspend fun loadCopies(
    controller: CopyController,
    t: String,
    c: Campaign,
    offset: Int
): List<CampaignCopy> = controller.repo.list(t, c.id, offset)
}

/**
 * Lets refresh be passed wherever a () -> Unit is expected.
 */
class CopyRefreshAction(
    private val controller: CopyController
) : () -> Unit {
    override fun invoke() =
        controller.refresh()
}

/**
 * Binds one copy, so callers pass only suffix and body to controller.usage.
 */
class CopyUsageLambda(
    private val controller: CopyController,
    private val copy: CampaignCopy
) : suspend (String, String?) -> String {
    override suspend fun invoke(suffix: String, body: String?): String =
        controller.usage(copy, suffix, body)
}

/**
 * Binds one copy, so callers pass only the body to controller.returnCall.
 */
class CopyReturnLambda(
    private val controller: CopyController,
    private val copy: CampaignCopy
) : suspend (String?) -> String {
    override suspend fun invoke(body: String?): String =
        controller.returnCall(copy, body)
}

/**
 * Binds one copy, so callers pass only the body to controller.progressionCall.
 */
class CopyProgressionLambda(
    private val controller: CopyController,
    private val copy: CampaignCopy
) : suspend (String?) -> String {
    override suspend fun invoke(body: String?): String =
        controller.progressionCall(copy, body)
}

/**
 * Binds no copy; id goes to controller.image unchanged and its result is returned.
 */
class CopyImageFunction(
    private val controller: CopyController
) : suspend (String) -> String {
    override suspend fun invoke(id: String): String =
        controller.image(id)
}

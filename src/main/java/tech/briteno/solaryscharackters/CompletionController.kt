/*
 * Drives a quest-completion view: open records the campaign, quest, role and viewed revision, then
 * refresh loads the completion rows through request, which runs one coroutine at a time and
 * publishes progress, results and errors on the state flow. A generation counter, raised by each
 * request and by clear, lets only the newest job change state. Writes (act, correct) and history
 * loads reload the rows afterward. A 401 clears state and calls expired; a 403 or 404 clears state
 * and passes the campaign id to onAccessLost.
 */
package tech.briteno.solaryscharackters

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CompletionController(
    private val scope: CoroutineScope,
    private val api: CompletionRepository,
    private val campaigns: CampaignRepository,
    private val token: () -> String?,
    private val expired: () -> Unit,
) {
    private val mutable = MutableStateFlow(CompletionState())
    val state: StateFlow<CompletionState> = mutable.asStateFlow()
    private var job: Job? = null
    /**
     * Raised by every request and every clear. A running job stores its error or resets the busy
     * flags only while its captured value still equals this counter.
     */
    private var generation = 0
    var onAccessLost: (String) -> Unit = {}

    fun clear() {
        generation += 1
        job?.cancel()
        mutable.value = CompletionState()
    }

    fun open(c: String, q: String, dm: Boolean, revision: Int) {
        clear()
        mutable.value = CompletionState(c, q, dm, revision)
        refresh()
    }

    /**
     * Throws CancellationException if the job was cancelled while the call was suspended, so a
     * cleared or superseded job never stores its result.
     */
    private suspend fun <T> checked(value: T): T {
        currentCoroutineContext().ensureActive()
        return value
    }

    private suspend fun load(token: String) {
        val current = mutable.value
        val campaignId = requireNotNull(current.campaignId)
        val questId = requireNotNull(current.questId)
        val role = checked(campaigns.detail(token, campaignId))
        // If the role, revision, quest id or user uniqueness checks below fail, they throw
        // IllegalArgumentException, which request turns into the generic load or save error.
        require(role.isDm == current.isDm)
        val rows = mutableListOf<QuestCompletion>(); val names = mutableMapOf<String, String>()
        if (!current.isDm) {
            val own = checked(api.own(token, campaignId, questId))
            require(own.revision == current.viewedRevision)
            rows += own
        } else {
            // Pages hold 50 entries; a shorter page ends the listing.
            var offset = 0
            // For 120 members the pages hold 50, 50 and 20 at offsets 0, 50 and 100, and the page
            // of 20 stops the loop.
            do { val page = checked(campaigns.members(token, campaignId, offset)); page.forEach { names[it.id] = it.username }; offset += page.size } while (page.size == 50)
            offset = 0
            do { val page = checked(api.members(token, campaignId, questId, offset)); rows += page; offset += page.size } while (page.size == 50)
            // Inactive rows whose user is no longer listed get a placeholder name, and putIfAbsent
            // keeps any name that is already there.
            rows.filterNot { it.active }.forEach { names.putIfAbsent(it.userId, "Früheres Mitglied") }
        }
        require(rows.all { it.questId == questId } && rows.map { it.userId }.distinct().size == rows.size)
        mutable.value = mutable.value.copy(rows = rows, names = names, ready = true)
    }

    private fun request(write: Boolean = false, action: suspend (String) -> Unit) {
        val token = token() ?: return
        // A call made while loading or saving is dropped, not queued.
        if (mutable.value.loading || mutable.value.saving) return
        // With generation 3, this job owns 4. A later clear or request moves the counter to 5, and
        // this job's outcome is then ignored.
        val expected = generation + 1; generation = expected
        mutable.value = mutable.value.copy(loading = !write, saving = write, ready = false, error = null)
        job = scope.launch { try { action(token) } catch (error: CancellationException) { throw error } catch (error: Exception) {
            if (expected != generation) return@launch
            // clear raises the generation, so the finally block leaves the fresh state untouched.
            if ((error as? ApiException)?.status == 401) { clear(); expired(); return@launch }
            val status = (error as? ApiException)?.status
            if (status == 403 || status == 404) { val campaignId = mutable.value.campaignId; clear(); if (campaignId != null) onAccessLost(campaignId); return@launch }
            mutable.value = mutable.value.copy(historyUser = null, history = emptyList(), rows = emptyList(), names = emptyMap(), ready = false, error = if (status == 403 || status == 404) "Quest oder Berechtigung nicht verfügbar. Zur Questliste zurückkehren." else if (status == 409) "Abschlussstand wurde geändert. Status neu laden; keine Aktion wird automatisch wiederholt." else if (write) "Speicherergebnis nicht bestätigt. Erst Status neu laden; nicht erneut senden." else "Abschlussstand nicht sicher geladen. Erneut laden; bei geändertem Freigabestand die Quest aus der Liste neu öffnen.")
        } finally { if (expected == generation) mutable.value = mutable.value.copy(loading = false, saving = false) } }
    }
    fun refresh() { if (mutable.value.questId != null) request { load(it) } }
    /**
     * A DM may only confirm a REPORTED row, and a player may only report a RELEASED row. The job
     * uses the snapshot taken before request, then reloads the rows.
     */
    fun act(user: String) { val current = mutable.value; if (!current.ready || current.loading || current.saving) return; val row = current.rows.singleOrNull { it.userId == user } ?: return; if (!row.active || row.status != if (current.isDm) CompletionStatus.REPORTED else CompletionStatus.RELEASED) return; request(write = true) { val campaignId = requireNotNull(current.campaignId); val questId = requireNotNull(current.questId); val response = checked(if (current.isDm) api.confirmState(it, campaignId, questId, row) else api.reportState(it, campaignId, questId, row)); require(response.userId == user); load(it) } }
    /**
     * Reloads the rows first, then pages through the full history. A DM filters by the chosen
     * user, while a player passes null.
     */
    fun history(user: String) { val current = mutable.value; if (!current.ready || current.rows.none { it.userId == user }) return; request { token -> load(token); val campaignId = requireNotNull(current.campaignId); val questId = requireNotNull(current.questId); val all = mutableListOf<QuestHistory>(); var offset = 0; do { val page = checked(api.history(token, campaignId, questId, if (current.isDm) user else null, offset)); all += page; offset += page.size } while (page.size == 50); mutable.value = mutable.value.copy(historyUser = user, history = all) } }
    /**
     * DM only. The trimmed reason must have 1 to 2000 characters, and the target must be allowed
     * for the row's current status. Any open history is dropped before the reload.
     */
    fun correct(user: String, target: CompletionStatus, reason: String) { val current = mutable.value; if (!current.ready || !current.isDm || reason.trim().length !in 1..2000) return; val row = current.rows.singleOrNull { it.userId == user } ?: return; if (!row.active || target !in correctionTargets(row.status)) return; request(write = true) { val campaignId = requireNotNull(current.campaignId); val questId = requireNotNull(current.questId); checked(api.correct(it, campaignId, questId, row, target, reason)); mutable.value = mutable.value.copy(historyUser = null, history = emptyList()); load(it) } }
}

/*
 * Drives the ability-action view for one spell target and publishes every change through a single
 * StateFlow. Calling open sets the target and loads, while submit and decide post a body, then
 * reload. The generation counter bumped by clear discards results from coroutines started earlier.
 * While busy is set, refresh and writes return without doing anything, and while uncertain is set,
 * writes are also refused. Failures with status 401, 403 or 404 reset all state and pass the
 * status to lost.
 */
package tech.briteno.solaryscharackters

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AbilityActionsController(
    private val scope: CoroutineScope,
    private val repo: AbilityActionsRepository,
    private val token: () -> String?,
    private val lost: (Int) -> Unit,
) {
    private val mutable = MutableStateFlow(AbilityActionsState())
    val state: StateFlow<AbilityActionsState> = mutable.asStateFlow()
    /**
     * Holds only the most recent launch, which is the one clear cancels.
     */
    private var job: Job? = null
    // Bumped on clear so results of requests started before it are dropped.
    private var generation = 0

    fun clear() {
        generation++
        job?.cancel()
        mutable.value = AbilityActionsState()
    }
    fun open(t: SpellTarget) { clear(); mutable.value = AbilityActionsState(t); refresh() }
    fun refresh(offset: Int = 0) {
        val t = state.value.target ?: return
        val tk = token() ?: return
        // Returns without effect while a load or write is running, so refresh during a write is
        // dropped.
        if (state.value.busy) return
        val g = generation
        // Clearing the view keeps the old page from showing while the new one loads.
        mutable.value = state.value.copy(busy = true, view = null)
        job = scope.launch {
            try {
                val v = repo.load(tk, t, offset)
                // Throws if the job was cancelled after load returned, so a cancelled job never
                // writes state.
                ensureActive()
                if (g == generation) mutable.value = state.value.copy(view = v, busy = false, uncertain = false)
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not reported as a load failure.
                throw e
            } catch (e: Exception) {
                if (g == generation) failure(e, false)
            }
        }
    }
    fun submit(o: AbilityOption, note: String) { val v = state.value.view ?: return; if (!state.value.busy && !state.value.uncertain) write("", AbilityActionsParser.request(v, o, note)) }
    fun decide(entry: AbilityActionEntry, decision: String, note: String) { val v = state.value.view ?: return; if (!state.value.busy && !state.value.uncertain) write("/${entry.id}/decision", AbilityActionsParser.decision(v, entry, decision, note)) }
    private fun write(path: String, body: String) {
        val t = state.value.target ?: return
        val tk = token() ?: return
        val g = generation
        mutable.value = state.value.copy(busy = true)
        job = scope.launch {
            try {
                repo.write(tk, t, path, body)
                // Reloads from offset 0 whatever page was shown before the write.
                val v = repo.load(tk, t, 0)
                ensureActive()
                if (g == generation) mutable.value = state.value.copy(view = v, busy = false, uncertain = false, message = "Serverstand aktualisiert. Ressourcen und Charakterbogen bei Bedarf neu laden.")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (g == generation) failure(e, true)
            }
        }
    }
    /**
     * For example, a write failing with 500 sets uncertain and clears view; a later failed refresh
     * keeps uncertain through the OR. Only a successful load or write resets it. A 404 instead
     * clears all state and calls lost(404).
     */
    private fun failure(e: Exception, write: Boolean) { if (e is ApiException && e.status in listOf(401, 403, 404)) { clear(); lost(e.status) } else mutable.value = state.value.copy(busy = false, view = null, uncertain = write || state.value.uncertain, message = if (write) "Ergebnis unklar oder Konflikt. Zuerst Serverstand und Verlauf prüfen, nicht blind wiederholen." else "Einsätze konnten nicht geladen werden.") }
}

/**
 * These helpers only forward their arguments to the controller.
 */
private fun decideAbilityAction(
    controller: AbilityActionsController,
    entry: AbilityActionEntry,
    first: String,
    second: String,
) = controller.decide(entry, first, second)

private fun submitAbilityOption(
    controller: AbilityActionsController,
    option: AbilityOption,
    text: String,
) = controller.submit(option, text)

private fun refreshAbilityActions(
    controller: AbilityActionsController,
    index: Int,
) = controller.refresh(index)

private fun loadAbilityActions(controller: SpellController) {
    controller.loadActions()
}

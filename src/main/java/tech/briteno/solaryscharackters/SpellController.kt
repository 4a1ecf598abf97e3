/*
 * Drives a spell-book screen by holding a SpellState in a StateFlow, loading the book for one
 * SpellTarget through SpellRepository, letting the user toggle known abilities and enter a reason,
 * and submitting that choice with save. open must come first, because refresh and save do nothing
 * without a target. clear resets everything and bumps a generation counter, so coroutines started
 * before it drop their results. Failures split by HTTP status: 401 ends the session through
 * expired, 403 and 404 report the campaign through onAccessLost, and other errors discard the
 * loaded book. An embedded AbilityActionsController shares the token and reports its own access
 * loss back through resourceAccessLost.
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

class SpellController(
    private val scope: CoroutineScope,
    private val repo: SpellRepository,
    private val token: () -> String?,
    private val expired: () -> Unit
) {
    private val mutable = MutableStateFlow(SpellState())
    val state: StateFlow<SpellState> = mutable.asStateFlow()
    var onAccessLost: (String) -> Unit = {}
    /**
     * Access loss reported by the actions controller applies to whichever target is open at that
     * moment; with no target it is ignored.
     */
    val actions = AbilityActionsController(scope, AbilityActionsApi(), token) { status ->
        mutable.value.target?.let { resourceAccessLost(it, status) }
    }
    private var job: Job? = null
    // Bumped on every clear so results of stale requests are ignored.
    private var generation = 0

    private fun failure(error: Exception, target: SpellTarget, write: Boolean) {
        // State is wiped before expired runs, so listeners never see a half-reset screen.
        if (error is ApiException && error.status == 401) {
            clear()
            expired()
            return
        }
        // onAccessLost fires only for targets that have a campaign; otherwise the screen is just
        // cleared.
        if (error is ApiException && error.status in listOf(403, 404)) {
            clear()
            target.campaign?.let(onAccessLost)
            return
        }
        // Any other error discards the book and selection. After a failed write, uncertain stays
        // set, which blocks choose and save until a successful refresh resets it.
        mutable.value = mutable.value.copy(
            book = null,
            selected = emptySet(),
            loading = false,
            saving = false,
            uncertain = write || mutable.value.uncertain,
            message = if (write) "Ergebnis unklar oder Stand geändert. Serverstand prüfen; einen Antrag zusätzlich unter Anträge kontrollieren. Nicht blind erneut senden." else "Zauberbuch konnte nicht geladen werden. Bitte erneut prüfen."
        )
    }

    fun open(target: SpellTarget) {
        clear()
        mutable.value = SpellState(target = target)
        refresh()
    }

    suspend fun loadOverview(target: SpellTarget): String {
        val bearer = token() ?: throw ApiException(401)
        return BritenoApi().itemRequest("${target.path()}/resources", bearer)
    }

    fun overviewAccessLost(target: SpellTarget, status: Int) {
        if (status == 401) expired() else target.campaign?.let(onAccessLost)
    }

    suspend fun loadResources(target: SpellTarget): String {
        // Throws IllegalArgumentException unless target is the one currently open, so a caller
        // cannot touch a previous target after switching.
        require(mutable.value.target == target)
        val bearer = token() ?: throw ApiException(401)
        return BritenoApi().itemRequest("${target.path()}/resources", bearer)
    }

    suspend fun writeResources(target: SpellTarget, body: String) {
        require(mutable.value.target == target)
        val bearer = token() ?: throw ApiException(401)
        BritenoApi().itemRequest("${target.path()}/resources/commands", bearer, body, "POST")
    }

    fun resourceAccessLost(target: SpellTarget, status: Int) {
        // Reports for a target that is no longer open are ignored.
        if (mutable.value.target != target) return
        clear()
        if (status == 401) expired() else target.campaign?.let(onAccessLost)
    }

    fun loadActions() {
        val target = mutable.value.target ?: return
        if (actions.state.value.target != target) actions.open(target) else actions.refresh()
    }

    fun refresh() {
        val current = mutable.value
        val target = current.target ?: return
        val bearer = token() ?: return
        // Skipped while a load or save is running. With no token it returns silently instead of
        // calling expired.
        if (current.loading || current.saving) return
        val scheduled = generation
        mutable.value = current.copy(book = null, selected = emptySet(), loading = true)
        job = scope.launch {
            try {
                val book = repo.load(bearer, target)
                // Throws if the job was cancelled during the load, so a cleared screen is not
                // overwritten.
                coroutineContext.ensureActive()
                if (scheduled == generation) mutable.value = mutable.value.copy(book = book, loading = false, uncertain = false)
            } catch (expectedCancellation: CancellationException) {
                throw expectedCancellation
            } catch (error: Exception) {
                if (scheduled == generation) failure(error, target, false)
            }
        }
    }

    fun choose(id: String) {
        val current = mutable.value
        val book = current.book ?: return
        if (current.loading || current.saving || current.uncertain) return
        // Deselecting is always allowed. Adding needs the id to be a known ability that
        // book.canAdd accepts alongside the current selection; unknown ids do nothing.
        if (id in current.selected) {
            mutable.value = current.copy(selected = current.selected - id)
        } else {
            val ability = book.known.firstOrNull { it.id == id } ?: return
            if (book.canAdd(ability, current.selected)) {
                mutable.value = current.copy(selected = current.selected + id)
            }
        }
    }

    fun reason(value: String) {
        // Input is capped at 2000 characters and frozen while a save runs.
        if (!mutable.value.saving) mutable.value = mutable.value.copy(reason = value.take(2000))
    }

    fun save() {
        val current = mutable.value
        val book = current.book ?: return
        val target = current.target ?: return
        val bearer = token() ?: return
        // Campaign targets require a non-blank reason. Readonly books and empty selections never
        // save.
        if (current.loading || current.saving || current.uncertain || current.selected.isEmpty() || book.mode == "readonly" || target.campaign != null && current.reason.trim().isEmpty()) return
        val scheduled = generation
        mutable.value = current.copy(saving = true)
        job = scope.launch {
            try {
                repo.add(bearer, target, book, current.selected, current.reason)
                // The book is reloaded after the write, and the new state drops selection and
                // reason. If add succeeds but this load throws, the error still goes down the
                // write-failure path and marks the result uncertain.
                val updated = repo.load(bearer, target)
                coroutineContext.ensureActive()
                if (scheduled == generation) {
                    mutable.value = SpellState(
                        target = target,
                        book = updated,
                        message = if (book.mode == "proposal") "Antrag gesendet. Die Auswahl ändert sich erst nach DM-Genehmigung. Status unter Anträge." else "Zauber dauerhaft festgelegt."
                    )
                }
            } catch (expectedCancellation: CancellationException) {
                throw expectedCancellation
            } catch (error: Exception) {
                if (scheduled == generation) {
                    failure(error, target, true)
                }
            }
        }
    }

    fun clear() {
        // Incrementing before cancelling means a coroutine whose request already finished sees a
        // different generation and discards its result.
        generation++
        job?.cancel()
        actions.clear()
        mutable.value = SpellState()
    }
}

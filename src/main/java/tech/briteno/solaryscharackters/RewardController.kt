/*
 * Drives a reward dialog. It keeps one RewardState in a StateFlow, loads offers together with
 * either the caller's own items or their characters for a RewardContext, and sends offers or
 * acceptances. Every load or write goes through request, which bumps a generation counter,
 * launches one job in the given scope and ignores the outcome of older generations. open, close
 * and clear reset the state and cancel the running job. clear also forgets the offer bodies kept
 * per context, so that a write with an unclear result can be resent unchanged.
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
import org.json.JSONObject

class RewardController(
    private val scope: CoroutineScope,
    private val api: RewardRepository,
    private val items: ItemRepository,
    private val characters: CharacterRepository,
    private val token: () -> String?,
    private val expired: () -> Unit,
) {
    /**
     * Raised by every reset and every request. A coroutine compares the value it captured with
     * this field to tell whether its result still belongs to the current state.
     */
    private var generation = 0
    private var job: Job? = null
    var verifyAccess: suspend (String, String) -> Unit = { _, _ -> }
    var onAccessLost: (String) -> Unit = {}
    private val mutable = MutableStateFlow(RewardState())
    val state: StateFlow<RewardState> = mutable.asStateFlow()
    val inventory = ItemController(scope, items, token, expired)
    /**
     * Body of the last offer sent per context. It is kept while the outcome is unknown, so a retry
     * sends the same body and request_id. It is removed on success and on definite rejections.
     */
    private val pending = linkedMapOf<RewardContext, String>()

    /**
     * Needs a token and an open context, or fails with 401 or 403 before any call. Status 401
     * resets the controller and calls expired, 403 resets it and calls onAccessLost. Other errors
     * are rethrown unchanged.
     */
    suspend fun image(id: String): String {
        val t = token() ?: throw ApiException(401)
        val c = state.value.context ?: throw ApiException(403)
        // Captured before suspending, so that a clear() during the download turns the result into
        // a cancellation instead of returning it.
        val g = generation
        return try {
            verifyAccess(t, c.campaign)
            val result = api.image(t, CopyParser.id(id))
            currentCoroutineContext().ensureActive()
            // a clear() or a newer request while loading makes this result stale
            if (g != generation) throw CancellationException()
            result
        } catch (e: ApiException) {
            if (e.status == 401) {
                clear()
                expired()
            } else if (e.status == 403) {
                clear()
                onAccessLost(c.campaign)
            }
            throw e
        }
    }

    fun clear() {
        generation++
        job?.cancel()
        inventory.clear()
        pending.clear()
        mutable.value = RewardState()
    }

    /**
     * Unlike clear, this refuses while saving and leaves pending intact, so reopening the same
     * context restores its unsent body.
     */
    fun close() {
        if (state.value.saving) return
        generation++
        job?.cancel()
        inventory.clear()
        mutable.value = RewardState()
    }

    fun open(c: RewardContext) {
        if (state.value.saving) return
        // close bumps the generation and cancels any old job. pendingBody is restored from
        // pending, and refresh then starts the load.
        close(); mutable.value = RewardState(visible = true, context = c, pendingBody = pending[c]); refresh()
    }

    /**
     * Throws if the job was cancelled while the wrapped call ran, so a cancelled job never goes on
     * to write state.
     */
    private suspend fun <T> checked(value: T): T {
        currentCoroutineContext().ensureActive(); return value
    }

    private suspend fun load(t: String) {
        val s = state.value
        val c = s.context!!
        verifyAccess(t, c.campaign)
        currentCoroutineContext().ensureActive()
        val offers = mutableListOf<RewardOffer>(); var offset = 0
        // pages hold 50 rows; a shorter page is the last one
        while (true) {
            val page = checked(api.offers(t, c.campaign, c.quest, c.member, offset))
            offers += page; offset += page.size
            // Example: 120 offers arrive as pages of 50, 50 and 20 at offsets 0, 50 and 100.
            // Exactly 100 offers need a fourth, empty page to stop.
            if (page.size != 50) break
        }
        // Duplicate offer ids throw IllegalArgumentException, which request reports with its
        // generic message and emptied lists.
        require(offers.map { it.id }.distinct().size == offers.size)
        val own = mutableListOf<PrivateItem>()
        // A context without member is the accepting side and needs characters. With a member the
        // caller offers their own items, and characters stays empty.
        val availableCharacters = if (c.member == null) {
            checked(characters.characters(t))
        } else {
            // Counts rows and is passed as the offset, e.g. 0, then 50, then 100.
            var itemOffset = 0
            while (true) {
                val rows = checked(items.items(t, itemOffset)); own += rows; itemOffset += rows.size
                if (rows.size != 50) break
            }; emptyList()
        }
        // Re-read so that fields edited during the load, such as quantity, survive. Selections
        // from the earlier snapshot are kept only if they still exist in the new lists.
        val latest = state.value
        mutable.value = latest.copy(
            offers = offers.filter { it.questId == c.quest && it.campaignId == c.campaign },
            items = own,
            characters = availableCharacters,
            itemId = s.itemId?.takeIf { id -> own.any { it.id == id } },
            characterId = s.characterId?.takeIf { id -> availableCharacters.any { it.id == id } },
            ready = true,
        )
    }

    private fun request(write: Boolean = false, action: suspend (String) -> Unit) {
        // One request at a time. Calls made while loading or saving, or without a token, are
        // dropped silently.
        if (state.value.loading || state.value.saving) return
        val t = token() ?: return
        generation++
        val g = generation
        // A write sets saving, which blocks open, close and the choose methods until finally runs.
        mutable.value = state.value.copy(loading = !write, saving = write, ready = false, error = null)
        job = scope.launch {
            try {
                action(t)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // An error from a superseded generation must not touch the newer state.
                if (g != generation) return@launch
                if (error is ApiException && error.status == 401) {
                    clear()
                    expired()
                    return@launch
                }
                if (error is ApiException && (error.status == 403 || error.status == 404)) {
                    val campaign = state.value.context?.campaign
                    clear()
                    campaign?.let(onAccessLost)
                    return@launch
                }
                val message = when {
                    error is ApiException && (error.status == 403 || error.status == 404) ->
                        "Belohnung, Item oder Berechtigung nicht verfügbar. Neu laden."
                    error is ApiException && error.status == 409 ->
                        "Serverstand geändert. Angebote neu laden und prüfen."
                    error is ApiException && error.status == 422 ->
                        "Angaben abgelehnt. Neu laden und Eingaben prüfen."
                    // The write may have reached the server. pending still holds the body, so the
                    // next offer() resends the same request_id.
                    write -> "Ergebnis unklar. Erst Angebote neu laden. Keine automatische Wiederholung."
                    else -> "Belohnungen nicht geladen. Verbindung prüfen und erneut laden."
                }
                mutable.value = state.value.copy(
                    offers = emptyList(),
                    items = emptyList(),
                    characters = emptyList(),
                    ready = false,
                    error = message,
                )
            } finally {
                // Only the current generation resets the flags; otherwise a newer request owns
                // them.
                if (g == generation) mutable.value = state.value.copy(loading = false, saving = false)
            }
        }
    }

    fun refresh() {
        if (state.value.context != null) request { load(it) }
    }

    fun chooseItem(id: String) {
        val s = state.value
        // Locked while pendingBody is set, so that a resend cannot differ from the stored body.
        if (s.ready && !s.saving && s.pendingBody == null && s.items.any { it.id == id }) mutable.value = s.copy(itemId = id)
    }

    fun quantity(v: String) {
        val s = state.value
        if (s.ready && !s.saving && s.pendingBody == null) mutable.value = s.copy(quantity = v)
    }

    fun chooseOffer(id: String) {
        val s = state.value
        if (s.ready && !s.saving && s.offers.any { it.id == id && !it.accepted && !it.blocked }) mutable.value = s.copy(offerId = id, characterId = null)
    }

    fun chooseCharacter(id: String) {
        val s = state.value
        if (s.ready && !s.saving && s.characters.any { it.id == id }) mutable.value = s.copy(characterId = id)
    }

    fun offer() {
        val s = state.value; val c = s.context ?: return
        if (!s.ready || s.saving || c.member == null) return
        // An existing pending body is reused as is. Otherwise a new one is built; quantity "0",
        // "abc" or 1000001 returns without sending anything.
        val body = s.pendingBody ?: run {
            val item = s.items.singleOrNull { it.id == s.itemId } ?: return
            val quantity = s.quantity.toIntOrNull()?.takeIf { it in 1..1_000_000 } ?: return
            // The expected_* fields carry the item version and the context revision and cycle.
            // Each newly built body gets a fresh request_id.
            JSONObject()
                .put("definition_id", item.id)
                .put("expected_definition_version", item.version)
                .put("expected_completion_revision", c.revision)
                .put("expected_completion_cycle", c.cycle)
                .put("quantity", quantity)
                .put("request_id", java.util.UUID.randomUUID().toString())
                .toString()
        }; pending[c] = body; mutable.value = s.copy(pendingBody = body)
        // The body is stored in pending and in the state before the request starts, so it stays
        // even if request drops the call.
        request(true) { t ->
            try {
                checked(api.offer(t, c.campaign, c.quest, c.member, body))
            } catch (error: ApiException) {
                // These statuses are definite rejections, so the body is dropped and the inputs
                // unlock. Other failures keep it for a resend.
                if (error.status in listOf(403, 404, 409, 422, 429)) {
                    pending.remove(c); mutable.value = state.value.copy(pendingBody = null)
                }
                throw error
            }
            pending.remove(c)
            mutable.value = state.value.copy(itemId = null, quantity = "1", pendingBody = null, notice = "Angebot gespeichert. Das Spielerinventar bleibt bis zur Annahme unverändert.")
            // Runs in the same job, so saving stays true until the reload finishes.
            load(t)
        }
    }

    fun accept() {
        val s = state.value; val c = s.context ?: return
        // Accepting is only possible for a context without member.
        if (!s.ready || s.saving || c.member != null) return
        val offer = s.offers.singleOrNull { it.id == s.offerId && !it.accepted && !it.blocked } ?: return
        val character = s.characters.singleOrNull { it.id == s.characterId } ?: return
        request(true) { t ->
            checked(api.accept(t, offer.id, character.id))
            val actual = checked(api.detail(t, offer.id))
            // If the detail does not report the offer as accepted, the IllegalArgumentException
            // ends in the unclear-result message.
            require(actual.accepted)
            load(t)
            mutable.value = state.value.copy(offerId = null, characterId = null, notice = "Annahme bestätigt. Dein Inventar wird vom Server geladen.")
            // Runs only after the reload has succeeded, showing the inventory of the chosen
            // character.
            inventory.open(character.id, character.name)
        }
    }
}

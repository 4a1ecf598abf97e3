/*
 * Keeps the money view of one campaign quest and publishes it as a StateFlow of MoneyState. The
 * view holds recipients (only for a DM), paged offers, and one wallet balance per copy that
 * appears in those offers. open() resets the state and starts a load through refresh().
 * distribute() and accept() post through write(), which reloads the server state afterwards. The
 * loading, saving and reviewRequired flags gate new work, so a refresh or write starts only when
 * nothing else is running. The generation counter, bumped by clear(), makes a write that finishes
 * late drop its results.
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * token is read again at the start of every refresh or write, and null makes that call do nothing.
 * expired and revoked run only after the state has been cleared.
 */
class MoneyController(
    private val scope: CoroutineScope,
    private val token: () -> String?,
    private val expired: () -> Unit,
    private val revoked: () -> Unit,
) {
    private val api = BritenoApi()
    private val mutable = MutableStateFlow(MoneyState())
    val state: StateFlow<MoneyState> = mutable.asStateFlow()
    /**
     * Holds the most recently launched load or write, so clear() can cancel it.
     */
    private var job: Job? = null
    private var generation = 0

    fun clear() {
        // The reset to MoneyState() also drops the loading and saving flags, so a new refresh()
        // passes its guard while the cancelled job is still winding down.
        generation++; job?.cancel(); mutable.value = MoneyState()
    }

    fun open(c: Campaign, q: String) {
        // clear() runs first so the flags are idle and the new campaign and quest are set before
        // refresh() reads them.
        clear(); mutable.value = MoneyState(campaign = c, quest = q); refresh()
    }

    /**
     * The `!!` calls require a campaign and a quest, which only open() sets.
     */
    private fun root(s: MoneyState) =
        "/campaigns/${CopyParser.id(s.campaign!!.id)}/quests/${CopyParser.id(s.quest!!)}/money"

    /**
     * Throws if the response is not a JSON array of objects, and load's callers route that to
     * fail().
     */
    private fun array(raw: String) =
        JSONArray(raw).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private suspend fun load(t: String, s: MoneyState) {
        val c = s.campaign!!
        // A player gets an empty recipient list with no request.
        val recipients = if (c.isDm) array(
            api.itemRequest("${root(s)}/recipients", t)
        ) else emptyList()
        val offers = mutableListOf<JSONObject>()
        var offset = 0
        // Paging stops at the first batch shorter than 100. If the last page is exactly full, one
        // extra empty request is made.
        do {
            // Example: 250 offers come in batches of 100, 100 and 50, at offsets 0, 100 and 200.
            val batch = array(api.itemRequest("${root(s)}/offers?offset=$offset&limit=100", t))
            offers += batch; offset += batch.size
        } while (batch.size == 100)
        // getLong throws if a wallet response has no copper, which fails the whole load.
        val wallets = linkedMapOf<String, Long>()
        // Each distinct copy costs one wallet request, and wallets are kept in the order first
        // seen.
        offers.map { it.getString("copy_id") }.distinct().forEach { id ->
            wallets[id] =
                JSONObject(api.itemRequest("/campaigns/${c.id}/character-copies/$id/wallet", t)).getLong(
                    "copper"
                )
        }
        // A job cancelled by clear() must not publish its results over the reset state.
        coroutineContext.ensureActive()
        // This copies the current value rather than s, so the error and reviewRequired set by
        // fail() survive the reload.
        mutable.value = mutable.value.copy(
            loading = false,
            saving = false,
            recipients = recipients,
            offers = offers,
            wallets = wallets
        )
    }

    /**
     * write selects the message. reviewRequired is ORed, so once it is set, only reviewed() clears
     * it.
     */
    private fun fail(e: Exception, write: Boolean) {
        if (e is ApiException && e.status == 401) {
            clear(); expired(); return
        }
        if (e is ApiException && e.status in listOf(403, 404)) {
            clear(); revoked(); return
        }
        mutable.value =
            mutable.value.copy(loading = false,
                saving = false,
                reviewRequired = write || mutable.value.reviewRequired,
                error = if (write) "Ergebnis prüfen: Serverstand neu laden. Nicht blind erneut absenden." else "Daten konnten nicht geladen werden.")
    }

    fun refresh() {
        // This returns silently without a token, while a load or save is running, or when no
        // campaign is open.
        val s = state.value; val t = token() ?: return; if (s.loading || s.saving || s.campaign == null) return
        // loading is set before the launch, so a second refresh() right away returns at the guard.
        // load receives s, the state from before this change.
        mutable.value = s.copy(loading = true); job = scope.launch {
        try {
            load(
                t,
                s
            )
        } catch (e: CancellationException) {
            // Kotlin coroutine cancellation throws this type, so a cancelled job stops here
            // instead of reaching fail().
            throw e
        } catch (e: Exception) {
            fail(
                e,
                false
            )
        }
    }
    }

    fun reviewed() {
        // While a load or save runs, this does nothing, so a running write cannot be unlocked
        // early.
        if (!state.value.loading && !state.value.saving) mutable.value =
            state.value.copy(reviewRequired = false, error = null)
    }

    // Posts a change; after a failed write the server state is reloaded and further writes wait for review.
    private fun write(path: String, body: String) {
        val s = state.value; val t = token() ?: return; if (s.loading || s.saving || s.reviewRequired) return
        // The generation captured here goes stale once clear() or open() runs, so a write that
        // finishes afterwards neither reloads nor reports into the new state.
        val gen = generation; mutable.value = s.copy(saving = true); job = scope.launch {
        try {
            // The POST response is ignored, and the reload supplies the new state.
            api.itemRequest(
                path,
                t,
                body,
                "POST"
            ); if (gen == generation) load(t, s)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure after a write makes later writes wait for reviewed(), then reloads
            // the server state. If fail() cleared the session on 401, 403 or 404, there is nothing
            // left to reload.
            if (gen != generation) return@launch; fail(
            e,
            true
        ); if (state.value.campaign == null) return@launch; try {
            // This reload keeps the error and review lock from fail(), because load copies the
            // current value.
            load(
                t,
                s
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(
                e,
                true
            )
        }
        }
    }
    }

    fun distribute(total: Long, amounts: Map<String, Long>) {
        val s = state.value
        val c = s.campaign ?: return
        // The total must be between 1 and 9e15, no amount may be negative, and the amounts must
        // add up to the total. For example, total 150 splits as {a=100, b=50}.
        if (!c.isDm || total !in 1..maxCopper || amounts.values.any { it < 0 } || amounts.values.sum() != total) return
        val allocations = JSONArray()
        s.recipients.forEach { r ->
            val id = r.getString("copy_id")
            // Recipients missing from the map, or given 0, are left out of the allocations.
            val n = amounts[id] ?: 0L
            // expected_revision and expected_cycle come from the recipient as last loaded.
            if (n > 0) allocations.put(JSONObject().put("copy_id", id).put("amount", n)
                .put("expected_revision", r.getInt("revision"))
                .put("expected_cycle", r.getInt("cycle")))
        }
        // Every call sends a fresh request_id, so resending after a failure counts as a new
        // distribution.
        write(
            "${root(s)}/distributions",
            JSONObject().put("request_id", UUID.randomUUID()).put("confirm", true)
                .put("total", total).put("allocations", allocations)
                .toString()
        )
    }

    fun accept(o: JSONObject) {
        val s = state.value
        // A null campaign gives null == false, which is false, so nothing is sent. Example: a DM
        // or a "withdrawn" offer also sends nothing.
        if (s.campaign?.isDm == false && o.getString("status") == "offered")
            // Unlike distribute(), the body carries no request_id.
            write("/campaigns/${s.campaign!!.id}/money-offers/${o.getString("id")}/accept",
                "{\"confirm\":true}")
    }
}

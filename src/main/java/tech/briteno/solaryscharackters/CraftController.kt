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
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the crafting view for one character or campaign copy, runs every load and write on the
 * given scope, and reports session expiry or lost campaign access through the callbacks.
 */
class CraftController(
    private val scope: CoroutineScope,
    private val api: LifeRepository,
    private val token: () -> String?,
    private val expired: () -> Unit,
    private val lost: (String) -> Unit,
) {
    private val mutable = MutableStateFlow(CraftState())
    val state: StateFlow<CraftState> = mutable.asStateFlow()
    private var job: Job? = null
    // Bumped on every new run or clear so results of superseded jobs are ignored.
    private var generation = 0

    /**
     * The generation is bumped before cancelling so the cancelled job's catch and finally see a
     * mismatch and leave the reset state alone.
     */
    fun clear() { generation += 1; job?.cancel(); mutable.value = CraftState() }
    /**
     * The target must be set before reload, because load returns without requesting anything when
     * there is no target.
     */
    fun open(t: CraftTarget) { clear(); mutable.value = CraftState(target = t); reload() }

    /**
     * For example, id 7 with no campaign gives "/characters/7/crafting", and with campaign "c1"
     * gives "/campaigns/c1/character-copies/7/crafting".
     */
    private fun base(t: CraftTarget) = if (t.campaign == null) "/characters/${t.id}/crafting" else "/campaigns/${t.campaign}/character-copies/${t.id}/crafting"

    /**
     * Requests run one after another and the state is only updated once at the end, so a failure
     * part-way leaves the previous data in place.
     */
    private suspend fun load(token: String) {
        val t = state.value.target ?: return
        val ref = api.request(token, "/crafting/reference")
        val data = api.request(token, base(t))
        val catalog = if (t.campaign == null) {
            // For a character outside a campaign the catalog is built from the first 100 items,
            // keeping only id, name and version per entry.
            val array = JSONArray(api.request(token, "/items?limit=100"))
            JSONArray().apply { repeat(array.length()) { array.getJSONObject(it).let { item -> put(JSONObject().put("item_id", item.getString("id")).put("name", item.getString("name")).put("version", item.getInt("version"))) } } }.toString()
        } else api.request(token, "/campaigns/${t.campaign}/items")
        val resourceRef = api.request(token, "/crafting/resources")
        val resources = api.request(token, "${base(t)}/resources")
        val sessions = JSONArray()
        // Session records are paged in batches of 50; a shorter batch ends the listing.
        if (t.campaign != null) { var offset = 0; do { val batch = JSONArray(api.request(token, "/campaigns/${t.campaign}/records?kind=session&offset=$offset")); repeat(batch.length()) { sessions.put(batch.getJSONObject(it)) }; offset += batch.length() } while (batch.length() == 50) }
        // Throws if the job was cancelled during the requests, so a superseded load cannot
        // overwrite state set by clear or a newer run.
        currentCoroutineContext().ensureActive()
        // Only a complete successful load clears the uncertain flag that blocks writes.
        mutable.value = state.value.copy(reference = ref, data = data, catalog = catalog, resourceReference = resourceRef, resources = resources, sessions = sessions.toString(), uncertain = false)
    }

    private fun finishIfCurrent(g: Int) { if (g == generation) mutable.value = state.value.copy(busy = false) }
    private fun run(write: Boolean, block: suspend (String) -> Unit) {
        val t = token() ?: return
        // Calls are dropped silently with no token, while another run is busy, or for writes after
        // an unconfirmed write until a reload succeeds.
        if (state.value.busy || (write && state.value.uncertain)) return
        val g = ++generation
        mutable.value = state.value.copy(busy = true, error = null)
        // Cancellation is rethrown so it is not reported as an error.
        job = scope.launch { try { block(t) } catch (e: CancellationException) { throw e } catch (e: Exception) {
            if (g != generation) return@launch
            // The 401, 403 and 404 branches call clear, which bumps the generation, so the finally
            // block then leaves busy untouched. Any other error keeps the data, and a failed write
            // marks the state uncertain.
            if (e is ApiException && e.status == 401) { clear(); expired() } else if (e is ApiException && e.status in listOf(403, 404)) { val c = state.value.target?.campaign; clear(); if (c != null) lost(c) } else mutable.value = state.value.copy(busy = false, uncertain = write || state.value.uncertain, error = if (write) "Aktion nicht bestätigt. Serverstand neu laden; keine blinde Wiederholung. Voraussetzungen oder Mengen können sich geändert haben." else "Handwerksdaten nicht geladen.")
        } finally { finishIfCurrent(g) } }
    }
    fun reload() = run(false) { load(it) }
    /**
     * The write and the following reload share one run, so busy stays set until fresh server data
     * arrives; "/profession" on a character outside a campaign goes to the character path instead
     * of the crafting path.
     */
    fun write(suffix: String, body: JSONObject) { val t = state.value.target ?: return; run(true) { token -> val path = if (t.campaign == null && suffix == "/profession") "/characters/${t.id}/profession" else "${base(t)}$suffix"; api.request(token, path, body.toString(), "POST"); load(token) } }
}

/** Lädt den Handwerkskasten über den CraftController neu. */
internal class CraftReloadFunction(private val receiver: CraftController) : () -> Unit {
    override fun invoke() {
        receiver.reload()
    }
}

/** Reicht einen Schreibvorgang (Schlüssel und JSON-Block) an den CraftController weiter. */
internal class CraftWriteFunction(private val receiver: CraftController) : (String, JSONObject) -> Unit {
    /**
     * The key is used as the path suffix for the write.
     */
    override fun invoke(key: String, json: JSONObject) {
        receiver.write(key, json)
    }
}

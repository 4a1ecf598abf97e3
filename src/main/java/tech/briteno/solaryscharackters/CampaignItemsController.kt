/*
 * Runs a campaign item screen: one immutable CampaignItemsState lives in a state flow and every
 * change replaces it through copy. Loads and writes run as coroutines in the given scope. Each
 * launch captures a generation counter, and every clear increments it, so results from an older
 * session are dropped. The wishlist, decision, direct and version methods check the loaded bundle
 * and the form inputs, then stage a request with prepare. confirm sends that request and reloads
 * the server state, unless access was lost.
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
 * token returning null makes refresh and confirm do nothing; expired is called after a 401, once
 * the state has been cleared.
 */
class CampaignItemsController(
    private val scope: CoroutineScope,
    private val repo: CampaignItemsRepository,
    private val token: () -> String?,
    private val expired: () -> Unit
) {
    private val mutable = MutableStateFlow(CampaignItemsState())
    val state: StateFlow<CampaignItemsState> = mutable.asStateFlow()
    /**
     * Receives the campaign id after a 403 or 404, once the state has been reset; the default does
     * nothing.
     */
    var onAccessLost: (String) -> Unit = {}
    /**
     * Holds the most recent load or write coroutine; clear cancels it.
     */
    private var job: Job? = null
    /**
     * Captured when a coroutine starts and compared when it finishes; a mismatch means clear ran
     * in between, so the result is discarded.
     */
    private var generation = 0

    fun clear() {
        // The generation is bumped before cancelling, so catch blocks in the cancelled job already
        // see the mismatch and leave the fresh state alone.
        generation += 1; job?.cancel(); mutable.value = CampaignItemsState()
    }

    fun open(c: Campaign) {
        // refresh returns early without a campaign, so the campaign must be in the state before
        // refresh is called.
        clear(); mutable.value = CampaignItemsState(c); refresh()
    }

    fun back() {
        // Ignored while saving, so a running write keeps its generation and can still reload and
        // report its outcome.
        if (!state.value.saving) clear()
    }

    fun tab(tab: String) {
        // Form edits are refused while loading, saving or awaiting confirmation, so the staged
        // body and summary keep matching the visible inputs.
        if (!state.value.busy && state.value.pending == null) mutable.value = state.value.copy(tab = tab)
    }

    fun amount(id: String, value: String) {
        if (!state.value.busy && state.value.pending == null)
            // Raw text is stored, keyed by item id or by wish line id; catalogQuantity parses it
            // only when an action is built.
            mutable.value = state.value.copy(amounts = state.value.amounts + (id to value))
    }

    fun reason(value: String) {
        if (!state.value.busy && state.value.pending == null) mutable.value = state.value.copy(reason = value)
    }

    fun target(id: String) {
        if (!state.value.busy && state.value.pending == null) mutable.value = state.value.copy(target = id)
    }

    fun cancel() {
        if (!state.value.saving) mutable.value = state.value.copy(pending = null)
    }

    private suspend fun load(t: String, c: String, g: Int) {
        val b = repo.load(t, c)
        // Stops here if the job was cancelled while the repository call was running.
        coroutineContext.ensureActive()
        // Results of a superseded session (after clear/open) are dropped.
        if (g != generation) return
        // A successful load resets inputs, pending, flags and uncertain but keeps message, so
        // confirm can set its outcome text afterwards.
        mutable.value = state.value.copy(
            bundle = b,
            campaign = b.campaign,
            loading = false,
            saving = false,
            amounts = emptyMap(),
            reason = "",
            target = null,
            pending = null,
            uncertain = false
        )
    }

    fun refresh() {
        val s = state.value
        val campaign = s.campaign ?: return
        val t = token() ?: return
        // Skips the request when a load or write is already running, or when there is no campaign
        // or token.
        if (s.loading || s.saving) return
        val g = generation
        mutable.value = s.copy(loading = true, pending = null)
        job = scope.launch {
            try {
                load(t, campaign.id, g)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                if (g == generation) failed(e, campaign.id, false)
            }
        }
    }

    private fun failed(e: Exception, cid: String, write: Boolean) {
        // 401 and 403/404 clear the session; any other error keeps the data and only resets the
        // flags. Once a write sets uncertain, it stays true until the next successful load.
        if (e is ApiException && e.status == 401) {
            clear()
            expired()
        } else if (e is ApiException && (e.status == 403 || e.status == 404)) {
            clear()
            onAccessLost(cid)
        } else {
            mutable.value = state.value.copy(
                loading = false, saving = false, pending = null,
                uncertain = write || state.value.uncertain,
                message = if (write) "Ergebnis unklar. Serverstand prüfen; nicht erneut absenden." else "Laden fehlgeschlagen. Bitte erneut versuchen."
            )
        }
    }

    private fun prepare(p: String, b: JSONObject, text: String) {
        if (!state.value.busy && state.value.pending == null)
            // Stores the target path, the serialized body and the summary text that the user
            // confirms; any old message is removed.
            mutable.value = state.value.copy(pending = CatalogPending(p, b.toString(), text), message = null)
    }

    private fun error(m: String) {
        mutable.value = state.value.copy(message = m)
    }

    fun wishlist() {
        val s = state.value
        val b = s.bundle ?: return
        // Only non-DM players may file wishlists, and only for their single living own character.
        if (s.busy || b.campaign.isDm) return
        val copy = s.ownLiving ?: return error("Es wird genau ein lebender eigener Kampagnencharakter benötigt.")
        // Only items with a non-blank amount count: with amounts {a:"2", b:" "}, only a becomes a
        // line.
        val lines = b.items.filter { s.amounts[it.id].orEmpty().isNotBlank() }
        // Rejects a request with no lines, more than 100 lines, any unparsable quantity or an
        // invalid reason.
        if (lines.isEmpty() || lines.size > 100 || lines.any { catalogQuantity(s.amounts[it.id].orEmpty()) == null } || !catalogReason(s.reason))
            return error("Bitte 1–100 Positionen, gültige Mengen und eine Begründung angeben.")
        val array = JSONArray()
        lines.forEach { array.put(JSONObject().put("item_id", it.id).put("expected_version", it.version).put("quantity", catalogQuantity(s.amounts[it.id]!!))) }
        // request_id is generated once when the request is staged, so the confirmed request
        // carries the id shown at preparation.
        val body = JSONObject().put("request_id", UUID.randomUUID().toString()).put("copy_id", copy.id).put("reason", s.reason.trim()).put("lines", array)
        val name = copy.fields["name"]
        val positions = lines.joinToString("\n") { "${s.amounts[it.id]} × ${it.name} · Version ${it.version}" }
        prepare("/item-wishlists", body, "Wunschliste für $name\n$positions\n${s.reason.trim()}\nEin Antrag vergibt keine Gegenstände.")
    }

    fun decision(wish: String, line: String, approve: Boolean) {
        val s = state.value
        val b = s.bundle ?: return
        if (s.busy || !b.campaign.isDm) return
        val wishEntry = b.wishes.firstOrNull { it.id == wish } ?: return
        val wishLine = wishEntry.lines.firstOrNull { it.id == line } ?: return
        // The wish's character must still be assigned, living and have an active owner; otherwise
        // the call returns silently.
        val copy = b.copies.firstOrNull { it.id == wishEntry.copyId && it.activeAssignment && it.status == "living" && it.ownerActive } ?: return
        if (!wishLine.canDecide || wishLine.status != "pending") return
        // Approval defaults to the requested quantity when nothing is typed; rejection always
        // sends 0. With 5 requested and no input, qty is parsed from "5".
        val qty = if (approve) catalogQuantity(s.amounts[line] ?: wishLine.quantity.toString()) else 0
        // Approving more than was requested fails: an input of 6 against a request of 5 shows this
        // error.
        if (qty == null || qty > wishLine.quantity || !catalogReason(s.reason)) return error("Genehmigte Menge muss 1 bis ${wishLine.quantity} betragen; Begründung erforderlich.")
        val path = "/item-wishlists/$wish/lines/$line/decision"
        val body = JSONObject().put("expected_copy_version", copy.version).put("decision", if (approve) "approve" else "reject").put("quantity", qty).put("reason", s.reason.trim())
        val owner = b.names[wishEntry.authorId] ?: wishEntry.authorId
        val charName = copy.fields["name"]
        val title = "$owner · $charName\n${wishLine.item.name} · beantragter Stand ${wishLine.item.version}\n${if (approve) "$qty von ${wishLine.quantity} genehmigen" else "Position ablehnen – keine Vergabe"}\n${s.reason.trim()}"
        prepare(path, body, title)
    }

    fun direct(itemId: String) {
        val s = state.value
        val b = s.bundle ?: return
        if (s.busy || !b.campaign.isDm) return
        val item = b.items.firstOrNull { it.id == itemId } ?: return
        // The target must be chosen first through target() and must meet the same eligibility
        // rules as in decision.
        val copy = b.copies.firstOrNull { it.id == s.target && it.ownerActive && it.activeAssignment && it.status == "living" } ?: return error("Bitte einen berechtigten lebenden Kampagnencharakter wählen.")
        val qty = catalogQuantity(s.amounts[itemId].orEmpty())
        if (qty == null || !catalogReason(s.reason)) return error("Menge 1–1000000 und Begründung erforderlich.")
        val body = JSONObject().put("request_id", UUID.randomUUID().toString()).put("copy_id", copy.id).put("expected_copy_version", copy.version).put("item_id", item.id).put("expected_version", item.version).put("quantity", qty).put("reason", s.reason.trim())
        prepare("/item-grants", body, "$qty × ${item.name} · Version ${item.version}\nAn ${copy.fields["name"]} (${b.names[copy.ownerId] ?: copy.ownerId})\nDirekte Vergabe nur ins Kampagneninventar.\n${s.reason.trim()}")
    }

    fun version(itemId: String, accept: Boolean) {
        val s = state.value
        val b = s.bundle ?: return
        if (s.busy || !b.campaign.isDm) return
        val update = b.updates.firstOrNull { it.latest.id == itemId } ?: return
        if (!update.actionable) return
        if (!catalogReason(s.reason)) return error("Bitte eine Begründung eingeben.")
        val path = "/items/$itemId/version-decision"
        // expected_selected_version is 0 when no version has been selected yet.
        val body = JSONObject().put("version", update.latest.version).put("expected_selected_version", update.selected?.version ?: 0).put("decision", if (accept) "accept" else "reject").put("reason", s.reason.trim())
        prepare(path, body, "${update.latest.name}: Version ${update.latest.version} ${if (accept) "übernehmen" else "ablehnen"}.\nBestehende Anträge und Gegenstände behalten ihre Snapshots.\n${s.reason.trim()}")
    }

    fun confirm() {
        val s = state.value
        val pending = s.pending ?: return
        val campaign = s.campaign ?: return
        val t = token() ?: return
        if (s.busy) return
        val g = generation
        // saving is set and pending is cleared before the launch, so a second confirm or a cancel
        // has no effect.
        mutable.value = s.copy(saving = true, pending = null)
        job =
            scope.launch {
                var message = "Gespeichert. Aktueller Serverstand geladen."
                try {
                    repo.write(t, campaign.id, pending.path, pending.body)
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    // A stale session returns without touching the state and without reloading.
                    if (g != generation) return@launch
                    // Lost authorization goes to failed as a write, which clears the session, so
                    // no reload is tried.
                    if (e is ApiException && (e.status == 401 || e.status == 403 || e.status == 404)) {
                        failed(e, campaign.id, true)
                        return@launch
                    }
                    // 409/422 counts as rejected; any other error leaves the outcome unknown. Both
                    // cases fall through to the reload.
                    message = if (e is ApiException && (e.status == 409 || e.status == 422)) "Angaben oder Stand wurden abgelehnt. Serverstand neu geladen; bitte prüfen." else "Antwort unklar. Serverstand neu geladen. Entscheidung/Inventar prüfen; keine automatische Wiederholung."
                }
                try {
                    // load resets saving and the inputs; the outcome message is written after it,
                    // because load keeps the earlier message.
                    load(t, campaign.id, g)
                    if (g == generation) mutable.value = state.value.copy(message = message)
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    // A failed reload after a write uses write=true, so the uncertain flag and the
                    // unclear-result message are shown.
                    if (g == generation) failed(e, campaign.id, true)
                }
            }
    }
}

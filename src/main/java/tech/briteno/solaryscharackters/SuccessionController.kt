/*
 * Runs the flow for handing a campaign's DM role to a successor: it loads the campaign detail, the
 * succession offer and the member list, lets the user pick a member or accept an offer, and then
 * sends a nomination or an acceptance. Every load and send goes through run, which sets loading or
 * saving and launches one coroutine on the given scope. A generation counter lets only the newest
 * call handle failures or reset the busy flags. Callers start with open, then use choose and
 * mandate or prepareAccept, and finish with confirm; cancel drops the selection. A failed send
 * marks the state uncertain, and further sends are blocked while it stays set, though reloads are
 * still allowed.
 */
package tech.briteno.solaryscharackters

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

internal class SuccessionController(
    private val scope: CoroutineScope,
    private val api: SuccessionRepository,
    private val campaigns: CampaignRepository,
    private val token: () -> String?,
    private val expired: () -> Unit,
    private val changed: (String) -> Unit
) {
    private val mutable = MutableStateFlow(SuccessionState())
    private var job: Job? = null
    /**
     * Raised by clear and by each run; a job compares the value it captured with this to decide
     * whether it may still change state.
     */
    private var generation = 0
    val state: StateFlow<SuccessionState> = mutable.asStateFlow()

    fun clear() {
        // Bumping before cancelling makes the cancelled job's finally see a mismatch, so it leaves
        // the fresh state alone.
        generation++
        job?.cancel()
        mutable.value = SuccessionState()
    }

    fun open(c: Campaign) {
        // Switching campaigns is refused while a send is in flight, so clear cannot cancel a
        // pending nomination or acceptance.
        if (mutable.value.saving) return
        clear()
        mutable.value = SuccessionState(campaign = c)
        reload()
    }

    fun reload() {
        val campaign = mutable.value.campaign ?: return
        run(write = false) { token ->
            val fresh = campaigns.detail(token, campaign.id)
            val offer = api.load(token, campaign.id)
            val members = buildList {
                // Members are fetched only when the user is DM of an active campaign; otherwise
                // the list stays empty.
                if (fresh.isDm && fresh.status == "active") {
                    // Members come in pages of 50; a shorter page is the last one.
                    var offset = 0
                    // For example, 112 members take three calls at offsets 0, 50 and 100; exactly
                    // 50 members cost one more call that returns an empty page.
                    do {
                        val page = campaigns.members(token, campaign.id, offset)
                        addAll(page)
                        offset += page.size
                    } while (page.size == 50)
                }
            }
            // A load cancelled during its last request stops here instead of overwriting state set
            // by a newer call.
            coroutineContext.ensureActive()
            // Members with role dm are dropped, so choose can never select them.
            mutable.value = SuccessionState(
                campaign = fresh,
                offer = offer,
                members = members.filterNot { it.role == "dm" }
            )
        }
    }

    fun choose(m: CampaignMember) {
        val current = mutable.value
        if (current.loading || current.saving || current.uncertain) return
        val campaign = current.campaign ?: return
        // Selection needs DM rights, a member from the loaded list, and a loaded offer that is not
        // pending.
        if (!campaign.isDm ||
            current.members.none { it.id == m.id } ||
            current.offer == null ||
            current.offer.status == "pending"
        ) return
        mutable.value = current.copy(selected = m, mandate = false)
    }

    fun mandate(value: Boolean) {
        if (!mutable.value.saving) mutable.value = mutable.value.copy(mandate = value)
    }

    fun prepareAccept() {
        val current = mutable.value
        if (current.loading || current.saving || current.uncertain) return
        if (current.offer?.canAccept == true) {
            mutable.value = current.copy(confirmingAccept = true)
        }
    }

    fun cancel() {
        if (!mutable.value.saving) {
            mutable.value = mutable.value.copy(
                selected = null,
                mandate = false,
                confirmingAccept = false
            )
        }
    }

    fun confirm() {
        val current = mutable.value
        val campaign = current.campaign ?: return
        val offer = current.offer ?: return
        if (current.saving || current.loading || current.uncertain) return
        val successor = current.selected
        // A selected successor takes priority over a prepared acceptance when both are set.
        if (successor == null && !current.confirmingAccept) return
        run(write = true) { token ->
            val fresh = if (successor != null) {
                api.nominate(
                    token,
                    campaign.id,
                    JSONObject()
                        .put("expected_version", offer.version)
                        .put("successor_id", successor.id)
                        .put("successor_epoch", successor.epoch)
                        .put("survives_account_lock", current.mandate)
                        .put("confirm", true)
                        .toString()
                )
            } else {
                // A failed require throws an ordinary exception, which run treats as a failed
                // send, so the state becomes uncertain.
                require(offer.canAccept && offer.offerId != null)
                api.accept(
                    token,
                    campaign.id,
                    JSONObject()
                        .put("expected_version", offer.version)
                        .put("offer_id", offer.offerId)
                        .put("confirm", true)
                        .toString()
                )
            }
            coroutineContext.ensureActive()
            val updated = campaigns.detail(token, campaign.id)
            // The state is rebuilt without the selection, mandate or confirmation, which ends the
            // flow.
            mutable.value = SuccessionState(campaign = updated, offer = fresh)
            changed(campaign.id)
        }
    }

    private fun run(write: Boolean, block: suspend (String) -> Unit) {
        val token = token() ?: return
        // Only one load or send runs at a time; reads remain allowed when the state is uncertain,
        // so the user can recover by reloading.
        if (mutable.value.loading || mutable.value.saving || write && mutable.value.uncertain) return
        val call = ++generation
        job?.cancel()
        mutable.value = mutable.value.copy(
            loading = !write,
            saving = write,
            message = null
        )
        job = scope.launch {
            try {
                block(token)
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so that a superseded job shows no error message.
                throw failure
            } catch (failure: Exception) {
                // Failures from a superseded call are ignored, because a newer call owns the
                // state.
                if (call != generation) return@launch
                if (failure is ApiException && failure.status == 401) {
                    clear()
                    expired()
                } else if (failure is ApiException && failure.status in listOf(403, 404)) {
                    // The id is read before clear wipes the campaign, so changed still learns
                    // which campaign is gone or forbidden.
                    val id = mutable.value.campaign?.id
                    clear()
                    id?.let(changed)
                } else {
                    // A failed write may still have reached the server, so further writes stay blocked.
                    mutable.value = mutable.value.copy(
                        offer = if (write) null else mutable.value.offer,
                        confirmingAccept = false,
                        selected = null,
                        uncertain = write || mutable.value.uncertain,
                        message = if (write) {
                            "Ergebnis zuerst vom Server neu laden. Nicht erneut senden."
                        } else "Nicht geladen. Bitte erneut versuchen."
                    )
                }
            } finally {
                // Only the newest call resets the busy flags, so a stale job cannot unlock a run
                // that is still active.
                if (call == generation) {
                    mutable.value = mutable.value.copy(loading = false, saving = false)
                }
            }
        }
    }
}

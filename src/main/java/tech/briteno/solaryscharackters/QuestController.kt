/*
 * Drives a campaign's quest screen through a single MutableStateFlow of QuestState, which holds
 * the page, lists, draft, form, recipients and status flags. Each public action reads that state
 * and checks its guards. It then either edits the state directly or starts a coroutine through
 * request. request keeps at most one job alive and tags every run with a generation number, so
 * only the newest run may change the loading, saving and error fields. A 401 or 403/404 wipes this
 * state and the money, reward and completion sub-controllers, then calls expired or onAccessLost.
 * Pages move from LIST to DETAIL, then to FORM or RELEASE, and back always rebuilds a fresh list.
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
import org.json.JSONArray

/**
 * token returning null means no session, and the request paths call expired when a call fails with
 * status 401.
 */
class QuestController(
    private val scope: CoroutineScope,
    internal val repository: QuestRepository,
    private val campaigns: CampaignRepository,
    private val token: () -> String?,
    internal val expired: () -> Unit,
) {
    /**
     * The single in-flight request; request, clear and back cancel it before anything new starts.
     */
    private var job: Job? = null
    /**
     * request captures the value after incrementing it, and a run writes flags or errors only
     * while its captured value still matches, so clear and back silence older runs by bumping it.
     */
    internal var generation = 0
    /**
     * Receives the campaign id after the state has been wiped because access was refused.
     */
    var onAccessLost: (String) -> Unit = {}
    /**
     * The loss callback reads the campaign id before clear runs, because clear resets the state to
     * an empty QuestState whose campaign is null.
     */
    val money = MoneyController(scope, token, expired) {
        val id = mutable.value.campaign?.id
        clear()
        id?.let(onAccessLost)
    }
    val rewards = RewardController(scope, RewardApi(), ItemApi(), BritenoApi(), token, expired)
    val completion = CompletionController(scope, CompletionApi(), campaigns, token, expired)
    internal val mutable = MutableStateFlow(QuestState())
    val state: StateFlow<QuestState> = mutable.asStateFlow()
    // Stops before a result is applied once the running request has been cancelled.
    internal suspend fun <T> checked(value: T): T { currentCoroutineContext().ensureActive(); return value }
    // "npcs" collects every NPC record page by page; the link suffixes are forwarded as-is.
    suspend fun npcCall(suffix: String, body: String?, method: String): String {
        // Without a campaign or draft this throws 403, and without a token it throws 401, which
        // are statuses that npcLost knows how to handle.
        val current = mutable.value; val campaign = current.campaign ?: throw ApiException(403); val quest = current.draft ?: throw ApiException(403); val token = token() ?: throw ApiException(401)
        // Pages of 100 are joined into one JSON array text, with a comma before every element
        // except the very first. For example, pages of 100 and then 30 mean two calls at offsets 0
        // and 100, 130 elements, and a stop because 30 < 100.
        if (suffix == "npcs") return buildString { var offset = 0; append("[")
            while (true) { val part = BritenoApi().itemRequest("/campaigns/${campaign.id}/records?kind=npc&offset=$offset&limit=100", token); val rows = JSONArray(part); for (i in 0 until rows.length()) { if (offset > 0 || i > 0) append(","); append(rows.getJSONObject(i)) }; if (rows.length() < 100) break; offset += 100 }; append("]")
        }; require(suffix in listOf("npc-links", "npc-links/history"))
        // Any other suffix fails the require above with IllegalArgumentException, so it never
        // reaches the network.
        return BritenoApi().itemRequest("/campaigns/${campaign.id}/quests/${quest.id}/$suffix", token, body, method)
    }
    /**
     * The id is read before clear. A 401 ends the session, and any other status is reported as
     * lost access to that campaign.
     */
    fun npcLost(status: Int) { val id = mutable.value.campaign?.id; clear(); if (status == 401) expired() else id?.let(onAccessLost) }
    /**
     * Only the draft field is replaced, and it is copied onto the state as it stands when the
     * result arrives.
     */
    fun reloadNpcDraft() { val campaign = mutable.value.campaign ?: return; val quest = mutable.value.draft ?: return; request { token -> val before = mutable.value; mutable.value = before.copy(draft = checked(repository.draft(token, campaign.id, quest.id))) } }
    /**
     * generation is bumped before the cancel, so the cancelled run's handlers see a mismatch and
     * leave the fresh state alone.
     */
    fun clear() { money.clear(); rewards.clear(); completion.clear(); generation += 1; job?.cancel(); mutable.value = QuestState() }
    /**
     * Ignored during a save, so an unfinished write is never dropped by reopening.
     */
    fun open(c: Campaign) { if (token() == null || mutable.value.saving) return; clear(); mutable.value = QuestState(visible = true, campaign = c); refresh() }

    // Each request bumps the generation so that results of older, superseded requests are dropped.
    private fun request(write: Boolean = false, action: suspend (String) -> Unit) {
        // While a save runs, every new request is refused. Writes are also refused once the state
        // is blocked or denied.
        val token = token() ?: return; if (mutable.value.saving || (write && (mutable.value.blocked || mutable.value.denied))) return; job?.cancel(); val run = ++generation
        // Reads show loading and writes show saving, and old messages and field errors are
        // cleared.
        mutable.value = mutable.value.copy(loading = !write, saving = write, error = null, errors = emptyMap())
        // Cancellation is rethrown so the coroutine still finishes as cancelled.
        job = scope.launch { try { action(token) } catch (error: CancellationException) { if (run == generation) mutable.value = mutable.value.copy(loading = false, saving = false); throw error } catch (error: Exception) {
            // A write that fails with a non-API error or an unlisted status, for example 500 or a
            // dropped connection, may already have taken effect. It is therefore marked ambiguous
            // and sets blocked, just as a 409 conflict does.
            if (run == generation) if (error is ApiException && error.status == 401) { clear(); expired() } else if (error is ApiException && error.status in listOf(403, 404)) { val id = mutable.value.campaign?.id; clear(); id?.let(onAccessLost) } else { val notFound = error is ApiException && error.status in listOf(403, 404); val conflict = error is ApiException && error.status == 409; val ambiguous = write && (error !is ApiException || error.status !in listOf(403, 404, 409, 422, 429)); mutable.value = mutable.value.copy(
                drafts = if (notFound) emptyList() else mutable.value.drafts, releases = if (notFound) emptyList() else mutable.value.releases, draft = if (notFound) null else mutable.value.draft, released = if (notFound) null else mutable.value.released, form = if (notFound) null else mutable.value.form, members = if (notFound) emptyList() else mutable.value.members, receipts = if (notFound) emptyList() else mutable.value.receipts, recipients = emptySet(), blocked = mutable.value.blocked || conflict || ambiguous,
                denied = notFound, error = when {
                    notFound -> "Quest oder Berechtigung nicht verfügbar. Zur Liste zurückgehen."
                    conflict -> "Der Entwurf wurde inzwischen geändert. Zur Liste zurückgehen, neu öffnen und Änderungen bewusst abgleichen.";
                    // This message tells the user to check the saved state rather than create or
                    // release again.
                    ambiguous -> "Ergebnis unklar. Zur Liste zurückgehen und den gespeicherten Stand prüfen. Nicht blind erneut anlegen oder freigeben."
                    // 422 and 429 leave blocked as it was, so the user can correct the input or
                    // wait and then retry.
                    error is ApiException && error.status == 422 -> "Angaben oder Empfänger abgelehnt. Bitte prüfen; Mitgliederliste gegebenenfalls neu öffnen."; error is ApiException && error.status == 429 -> "Zu viele Anfragen. Bitte später erneut versuchen."
                    else -> "Nicht geladen. Verbindung prüfen und erneut versuchen." } ) } } finally { if (run == generation) mutable.value = mutable.value.copy(loading = false, saving = false) } }
    }
    /**
     * Non-DMs page through releases only. DMs page drafts and managed releases with one shared
     * offset that advances by the larger page: 50 drafts and 20 releases give offset 50 and more =
     * true. Appended pages are merged onto the lists from before the call, and managed releases
     * are deduplicated by id and recipient together.
     */
    fun refresh(append: Boolean = false) { val before = mutable.value; val campaign = before.campaign ?: return; if (before.loading || before.saving || before.page != QuestPage.LIST) return; val offset = if (append) before.offset else 0; request { token -> val detail = checked(campaigns.detail(token, campaign.id)); if (!detail.isDm) { val next = checked(repository.releases(token, campaign.id, offset)); mutable.value = mutable.value.copy(campaign = detail, drafts = emptyList(), releases = ((if (append) before.releases else emptyList()) + next).distinctBy { it.id }, blocked = false, denied = false, more = next.size == 50, offset = offset + next.size) } else { val next = checked(repository.drafts(token, campaign.id, offset)); val managed = checked(repository.managed(token, campaign.id, offset)); mutable.value = mutable.value.copy(campaign = detail, drafts = ((if (append) before.drafts else emptyList()) + next).distinctBy { it.id }, releases = ((if (append) before.releases else emptyList()) + managed).distinctBy { "${it.id}:${it.recipientId}" }, blocked = false, denied = false, more = next.size == 50 || managed.size == 50, offset = offset + maxOf(next.size, managed.size)) } } }
    /**
     * For DMs, ids of the form "released:<quest>:<recipient>" open a managed release, and require
     * rejects any other number of parts. Plain ids open a draft for DMs and a release for everyone
     * else.
     */
    fun select(id: String) { val before = mutable.value; val campaign = before.campaign ?: return; if (before.loading || before.saving || before.denied || before.page != QuestPage.LIST) return; request { token -> if (campaign.isDm && id.startsWith("released:")) { val parts = id.split(":"); require(parts.size == 3); val input = mutable.value; val released = checked(repository.managedDetail(token, campaign.id, parts[1], parts[2])); mutable.value = input.copy(page = QuestPage.DETAIL, draft = null, released = released, notice = null) } else { val input = mutable.value; if (campaign.isDm) { val draft = checked(repository.draft(token, campaign.id, id)); mutable.value = input.copy(page = QuestPage.DETAIL, draft = draft, released = null, notice = null) } else { val released = checked(repository.release(token, campaign.id, id)); mutable.value = input.copy(page = QuestPage.DETAIL, draft = null, released = released, notice = null) } } } }
    /**
     * Creating starts an empty form from LIST. Editing starts from DETAIL and seeds the form with
     * the draft's fields, keeping the draft as its original. Both are refused while an error is
     * shown.
     */
    fun edit(create: Boolean) { val before = mutable.value; val campaign = before.campaign ?: return; if (!campaign.isDm || before.loading || before.saving || before.blocked || before.denied || before.error != null || create && before.page != QuestPage.LIST || !create && before.page != QuestPage.DETAIL) return; val draft = if (create) null else before.draft ?: return; mutable.value = before.copy(page = QuestPage.FORM, form = if (draft == null) QuestForm() else QuestForm(draft.fields, draft), error = null, notice = null, errors = emptyMap()) }
    /**
     * Only keys in questLabels are accepted, and the edited key's field error is dropped.
     */
    fun change(key: String, value: String) { val before = mutable.value; val form = before.form ?: return; if (!before.saving && !before.blocked && key in questLabels) mutable.value = before.copy(form = form.copy(fields = form.fields + (key to value)), errors = before.errors - key) }
    /**
     * An unchanged edit is not sent, and local validation errors stop the request. A form without
     * an original is created, and one with an original is updated. On success the page moves to
     * DETAIL with the returned draft.
     */
    fun save() { val before = mutable.value; val campaign = before.campaign ?: return; val form = before.form ?: return; if (!campaign.isDm || before.page != QuestPage.FORM || before.saving || before.loading || before.blocked || before.denied || form.original != null && !form.dirty) return; val errors = form.errors(); if (errors.isNotEmpty()) { mutable.value = before.copy(errors = errors); return }; request(write = true) { token -> val saved = checked(if (form.original == null) repository.create(token, campaign.id, form.payload()) else repository.update(token, campaign.id, form.original.id, form.payload())); mutable.value = mutable.value.copy(page = QuestPage.DETAIL, draft = saved, form = null, notice = "Entwurf gespeichert. Bestehende Freigaben bleiben unverändert.") } }
    /**
     * Members and receipts are each fetched fully in pages of 50 until a page is shorter. For
     * example, pages of 50, 50 and 12 take three calls and yield 112 entries.
     */
    fun releaseForm() { val before = mutable.value; val campaign = before.campaign ?: return; val draft = before.draft ?: return; if (!campaign.isDm || before.page != QuestPage.DETAIL || before.loading || before.saving || before.blocked || before.denied || before.error != null) return; request { token -> val members = mutableListOf<CampaignMember>(); var offset = 0
        while (true) { val next = checked(campaigns.members(token, campaign.id, offset)); members.addAll(next); offset += next.size; if (next.size != 50) break }
        val receipts = mutableListOf<QuestReceipt>(); offset = 0
        while (true) { val next = checked(repository.receipts(token, campaign.id, draft.id, offset)); receipts.addAll(next); offset += next.size; if (next.size != 50) break }
        // The recipient selection always starts empty on the release page.
        mutable.value = mutable.value.copy(page = QuestPage.RELEASE, members = members.distinctBy { it.id }, receipts = receipts, recipients = emptySet(), notice = null) } }
    /**
     * Only listed members can be toggled, and the selection is capped at 100. Adding a 101st is
     * silently ignored, while removing a member is always allowed.
     */
    fun toggle(id: String) { val before = mutable.value; if (before.page != QuestPage.RELEASE || before.saving || before.blocked || before.denied || before.members.none { it.id == id }) return; val next = if (id in before.recipients) before.recipients - id else before.recipients + id; if (next.size <= 100) mutable.value = before.copy(recipients = next) }
    /**
     * Every recipient must still be a loaded member, and the draft's revision is sent along. On
     * success, old receipts of the chosen members are replaced by the returned ones.
     */
    fun publish() { val before = mutable.value; val campaign = before.campaign ?: return; val draft = before.draft ?: return; if (!campaign.isDm || before.page != QuestPage.RELEASE || before.loading || before.saving || before.blocked || before.denied || before.recipients.isEmpty()) return; if (!before.recipients.all { id -> before.members.any { it.id == id } }) return; request(write = true) { token -> val added = checked(repository.publish(token, campaign.id, draft.id, draft.revision, before.recipients)); val receipts = before.receipts.filter { it.userId !in before.recipients }; mutable.value = mutable.value.copy(receipts = receipts + added, recipients = emptySet(), notice = "Freigabe bestätigt. Nur ausgewählte Mitglieder wurden aktualisiert.") } }
    /**
     * From LIST this closes the screen. From any other page it cancels the job, resets to the list
     * for the same campaign (with a hint if blocked), and reloads it.
     */
    fun back() { val before = mutable.value; if (before.saving) return; if (before.page == QuestPage.LIST) clear() else { job?.cancel(); generation += 1; mutable.value = QuestState(visible = true, campaign = before.campaign, notice = if (before.blocked) "Bestand prüfen und Entwurf neu öffnen." else null); refresh() } }
}

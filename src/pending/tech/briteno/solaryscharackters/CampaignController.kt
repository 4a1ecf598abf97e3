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

internal class CampaignController(
    private val scope: CoroutineScope,
    private val repository: CampaignRepository,
    private val token: () -> String?,
    private val sessionExpired: () -> Unit,
) {
    private var generation = 0
    private var job: Job? = null
    var onAccessLost: (String) -> Unit = {}
    /**
     * Lost access is reported before the list is reloaded.
     */
    val succession = SuccessionController(scope, SuccessionApi(), repository, token, sessionExpired) { id -> onAccessLost(id); refresh() }
    private val mutable = MutableStateFlow(CampaignState())
    val state: StateFlow<CampaignState> = mutable.asStateFlow()
    // Drops results that arrive after the running request was cancelled.
    private suspend fun <T> checked(value: T): T { coroutineContext.ensureActive(); return value }

    /**
     * Bumping generation before cancelling makes the cancelled job's handlers ignore their
     * outcome.
     */
    fun clear() { succession.clear(); generation++; job?.cancel(); mutable.value = CampaignState() }
    fun open() { if (token() == null || state.value.saving) return; clear(); mutable.value = CampaignState(opened = true); refresh() }
    private fun request(write: Boolean = false, action: suspend (String) -> Unit) {
        val expected = token() ?: return; val value = mutable.value; if (value.saving || (write && value.uncertain)) return
        // Every new request bumps generation. Older jobs that are still finishing compare against
        // it and stand down.
        job?.cancel(); val operation = ++generation; mutable.value = value.copy(loading = !write, saving = write, error = null, errors = emptyMap())
        job = scope.launch {
            // Cancellation is rethrown rather than shown as an error, and the checks in checked
            // raise it after each suspending call.
            try { coroutineContext.ensureActive(); action(expected) } catch (error: CancellationException) { throw error } catch (error: Exception) {
                // A failure from a cancelled or superseded request is dropped, so it never
                // overwrites the state of a newer request.
                if (coroutineContext[Job]?.isCancelled == true || operation != generation) return@launch
                if (error is ApiException && error.status == 401) sessionExpired()
                // A failed write may still have reached the server, so it sets uncertain. Later
                // writes are then refused in request, and reads stay allowed.
                mutable.value = state.value.copy(loading = false, saving = false, refreshing = false, error = contractMessage(error, "Speicherstatus prüfen. Erneutes Senden kann ein doppeltes Ergebnis erzeugen."), uncertain = write)
            } finally { if (operation == generation && coroutineContext[Job]?.isCancelled != true) job = null }
        }
    }

    fun refresh(append: Boolean = false) {
        val current = state.value; if (current.saving || current.page in listOf(CampaignPage.FORM, CampaignPage.JOIN)) return
        // A non-append refresh restarts from the first page.
        val offset = if (append) current.offset else 0
        request { token -> val page = checked(if (current.page == CampaignPage.MEMBERS) emptyList() else repository.campaigns(token, offset)); val value = state.value
            // When appending, entries are deduplicated by id and the earlier copy wins.
            val merged = if (append) (value.campaigns + page).distinctBy(Campaign::id) else page
            // The selection is re-resolved against the new list, and becomes null if the campaign
            // vanished.
            val selected = value.selected?.id?.let { id -> merged.firstOrNull { it.id == id } }
            // A full page of 50 marks the list as continuable. Example: offset 50 plus a page of
            // 50 gives offset 100 and list = true.
            mutable.value = value.copy(loading = false, refreshing = false, offset = offset + page.size, list = page.size == 50, campaigns = merged, selected = selected, members = if (value.page == CampaignPage.MEMBERS && append) value.members else emptyList(), notice = when { selected != null && selected != value.selected -> "Aktualisiert: ${selected.name}"; value.selected != null && selected == null -> "Kampagne nicht mehr sichtbar"; else -> value.notice }) }
    }

    fun select(campaign: Campaign) {
        if (state.value.loading || state.value.saving) return
        request { val value = state.value; val fresh = checked(repository.detail(it, campaign.id)); mutable.value = value.copy(page = CampaignPage.DETAIL, selected = fresh, invitation = null, uncertain = false, notice = null) }
    }
    fun form(create: Boolean) {
        val value = state.value; if (value.loading || value.saving || value.uncertain) return
        // Only a DM may edit, and only while no error is shown.
        val campaign = if (create) null else value.selected; if (!create && (campaign?.isDm() != true || value.error != null)) return
        mutable.value = value.copy(page = CampaignPage.FORM, draft = CampaignDraft(campaign?.name.orEmpty(), campaign?.description.orEmpty(), campaign), invitation = null, error = null, notice = null, errors = emptyMap())
    }
    fun joinForm() { if (state.value.loading || state.value.saving) return; mutable.value = state.value.copy(page = CampaignPage.JOIN, joinCode = "", invitation = null, uncertain = false, error = null, notice = null, errors = emptyMap()) }
    fun change(key: String, value: String) {
        var current = mutable.value; if (current.saving || current.uncertain) return
        current = when (key) { "name" -> current.copy(draft = current.draft?.copy(name = value), errors = current.errors - key); "description" -> current.copy(draft = current.draft?.copy(description = value), errors = current.errors - key); "progression_mode" -> current.copy(draft = current.draft?.copy(progressionMode = value), errors = current.errors - key); "code" -> current.copy(joinCode = normalizeInvitationInput(value), errors = current.errors - key); else -> current }
        mutable.value = current
    }

    fun save() {
        val current = mutable.value; if (current.saving || current.uncertain) return
        if (current.page == CampaignPage.JOIN) {
            val code = normalizeInvitationInput(current.joinCode)
            // Input errors are shown locally and no request is made.
            invitationInputError(code)?.let { mutable.value = current.copy(errors = mapOf("code" to it)); return }
            request(true) { val before = mutable.value; val campaign = checked(repository.join(it, code)); mutable.value = before.copy(page = CampaignPage.DETAIL, selected = campaign, joinCode = "", notice = "Mitgliedschaft bestätigt.") }
            return
        }
        if (current.page != CampaignPage.FORM) return; val draft = current.draft ?: return
        if (draft.original?.isDm() == false) return
        val errors = draft.errors(); if (errors.isNotEmpty()) { mutable.value = current.copy(errors = errors); return }
        // An unchanged edit sends nothing.
        if (draft.original != null && !draft.dirty) return
        request(true) { val before = mutable.value; val original = draft.original; val saved = checked(if (original == null) repository.create(it, draft) else repository.update(it, original.id, draft)); mutable.value = before.copy(page = CampaignPage.DETAIL, selected = saved, draft = null) }
    }
    fun members() {
        val value = state.value
        if (value.selected?.isDm() != true || value.error != null || value.loading || value.saving) return
        mutable.value = value.copy(page = CampaignPage.MEMBERS, members = emptyList(), invitation = null, refreshing = false, offset = 0, notice = null); refresh()
    }

    fun rotate() {
        val current = state.value; val campaign = current.selected; if (current.page != CampaignPage.DETAIL || campaign?.isDm() != true || current.error != null || current.loading || current.saving || current.uncertain) return
        request(true) { val before = mutable.value; val invitation = checked(repository.rotate(it, campaign.id)); mutable.value = before.copy(invitation = invitation, notice = "Alter Code widerrufen. Bestehende Mitgliedschaften bleiben erhalten.") }
    }

    fun revoke(id: String) {
        clear(); mutable.value = CampaignState(opened = true, notice = "Kampagnenzugriff nicht mehr verfügbar. Geschützte Inhalte wurden geschlossen."); onAccessLost(id); refresh()
    }

    fun prepareLeave() {
        val value = state.value; val campaign = value.selected ?: return
        if (campaign.isDm() || value.loading || value.saving || value.uncertain) return
        // An inactive membership closes the campaign instead of asking for confirmation.
        request { token -> val membership = checked(repository.membership(token, campaign.id)); if (!membership.active) { revoke(campaign.id); return@request }; mutable.value = state.value.copy(membershipAction = MembershipAction(campaign, null, membership.epoch)) }
    }

    fun prepareExclude(member: CampaignMember) {
        val value = state.value; val campaign = value.selected ?: return
        // Only members from the loaded list qualify, never the DM, and only with epoch of at least
        // 1.
        if (!campaign.isDm() || member.role == "dm" || member.epoch < 1 || member !in value.members || value.loading || value.saving || value.uncertain) return
        mutable.value = value.copy(membershipAction = MembershipAction(campaign, member, member.epoch))
    }

    fun cancelMembership() { if (!state.value.saving && !state.value.uncertain) mutable.value = state.value.copy(membershipAction = null) }

    private suspend fun reconcileMembership(token: String, action: MembershipAction) {
        val target = action.member
        if (target == null) {
            val membership = checked(repository.membership(token, action.campaign.id))
            if (!membership.active) { revoke(action.campaign.id); return }
            mutable.value = state.value.copy(membershipAction = null, uncertain = false, notice = "Serverprüfung: Mitgliedschaft aktiv. Falls weiterhin gewünscht, Austritt erneut bewusst bestätigen.")
            return
        }
        val campaign = checked(repository.detail(token, action.campaign.id))
        // A caller who is no longer DM is reported as 403 instead of seeing the member list.
        if (!campaign.isDm()) throw ApiException(403)
        val all = mutableListOf<CampaignMember>(); var offset = 0
        // Members are fetched in pages of 50; a shorter page is the last one.
        while (true) { val page = checked(repository.members(token, action.campaign.id, offset)); all += page; offset += page.size; if (page.size != 50) break }
        val found = all.any { it.id == target.id }
        mutable.value = state.value.copy(membershipAction = null, selected = campaign, members = all, uncertain = false, refreshing = false, offset = all.size, notice = if (found) "Serverprüfung: Mitglied weiterhin aktiv. Aktion bei Bedarf erneut bewusst bestätigen." else "Serverprüfung: Mitglied nicht mehr aktiv.")
    }

    fun verifyMembershipResult() {
        val action = state.value.membershipAction ?: return
        request { reconcileMembership(it, action) }
    }

    fun confirmMembership() {
        val action = state.value.membershipAction ?: return
        if (state.value.saving || state.value.loading || state.value.uncertain) return
        request(true) {
            try {
                val result = checked(if (action.member == null) repository.leave(it, action.campaign.id, action.epoch) else repository.exclude(it, action.campaign.id, action.member.id, action.epoch))
                // A mismatched epoch or a still-active result throws IllegalArgumentException. The
                // handler below then treats it like any other failure: state becomes uncertain and
                // the server is queried.
                require(result.epoch == action.epoch && !result.active)
                if (action.member == null) { revoke(action.campaign.id); return@request }
                reconcileMembership(it, action)
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                // 401 goes to the outer handler in request, which calls sessionExpired.
                if (error is ApiException && error.status == 401) throw error
                // Members and the invitation are cleared before the check, so a list that may be
                // stale is not shown while the outcome is unknown.
                mutable.value = state.value.copy(members = emptyList(), invitation = null, uncertain = true)
                try { reconcileMembership(it, action) } catch (inner: CancellationException) { throw inner } catch (inner: Exception) {
                    // 401, 403 and 404 reach the outer handler. That handler also leaves uncertain
                    // set, because this is a write request.
                    if (inner is ApiException && inner.status in setOf(401, 403, 404)) throw inner
                    mutable.value = state.value.copy(uncertain = true, error = "Ergebnis unklar. Serverstatus prüfen; nicht erneut senden.")
                }
            }
        }
    }

    fun back() {
        // Back is blocked while saving, or while a membership action is pending with an unknown
        // outcome.
        val current = mutable.value; if (current.saving || current.membershipAction?.let { current.uncertain } == true) return
        // Cancelling and bumping generation makes in-flight results stand down before the state is
        // replaced.
        job?.cancel(); ++generation
        if (current.page == CampaignPage.LIST) clear()
        else { mutable.value = CampaignState(opened = true, notice = if (current.uncertain) "Prüfe den Bestand vor einer erneuten Aktion." else null); refresh() }
    }
}

/*
 * Runs a campaign screen. Each user action either edits the CampaignState held in a StateFlow
 * directly or goes through request, which cancels the previous coroutine and launches a new one on
 * the given scope. A generation counter, raised by request, clear and back, marks which launch is
 * current, so late results, errors and loading resets from older launches are dropped. runRequest
 * turns failures into state: a 401 clears everything and reports session expiry, and a 403 or 404
 * with a campaign selected revokes access. A failed write whose outcome cannot be known sets
 * uncertain, which blocks further writes.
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

/**
 * token is read on each open and request, and a null token makes them do nothing. sessionExpired
 * is called on a 401.
 */
internal class CampaignController(
    private val scope: CoroutineScope,
    private val repository: CampaignRepository,
    private val token: () -> String?,
    private val sessionExpired: () -> Unit,
) {
    /**
     * Raised for each new request and by clear and back. A launch compares its own number with it
     * before writing results or resetting flags.
     */
    private var generation = 0
    /**
     * The latest launched request; a new request cancels it before launching.
     */
    private var job: Job? = null
    /**
     * Receives the campaign id when access is lost, both from revoke and from the succession
     * controller.
     */
    var onAccessLost: (String) -> Unit = {}
    /**
     * When succession reports lost access, the id goes to onAccessLost and the view reloads. It
     * shares the repository and token source with this controller.
     */
    val succession = SuccessionController(scope, SuccessionApi(), repository, token, sessionExpired) { id -> onAccessLost(id); refresh() }
    private val mutable = MutableStateFlow(CampaignState())
    val state: StateFlow<CampaignState> = mutable.asStateFlow()
    // Drops results that arrive after the running request was cancelled.
    private suspend fun <T> checked(value: T): T { coroutineContext.ensureActive(); return value }

    /**
     * Raising generation before cancelling makes any catch or finally still running in the old
     * launch see a mismatch, so it leaves the reset state alone.
     */
    fun clear() { succession.clear(); generation++; job?.cancel(); mutable.value = CampaignState() }
    /**
     * Refused without a token or while a write is pending. Otherwise the old state is discarded
     * and a visible state is loaded.
     */
    fun open() { if (token() == null || state.value.saving) return; clear(); mutable.value = CampaignState(visible = true); refresh() }
    private fun request(write: Boolean = false, action: suspend (String) -> Unit) {
        // Writes are refused while an earlier write's outcome is uncertain. Reads still run, which
        // lets the membership check settle that state.
        val expected = token() ?: return; val value = mutable.value; if (value.saving || (write && value.uncertain)) return
        // Reads show loading and writes show saving. Old errors and field errors are cleared
        // before the call starts.
        job?.cancel(); val operation = ++generation; mutable.value = value.copy(loading = !write, saving = write, error = null, errors = emptyMap())
        job = scope.launch {
            // Cancellation is rethrown so the coroutine ends as cancelled. runRequest does the
            // status handling.
            try { coroutineContext.ensureActive(); runRequest(expected, operation, write, action) } catch (error: CancellationException) { throw error } catch (error: Exception) {
                // A failure from a cancelled or superseded launch is dropped so it cannot
                // overwrite newer state.
                if (coroutineContext[Job]?.isCancelled == true || operation != generation) return@launch
                if (error is ApiException && error.status == 401) sessionExpired()
                // The fallback text warns that resending may duplicate the result. A write failing
                // here also marks the state uncertain.
                mutable.value = state.value.copy(loading = false, saving = false, error = contractMessage(error, "Speicherstatus prüfen. Erneutes Senden kann ein doppeltes Ergebnis erzeugen."), uncertain = write)
            } finally { if (operation == generation && coroutineContext[Job]?.isCancelled != true) job = null }
        }
    }

    /**
     * Maps the action's failure to state only while current still equals generation. A superseded
     * launch returns without touching anything.
     */
    private suspend fun CampaignController.runRequest(
        t: String,
        current: Int,
        write: Boolean,
        action: suspend (String) -> Unit,
    ) {
        try {
            action(t)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (current != generation) return
            // A 401 wipes all state, including the selection, before reporting session expiry.
            if (e is ApiException && e.status == 401) {
                clear()
                sessionExpired()
                return
            }
            val denied = e is ApiException && e.status in listOf(403, 404)
            // A 403 or 404 while a campaign is selected means access to it is gone, so revoke
            // closes it and reloads. With nothing selected, the selection and members are emptied
            // and the error is shown.
            if (denied && mutable.value.selected != null) revoke(mutable.value.selected!!.id)
            else {
                // A write ends uncertain unless the server gave a definite rejection (403, 404,
                // 409, 422 or 429). For example, a write failing with a non-API exception becomes
                // uncertain, while a 409 does not and shows the generic last text. A pending
                // membership action keeps an existing uncertain flag.
                val uncertain = (mutable.value.uncertain && mutable.value.membershipAction != null) ||
                    (write && (e !is ApiException || e.status !in listOf(403, 404, 409, 422, 429)))
                mutable.value = mutable.value.copy(
                    uncertain = uncertain,
                    selected = if (denied) null else mutable.value.selected,
                    members = if (denied) emptyList() else mutable.value.members,
                    invitation = null,
                    error = when {
                        // The uncertain text wins over any status text.
                        uncertain -> "Ergebnis unklar. Zur Übersicht zurückgehen und den Bestand " +
                            "prüfen. Nicht blind erneut anlegen. Ein verlorener Einladungscode kann " +
                            "anschließend bewusst erneuert werden."
                        denied -> "Kampagne, Einladung oder Berechtigung nicht verfügbar."
                        e is ApiException && e.status == 422 -> "Angaben abgelehnt. Bitte die Felder prüfen."
                        e is ApiException && e.status == 429 -> "Zu viele Anfragen. Bitte später erneut versuchen."
                        else -> "Nicht geladen. Verbindung prüfen und erneut versuchen."
                    },
                )
            }
        } finally {
            // Only the current launch clears the flags. The 401 and revoke paths raise generation
            // through clear, so their fresh state is not touched here.
            if (current == generation) mutable.value = mutable.value.copy(loading = false, saving = false)
        }
    }

    fun refresh(append: Boolean = false) {
        // A pending write blocks reloading, and the form and join pages have nothing to reload.
        val current = state.value; if (current.saving || current.page in listOf(CampaignPage.FORM, CampaignPage.JOIN)) return
        val offset = if (append) current.offset else 0
        // The selection before and after the reload sets the notice. A different campaign gives
        // Aktualisiert with its name, a vanished one gives the not-visible text, and otherwise the
        // earlier notice stays.
        request { token -> val value = state.value; refresh(current, offset, append, token); val selected = mutable.value.selected
            mutable.value = mutable.value.copy(notice = when { selected != null && selected != value.selected -> "Aktualisiert: ${selected.name}"; value.selected != null && selected == null -> "Kampagne nicht mehr sichtbar"; else -> value.notice }) }
    }

    /**
     * Reloads only what the captured page shows. The snapshot supplies the existing list for
     * appending and the selected id.
     */
    private suspend fun CampaignController.refresh(
        state: CampaignState,
        offset: Int,
        append: Boolean,
        t: String,
    ) {
        when (state.page) {
            CampaignPage.LIST -> {
                val r = checked(repository.list(t, offset))
                // Appended pages are merged and deduplicated by id, keeping the first copy. A full
                // page of 50 means more may follow: from offset 50, a page of 50 gives offset 100
                // with more true, while a page of 20 gives offset 70 with more false.
                mutable.value = mutable.value.copy(
                    campaigns = ((if (append) state.campaigns else emptyList()) + r).distinctBy { it.id },
                    more = r.size == 50,
                    offset = offset + r.size,
                )
            }
            // Reloading a detail drops any shown invitation code. With no selection nothing
            // happens.
            CampaignPage.DETAIL -> state.selected?.let {
                mutable.value = mutable.value.copy(
                    selected = checked(repository.detail(t, it.id)),
                    invitation = null,
                )
            }
            CampaignPage.MEMBERS -> state.selected?.let {
                // Mitgliederdaten sind DM-only; autorisierte Existenz vor GM-Route prüfen.
                val selected = checked(repository.detail(t, it.id))
                // A non-DM result is raised as a 403, so runRequest treats it as lost permission
                // and revokes the campaign.
                if (!selected.isDm) throw ApiException(403)
                val r = checked(repository.members(t, it.id, offset))
                mutable.value = mutable.value.copy(
                    selected = selected,
                    members = ((if (append) state.members else emptyList()) + r).distinctBy { member -> member.id },
                    more = r.size == 50,
                    offset = offset + r.size,
                )
            }
            else -> Unit
        }
    }

    fun select(campaign: Campaign) {
        if (state.value.loading || state.value.saving) return
        // The detail is fetched fresh instead of reusing the list entry. Opening it also clears
        // uncertain and the notice.
        request { val value = state.value; val fresh = checked(repository.detail(it, campaign.id)); mutable.value = value.copy(page = CampaignPage.DETAIL, selected = fresh, invitation = null, uncertain = false, notice = null) }
    }
    fun form(create: Boolean) {
        val value = state.value; if (value.loading || value.saving || value.uncertain) return
        // Editing needs a selected campaign the user is DM of and no shown error. Creating starts
        // from empty fields.
        val campaign = if (create) null else value.selected; if (!create && (campaign?.isDm() != true || value.error != null)) return
        mutable.value = value.copy(page = CampaignPage.FORM, draft = CampaignDraft(campaign?.name.orEmpty(), campaign?.description.orEmpty(), campaign), invitation = null, error = null, notice = null, errors = emptyMap())
    }
    /**
     * Entering the join page clears the code and uncertain, so a new join can be sent.
     */
    fun joinForm() { if (state.value.loading || state.value.saving) return; mutable.value = state.value.copy(page = CampaignPage.JOIN, joinCode = "", invitation = null, uncertain = false, error = null, notice = null, errors = emptyMap()) }
    fun change(key: String, value: String) {
        var current = mutable.value; if (current.saving || current.uncertain) return
        // Each known key edits its field and drops only that key's field error, and codes are
        // normalized as typed. An unknown key leaves the state unchanged, and without a draft the
        // draft stays null.
        current = when (key) { "name" -> current.copy(draft = current.draft?.copy(name = value), errors = current.errors - key); "description" -> current.copy(draft = current.draft?.copy(description = value), errors = current.errors - key); "progression_mode" -> current.copy(draft = current.draft?.copy(progressionMode = value), errors = current.errors - key); "code" -> current.copy(joinCode = normalizeInvitationInput(value), errors = current.errors - key); else -> current }
        mutable.value = current
    }

    fun save() {
        val current = mutable.value; if (current.saving || current.uncertain) return
        if (current.page == CampaignPage.JOIN) {
            val code = normalizeInvitationInput(current.joinCode)
            // An invalid code is reported locally and never sent.
            invitationInputError(code)?.let { mutable.value = current.copy(errors = mapOf("code" to it)); return }
            // On success, the state captured before the call is restored with the joined campaign
            // on its detail page.
            request(true) { val before = mutable.value; val campaign = checked(repository.join(it, code)); mutable.value = before.copy(page = CampaignPage.DETAIL, selected = campaign, joinCode = "", notice = "Mitgliedschaft bestätigt.") }
            return
        }
        if (current.page != CampaignPage.FORM) return; val draft = current.draft ?: return
        // Only a DM may update an existing campaign. A new campaign has no original and passes.
        if (draft.original?.isDm() == false) return
        val errors = draft.errors(); if (errors.isNotEmpty()) { mutable.value = current.copy(errors = errors); return }
        // An unchanged edit sends nothing.
        if (draft.original != null && !draft.dirty) return
        request(true) { CampaignSave(draft, this)(it) }
    }

    /**
     * Runs create or update for one draft and writes the resulting detail page into the
     * controller's state.
     */
    class CampaignSave(private val d: CampaignDraft, private val controller: CampaignController) {
        suspend operator fun invoke(t: String) {
            val original = d.original
            if (original == null) {
                val created = controller.checked(controller.repository.create(t, d.payload()))
                // The invitation returned on create is kept in state, and the notice asks the user
                // to store it.
                controller.mutable.value = controller.mutable.value.copy(page = CampaignPage.DETAIL, selected = created.campaign, draft = null, invitation = created.invitation, notice = "Kampagne erstellt. Bewahre den Einladungscode sicher auf.")
            } else controller.mutable.value = controller.mutable.value.copy(page = CampaignPage.DETAIL, selected = controller.checked(controller.repository.update(t, original.id, d.payload())), draft = null, notice = "Kampagne gespeichert.")
        }
    }

    fun members() {
        val value = state.value
        if (value.selected?.isDm() != true || value.error != null || value.loading || value.saving) return
        // The list and offset are reset before refresh loads the first page.
        mutable.value = value.copy(page = CampaignPage.MEMBERS, members = emptyList(), invitation = null, offset = 0, notice = null); refresh()
    }

    fun rotate() {
        // Rotation needs the detail page, DM rights, and no error, running call or uncertain
        // result.
        val current = state.value; val campaign = current.selected; if (current.page != CampaignPage.DETAIL || campaign?.isDm() != true || current.error != null || current.loading || current.saving || current.uncertain) return
        request(true) { val before = mutable.value; val invitation = checked(repository.rotate(it, campaign.id)); mutable.value = before.copy(invitation = invitation, notice = "Alter Code widerrufen. Bestehende Mitgliedschaften bleiben erhalten.") }
    }

    fun revoke(id: String) {
        // Closes everything, keeps the screen visible with an explanation, tells the listener,
        // then reloads from the fresh state.
        clear(); mutable.value = CampaignState(visible = true, notice = "Kampagnenzugriff nicht mehr verfügbar. Geschützte Inhalte wurden geschlossen."); onAccessLost(id); refresh()
    }

    fun prepareLeave() {
        val value = state.value; val campaign = value.selected ?: return
        if (campaign.isDm() || value.loading || value.saving || value.uncertain) return
        // Leaving is staged with the epoch the server reports now. A membership that is already
        // inactive is treated as lost access instead.
        request { token -> val membership = checked(repository.membership(token, campaign.id)); if (!membership.active) { revoke(campaign.id); return@request }; mutable.value = state.value.copy(membershipAction = MembershipAction(campaign, null, membership.epoch)) }
    }

    fun prepareExclude(member: CampaignMember) {
        val value = state.value; val campaign = value.selected ?: return
        // Only a DM may exclude, and only a non-dm member from the loaded list whose epoch is at
        // least 1.
        if (!campaign.isDm() || member.role == "dm" || member.epoch < 1 || member !in value.members || value.loading || value.saving || value.uncertain) return
        mutable.value = value.copy(membershipAction = MembershipAction(campaign, member, member.epoch))
    }

    /**
     * A pending action stays while a write runs or while its result is uncertain.
     */
    fun cancelMembership() { if (!state.value.saving && !state.value.uncertain) mutable.value = state.value.copy(membershipAction = null) }

    /**
     * Asks the server what a leave or exclude actually did, then clears membershipAction and
     * uncertain or revokes.
     */
    private suspend fun reconcileMembership(token: String, action: MembershipAction) {
        val target = action.member
        if (target == null) {
            val membership = checked(repository.membership(token, action.campaign.id))
            // Still active means the leave did not take effect, so the user must confirm again.
            if (!membership.active) { revoke(action.campaign.id); return }
            mutable.value = state.value.copy(membershipAction = null, uncertain = false, notice = "Serverprüfung: Mitgliedschaft aktiv. Falls weiterhin gewünscht, Austritt erneut bewusst bestätigen.")
            return
        }
        val campaign = checked(repository.detail(token, action.campaign.id))
        // Lost DM rights are raised as a 403, which revokes the campaign in runRequest.
        if (!campaign.isDm()) throw ApiException(403)
        val all = mutableListOf<CampaignMember>(); var offset = 0
        // Members are fetched in pages of 50; a shorter page is the last one.
        while (true) { val page = checked(repository.members(token, action.campaign.id, offset)); all += page; offset += page.size; if (page.size != 50) break }
        // With 120 members the pages hold 50, 50 and 20, and offset ends at 120. With exactly 100,
        // an empty third page ends the loop.
        val found = all.any { it.id == target.id }
        mutable.value = state.value.copy(membershipAction = null, selected = campaign, members = all, uncertain = false, offset = all.size, notice = if (found) "Serverprüfung: Mitglied weiterhin aktiv. Aktion bei Bedarf erneut bewusst bestätigen." else "Serverprüfung: Mitglied nicht mehr aktiv.")
    }

    fun verifyMembershipResult() {
        val action = state.value.membershipAction ?: return
        // Runs as a read, so it is allowed while uncertain blocks writes.
        request { reconcileMembership(it, action) }
    }

    fun confirmMembership() {
        val action = state.value.membershipAction ?: return
        if (state.value.saving || state.value.loading || state.value.uncertain) return
        request(true) {
            try {
                // A null member means leave, otherwise exclude. The staged epoch is sent with
                // either.
                val result = checked(if (action.member == null) repository.leave(it, action.campaign.id, action.epoch) else repository.exclude(it, action.campaign.id, action.member.id, action.epoch))
                // A reply for another epoch, or one still active, fails require and is handled
                // like any failure below.
                require(result.epoch == action.epoch && !result.active)
                // A completed leave closes the campaign. A completed exclusion reloads the full
                // member list to show it.
                if (action.member == null) { revoke(action.campaign.id); return@request }
                reconcileMembership(it, action)
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                // A 401 goes straight to runRequest, which clears state and reports session
                // expiry.
                if (error is ApiException && error.status == 401) throw error
                // Until the server check answers, the result counts as uncertain, and the loaded
                // members and invitation are cleared.
                mutable.value = state.value.copy(members = emptyList(), invitation = null, uncertain = true)
                try { reconcileMembership(it, action) } catch (inner: CancellationException) { throw inner } catch (inner: Exception) {
                    // A 401, 403 or 404 during the check is passed on to runRequest. Any other
                    // failure leaves the state uncertain with a warning not to resend.
                    if (inner is ApiException && inner.status in setOf(401, 403, 404)) throw inner
                    mutable.value = state.value.copy(uncertain = true, error = "Ergebnis unklar. Serverstatus prüfen; nicht erneut senden.")
                }
            }
        }
    }

    fun back() {
        // Going back is refused while a write runs or while a membership action has an uncertain
        // outcome.
        val current = mutable.value; if (current.saving || current.membershipAction?.let { current.uncertain } == true) return
        // Cancelling and raising generation drops any result still arriving from the old call.
        job?.cancel(); ++generation
        // Going back from the list closes the screen. Elsewhere a fresh visible state is loaded,
        // which drops uncertain, so the notice asks the user to check first.
        if (current.page == CampaignPage.LIST) clear()
        else { mutable.value = CampaignState(visible = true, notice = if (current.uncertain) "Prüfe den Bestand vor einer erneuten Aktion." else null); refresh() }
    }
}

/**
 * German text stating what ending a campaign membership blocks and what it keeps.
 */
const val membershipConsequences = "Der Kampagnenzugriff endet. Bisherige Questfreigaben und offene Belohnungsansprüche werden gesperrt. Private Charaktere und bereits angenommene Gegenstände bleiben erhalten. Eine Wiederaufnahme benötigt die gezielte Zustimmung des DMs und stellt alte Freigaben nicht wieder her."

/**
 * Cleans a typed or pasted invitation code: spaces and line breaks are dropped.
 */
fun normalizeInvitationInput(value: String) = value.filterNot(Char::isWhitespace)

/**
 * Null for a valid code: exactly 43 characters from letters, digits, underscore and hyphen.
 */
fun invitationInputError(code: String) = if (code.matches(Regex("[A-Za-z0-9_-]{43}"))) null else "Einladungscode prüfen: genau 43 Zeichen aus Buchstaben, Ziffern, _ und -."

/**
 * The text for a failed request: the statuses with a definite meaning get their own text, anything else the fallback.
 */
fun contractMessage(error: Exception, fallback: String) = when ((error as? ApiException)?.status) { 403, 404 -> "Kampagne, Einladung oder Berechtigung nicht verfügbar."; 422 -> "Angaben abgelehnt. Bitte die Felder prüfen."; 429 -> "Zu viele Anfragen. Bitte später erneut versuchen."; else -> fallback }

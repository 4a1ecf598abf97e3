/*
 * Draws the whole campaign area from one CampaignController: it collects the controller's state
 * flow, derives two gates from it and picks one page composable by s.page. Every page gets the
 * same state snapshot s plus the controller, and every button calls back into a controller method
 * rather than changing anything locally. `idle` gates reads and navigation, while `writable` also
 * requires that no earlier write has an unclear outcome. The membership dialog is drawn over the
 * page whenever s.membershipAction is set, and while s.uncertain holds it offers only a server
 * check, so an unclear request is never sent twice.
 */
package tech.briteno.solaryscharackters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.briteno.solaryscharackters.ui.theme.background
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.jetbrainsmono
import tech.briteno.solaryscharackters.ui.theme.muted

/**
 * The campaign area: list, detail, form, join and members of CampaignController's pages, the
 * membership dialog and the succession panel. The four callbacks open a campaign's quests, copies,
 * items and life.
 */
@Composable
internal fun CampaignRoute(
    controller: CampaignController,
    onQuests: (Campaign) -> Unit,
    onCopies: (Campaign) -> Unit,
    onItems: (Campaign) -> Unit,
    onLife: (Campaign) -> Unit,
) {
    // Collecting with the lifecycle stops updates while the screen is not started, and passing
    // this one snapshot to every child keeps the header, the messages, the page and the dialog
    // consistent within a frame.
    val s by controller.state.collectAsStateWithLifecycle()
    // back() refuses on its own while saving or while a membership outcome is unknown.
    BackHandler { controller.back() }
    // Nothing new starts while a request runs; writes also wait while the last outcome is unclear.
    val idle = !s.loading && !s.saving
    // writable implies idle, so it never enables more than idle does; for example loading=false,
    // saving=false and uncertain=true give idle=true and writable=false, so refreshing and opening
    // campaigns still work but creating, editing, joining and leaving stay disabled.
    val writable = idle && !s.uncertain
    CompositionLocalProvider(LocalContentColor provides ink) {
        BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
            // This single width check picks the tablet background, the wider 32dp padding and the
            // two-column list together; at 800dp all three use their compact form.
            val expanded = maxWidth >= 840.dp
            Image(
                painterResource(if (expanded) R.drawable.briteno_bg_main_tablet else R.drawable.briteno_bg_main_mobile),
                null,
                Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            // The system-bar and keyboard insets are applied before the content padding, so text
            // fields stay above the on-screen keyboard and the 16/32dp margin is added on top of
            // the insets.
            Column(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .imePadding()
                    .padding(if (expanded) 32.dp else 16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The button is disabled only during saving; while only loading or uncertain
                    // it stays enabled and leaves the decision to back().
                    IconButton(onClick = controller::back, enabled = !s.saving) { Text("←") }
                    Image(
                        painterResource(R.drawable.briteno_logo_horizontal),
                        "Briteno",
                        Modifier.weight(1f).height(44.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
                // The title follows the page, and the FORM page tells creating from editing by
                // whether the draft has an original campaign.
                Text(
                    when (s.page) {
                        CampaignPage.LIST -> "Kampagnen"
                        CampaignPage.DETAIL -> s.selected?.name ?: "Kampagne"
                        CampaignPage.FORM -> if (s.draft?.original == null) "Neue Kampagne" else "Kampagne bearbeiten"
                        CampaignPage.JOIN -> "Kampagne beitreten"
                        CampaignPage.MEMBERS -> "Mitglieder"
                    },
                    style = MaterialTheme.typography.headlineMedium,
                )
                // The indicator sits outside the scrolling column, so it stays visible however far
                // the page is scrolled.
                if (s.loading || s.saving) LinearProgressIndicator(Modifier.fillMaxWidth())
                // weight(1f) gives the scrolling column only the height left under the header,
                // which bounds it so verticalScroll can work.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Error and notice are shown on every page above its content and can appear at
                    // the same time.
                    s.error?.let { BritenoPanel { Text(it, color = MaterialTheme.colorScheme.error) } }
                    s.notice?.let { BritenoPanel { Text(it) } }
                    if (s.uncertain) Text("Schreibaktionen sind bis zur Prüfung des Serverstands gesperrt.", color = ice)
                    when (s.page) {
                        CampaignPage.LIST -> CampaignList(s, expanded, idle, writable, controller)
                        // If selected or draft is null the page draws nothing, so only the header,
                        // the messages and the back button remain.
                        CampaignPage.DETAIL -> s.selected?.let { campaign ->
                            CampaignDetail(s, campaign, idle, writable, controller, onQuests, onCopies, onItems, onLife)
                        }
                        CampaignPage.FORM -> s.draft?.let { draft -> CampaignForm(s, draft, writable, controller) }
                        CampaignPage.JOIN -> CampaignJoin(s, writable, controller)
                        CampaignPage.MEMBERS -> CampaignMembers(s, idle, writable, controller)
                    }
                }
            }
            // The dialog sits in the outer box rather than in a page, so it appears over whichever
            // page is current as long as membershipAction is set.
            s.membershipAction?.let { action -> MembershipDialog(s, action, idle, controller) }
        }
    }
}

/**
 * Create needs writable, while the join button needs only idle, so the join page can still be
 * opened while writes are locked; its own field and button then stay disabled.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CampaignList(s: CampaignState, expanded: Boolean, idle: Boolean, writable: Boolean, controller: CampaignController) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(onClick = { controller.form(true) }, enabled = writable) { Text("Neue Kampagne") }
        OutlinedButton(onClick = controller::joinForm, enabled = idle) { Text("Mit Einladungscode beitreten") }
    }
    // The empty hint waits until loading ends and stays hidden behind an error.
    if (s.campaigns.isEmpty() && !s.loading && s.error == null) {
        BritenoPanel { Text("Noch keine Kampagnen. Lege eine an oder tritt mit einem Einladungscode bei.") }
    }
    // Campaigns are split into rows of two on wide screens; five campaigns give rows of 2, 2 and
    // 1.
    s.campaigns.chunked(if (expanded) 2 else 1).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            row.forEach { campaign ->
                BritenoPanel(
                    Modifier.weight(1f).clickable(idle, onClickLabel = "Kampagne öffnen", role = Role.Button) { controller.select(campaign) },
                ) {
                    Text(campaign.name, style = MaterialTheme.typography.titleLarge)
                    Text(campaignLine(campaign), color = ice)
                    if (campaign.description.isNotBlank()) Text(campaign.description, color = muted, maxLines = 3)
                }
            }
            // An odd last row gets an equal-weight spacer, so a single card keeps half the width
            // instead of stretching across the row.
            if (expanded && row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
    // The plain refresh and the `Weitere laden` button differ only in the argument true, and the
    // second button appears only while s.more is set.
    TextButton(onClick = { controller.refresh() }, enabled = idle) { Text("Aktualisieren") }
    if (s.more) TextButton(onClick = { controller.refresh(true) }, enabled = idle) { Text("Weitere laden") }
}

/**
 * The status shows `ruht` only for the exact value "dormant"; any other status, including unknown
 * ones, is shown as active.
 */
private fun campaignLine(campaign: Campaign) =
    "${if (campaign.isDm()) "Spielleitung" else "Mitspieler"} · ${if (campaign.status == "dormant") "ruht" else "aktiv"}"

@Composable
private fun CampaignDetail(
    s: CampaignState,
    campaign: Campaign,
    idle: Boolean,
    writable: Boolean,
    controller: CampaignController,
    onQuests: (Campaign) -> Unit,
    onCopies: (Campaign) -> Unit,
    onItems: (Campaign) -> Unit,
    onLife: (Campaign) -> Unit,
) {
    // A blank description falls back to a placeholder text, and the creation time is formatted by
    // SessionDate.display.
    BritenoPanel {
        Text(campaignLine(campaign), color = ice)
        Text(campaign.description.ifBlank { "Keine Beschreibung vorhanden." })
        Text("Fortschrittsmodell: ${progressionLabel(campaign.progressionMode)}", color = muted)
        Text("Erstellt: ${SessionDate.display(campaign.createdAt)}", color = muted)
    }
    // The code is shown only right after creating or renewing it; the server does not send it again.
    s.invitation?.let { invitation ->
        BritenoPanel {
            Text("Einladungscode", style = MaterialTheme.typography.titleMedium)
            SelectionContainer { Text(invitation.code, fontFamily = jetbrainsmono, modifier = Modifier.testTag("campaign-invitation-code")) }
            Text("Nur an Mitspielende weitergeben. Der Code wird nicht erneut angezeigt.", color = muted)
        }
    }
    // These four buttons need only idle, so the campaign's areas stay reachable while writes are
    // locked.
    BritenoPanel {
        Text("Kampagnenbereiche", style = MaterialTheme.typography.titleMedium)
        OutlinedButton(onClick = { onQuests(campaign) }, Modifier.fillMaxWidth(), enabled = idle) { Text("Quests") }
        OutlinedButton(onClick = { onCopies(campaign) }, Modifier.fillMaxWidth(), enabled = idle) { Text("Kampagnencharaktere") }
        OutlinedButton(onClick = { onItems(campaign) }, Modifier.fillMaxWidth(), enabled = idle) { Text("Kampagnengegenstände") }
        OutlinedButton(onClick = { onLife(campaign) }, Modifier.fillMaxWidth(), enabled = idle) { Text("Kampagnenleben") }
    }
    // Only a DM sees edit, rotate and member management. These three are also disabled while an
    // error is shown, and rotating needs writable like any other write.
    if (campaign.isDm()) {
        BritenoPanel {
            Text("Spielleitung", style = MaterialTheme.typography.titleMedium)
            OutlinedButton(onClick = { controller.form(false) }, Modifier.fillMaxWidth(), enabled = writable && s.error == null) { Text("Kampagne bearbeiten") }
            OutlinedButton(onClick = controller::rotate, Modifier.fillMaxWidth(), enabled = writable && s.error == null) { Text("Einladungscode erneuern") }
            Text("Ein neuer Code widerruft den alten. Bestehende Mitgliedschaften bleiben erhalten.", color = muted)
            OutlinedButton(onClick = controller::members, Modifier.fillMaxWidth(), enabled = idle && s.error == null) { Text("Mitglieder verwalten") }
        }
    } else {
        // Members who are not the DM see only the leave button, which needs writable like any
        // other write.
        OutlinedButton(onClick = controller::prepareLeave, Modifier.fillMaxWidth(), enabled = writable) { Text("Kampagne verlassen") }
    }
    // The succession panel reads controller.succession, not this state snapshot, so its content
    // does not follow s.
    SuccessionPanel(controller.succession, campaign)
    TextButton(onClick = { controller.refresh() }, enabled = idle) { Text("Aktualisieren") }
}

/**
 * The list order sets the order of the progression buttons on the form.
 */
private val progressionModes = listOf("", "milestone", "xp")

/**
 * Values outside the known modes are shown as they are, so an unexpected server value still shows
 * up.
 */
private fun progressionLabel(mode: String) = when (mode) {
    "milestone" -> "Meilenstein"
    "xp" -> "XP"
    "" -> "Nicht festgelegt"
    else -> mode
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CampaignForm(s: CampaignState, draft: CampaignDraft, writable: Boolean, controller: CampaignController) {
    // A draft without an original is a new campaign; with one, the hint and button below switch to
    // edit wording.
    Text(
        if (draft.original == null) "Nach dem Anlegen erhältst du einmalig den Einladungscode für deine Mitspielenden."
        else "Gespeichert werden nur geänderte Angaben.",
        color = muted,
    )
    // Each field reports changes under a string key, and the same key looks up its message in
    // s.errors; an entry under "name" turns this field red and shows that message below it.
    OutlinedTextField(
        draft.name,
        { controller.change("name", it) },
        Modifier.fillMaxWidth().testTag("campaign-field-name"),
        enabled = writable,
        label = { Text("Name (höchstens 150 Zeichen)") },
        supportingText = { s.errors["name"]?.let { Text(it) } },
        isError = "name" in s.errors,
        singleLine = true,
    )
    OutlinedTextField(
        draft.description,
        { controller.change("description", it) },
        Modifier.fillMaxWidth().testTag("campaign-field-description"),
        enabled = writable,
        label = { Text("Beschreibung (höchstens 5000 Zeichen)") },
        supportingText = { s.errors["description"]?.let { Text(it) } },
        isError = "description" in s.errors,
        minLines = 3,
    )
    Text("Fortschrittsmodell", color = ice)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A button sends its mode through the same change call as the text fields, and the check
        // mark shows which mode the draft holds now.
        progressionModes.forEach { mode ->
            OutlinedButton(onClick = { controller.change("progression_mode", mode) }, enabled = writable) {
                Text("${if (draft.progressionMode == mode) "✓ " else ""}${progressionLabel(mode)}")
            }
        }
    }
    // A new campaign can be submitted whenever writes are allowed, while an edit also needs
    // draft.dirty, so an unchanged edit cannot be saved.
    Button(
        onClick = controller::save,
        enabled = writable && (draft.original == null || draft.dirty),
    ) { Text(if (draft.original == null) "Kampagne anlegen" else "Änderungen speichern") }
}

@Composable
private fun CampaignJoin(s: CampaignState, writable: Boolean, controller: CampaignController) {
    Text("Den Einladungscode der Spielleitung eingeben. Leerzeichen und Zeilenumbrüche werden entfernt.", color = muted)
    // The field shows its error if one exists and otherwise a counter of the code's length against
    // 43; for a 40-character code it reads `40 von 43 Zeichen`.
    OutlinedTextField(
        s.joinCode,
        { controller.change("code", it) },
        Modifier.fillMaxWidth().testTag("campaign-field-code"),
        enabled = writable,
        label = { Text("Einladungscode") },
        supportingText = { Text(s.errors["code"] ?: "${s.joinCode.length} von 43 Zeichen") },
        isError = "code" in s.errors,
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = jetbrainsmono),
    )
    // Joining uses the same controller::save as the campaign form.
    Button(onClick = controller::save, enabled = writable) { Text("Beitreten") }
}

@Composable
private fun CampaignMembers(s: CampaignState, idle: Boolean, writable: Boolean, controller: CampaignController) {
    s.selected?.let { Text(it.name, color = ice) }
    // The empty hint again waits until loading ends and stays hidden behind an error.
    if (s.members.isEmpty() && !s.loading && s.error == null) BritenoPanel { Text("Keine Mitglieder geladen.") }
    s.members.forEach { member ->
        BritenoPanel {
            Text(member.username, style = MaterialTheme.typography.titleMedium)
            Text("${if (member.role == "dm") "Spielleitung" else "Mitspieler"} · beigetreten ${SessionDate.display(member.joinedAt)}", color = muted)
            // The DM cannot be excluded, and a member without an epoch cannot be addressed.
            if (member.role != "dm" && member.epoch >= 1) {
                OutlinedButton(onClick = { controller.prepareExclude(member) }, enabled = writable) { Text("Aus der Kampagne ausschließen") }
            }
        }
    }
    TextButton(onClick = { controller.refresh() }, enabled = idle) { Text("Aktualisieren") }
    // As on the list, more members are loaded through refresh(true), offered only while s.more is
    // set.
    if (s.more) TextButton(onClick = { controller.refresh(true) }, enabled = idle) { Text("Weitere laden") }
}

@Composable
private fun MembershipDialog(s: CampaignState, action: MembershipAction, idle: Boolean, controller: CampaignController) {
    // An action without a member means leaving the campaign; with a member it means excluding that
    // member.
    val leave = action.member == null
    AlertDialog(
        onDismissRequest = controller::cancelMembership,
        title = { Text(if (leave) "Kampagne verlassen?" else "${action.member?.username} ausschließen?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(action.campaign.name, color = ice)
                Text(membershipConsequences)
                // While the outcome is unknown, only a check of the server state is offered.
                if (s.uncertain) Text("Ergebnis unklar. Erst den Serverstand prüfen; nicht erneut senden.")
            }
        },
        confirmButton = {
            if (s.uncertain) TextButton(onClick = controller::verifyMembershipResult, enabled = idle) { Text("Serverstand prüfen") }
            else TextButton(onClick = controller::confirmMembership, enabled = idle) { Text(if (leave) "Verlassen" else "Ausschließen") }
        },
        dismissButton = {
            TextButton(onClick = controller::cancelMembership, enabled = idle && !s.uncertain) { Text("Abbrechen") }
        },
    )
}

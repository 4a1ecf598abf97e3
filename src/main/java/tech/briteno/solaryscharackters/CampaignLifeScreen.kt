/*
 * Renders a campaign's sessions, shared NPC notes, private and group messages and NPC catalog from
 * LifeController's state flow, and sends every action back to that controller. LifeRoute collects
 * the state, polls the chat sections, handles back and owns the three confirmation dialogs.
 * LifeScreen draws the header and section tabs, then either the edit form or the row list with the
 * selected row's details. Two saveable flags, confirmSave and discard, link the form to the
 * dialogs: the form only raises them, and the dialogs call save or discard. Most write actions are
 * disabled while the controller is busy or its last result is uncertain.
 */
package tech.briteno.solaryscharackters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import tech.briteno.solaryscharackters.ui.theme.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.State
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Checkbox
import tech.briteno.solaryscharackters.ui.theme.guildbrawl
import tech.briteno.solaryscharackters.ui.theme.jetbrainsmono

/**
 * Everything below reads the one State<LifeState> collected here. Collection runs only while the
 * lifecycle is at least STARTED, and the screen and its dialogs all see the same snapshot.
 */
@Composable
fun LifeRoute(
    controller: LifeController
) {
    val state = controller.state.collectAsStateWithLifecycle()
    // The lifecycle is kept so the polling loop can check the current lifecycle state on every
    // tick without restarting itself.
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Every 15 s, refreshes the chat sections while the screen is resumed and nothing is pending.
    LaunchedEffect(controller, lifecycle) {
        // The loop ends only when the effect is cancelled, that is, when the composable leaves or
        // one of its keys changes.
        while (true) {
            // The delay comes before the check, so the first reload happens 15 s after entry,
            // never immediately. A new controller or lifecycle restarts the effect and resets the
            // timer.
            delay(15_000)
            // This reads the controller's state directly on each tick, because the effect is not
            // restarted when the collected state changes.
            val current = controller.state.value
            // All six conditions must hold for a reload. A pending edit, load, save or uncertain
            // result skips only this tick, and the loop keeps running. For example, if a save ends
            // 20 s after entry, the check at 15 s is skipped and the one at 30 s reloads.
            if (
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                current.section in listOf("messages", "group") &&
                !current.dirty &&
                !current.loading &&
                !current.saving &&
                !current.uncertain
            ) controller.reload()
        }
    }
    // Both flags survive configuration changes, so an open prompt stays open after rotation.
    val discard = rememberSaveable { mutableStateOf(false) }
    val confirmSave = rememberSaveable { mutableStateOf(false) }
    // The lambda reads state.value when it runs, not when it is built, so the remembered instance
    // always sees the current saving and dirty flags. Back is ignored while a save is running, and
    // unsaved edits open the discard prompt instead of clearing.
    val back = remember(controller, state, discard) {
        {
            if (!state.value.saving) {
                if (state.value.dirty) discard.value = true
                else controller.clear()
            }
        }
    }
    // BackHandler receives the same lambda as the on-screen back button, so system back follows
    // the same saving and dirty rules.
    BackHandler(onBack = back)

    // This box fills the screen with the plain background. LifeScreen then draws its own cropped
    // image over it.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
    ) {
        // Header, section tabs, entries, the open entry and the edit panel.
        LifeScreen(back, controller, state, confirmSave, discard)
    }

    // Only the confirm button discards, through controller.discard(). Dismissing or cancelling keeps
    // the edits.
    if (discard.value) {
        AlertDialog(
            onDismissRequest = { discard.value = false },
            confirmButton = { discardConfirmButton(discard, controller) },
            dismissButton = {
                TextButton(onClick = { discard.value = false }) {
                    Text(text = stringResource(R.string.life_cancel))
                }
            },
            title = {
                Text(
                    text = stringResource(R.string.life_discard_title),
                    fontFamily = guildbrawl,
                )
            },
            text = {
                Text(
                    text = stringResource(R.string.life_discard_body),
                    color = ink,
                )
            }
        )
    }
    // This flag is raised only by markConfirmSave, which the save button in the edit panel calls.
    if (confirmSave.value) {
        // Closing the prompt only hides it. controller.save() runs only from the confirm button.
        AlertDialog(
            onDismissRequest = { confirmSave.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmSave.value = false
                        controller.save()
                    }
                ) { Text(text = stringResource(R.string.life_apply_save)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmSave.value = false }) {
                    Text(text = stringResource(R.string.life_cancel))
                }
            },
            title = {
                Text(
                    text = stringResource(R.string.life_save_title),
                    fontFamily = guildbrawl,
                )
            },
            text = {
                Column {
                // The entry is named by its title, else its name, else its body, so a message
                // prompt quotes the message itself. With null fields an empty string is inserted.
                Text(
                    text = stringResource(
                        R.string.life_save_body,
                        state.value.fields?.let { it["title"] ?: it["name"] ?: it["body"] }.orEmpty(),
                    ),
                    color = ink,
                )
                // What the save sends, including the notice that a group message reaches everyone.
                lifeContent(state)
                }
            }
        )
    }
    // The prompt appears only for these four pending actions. Any other pending value shows no
    // dialog. Dismissing or cancelling hands control back to controller.cancel().
    if (state.value.pending in listOf("publish", "archive", "death", "import")) {
        // The outside tap and the dismiss button both call controller.cancel, but only the button
        // is disabled while saving.
        AlertDialog(
            onDismissRequest = controller::cancel,
            confirmButton = { ConfirmButton(controller, state) },
            dismissButton = { DismissButton(controller, state) },
            title = {
                Text(
                    text = stringResource(R.string.life_confirm_title),
                    fontFamily = guildbrawl,
                )
            },
            text = {
                Column {
                // PendingTitle falls back to the archive title and the body falls back to the
                // import text. Since only the four listed values reach this dialog, each action
                // still gets a title and body that match.
                PendingTitle(state)
                Text(
                    text = when (state.value.pending) {
                        "publish" -> stringResource(R.string.life_publish_confirm)
                        "archive" -> stringResource(R.string.life_archive_confirm)
                        "death" -> stringResource(R.string.life_death_confirm)
                        else -> stringResource(R.string.life_import_confirm)
                    },
                    color = ink,
                )
                // PendingDetails shows the selected row. For a death it also holds the reason
                // field that ConfirmButton checks.
                PendingDetails(controller, state)
                }
            }
        )
    }
}

/**
 * LifeScreen shows this only when the list is empty, nothing is busy, an error is set and the
 * result is not uncertain. It then takes the place of the empty-list hint.
 */
@Composable
private fun FailureState(
    controller: LifeController,
    state: androidx.compose.runtime.State<LifeState>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The result is two concentric rings: a 2 dp outer border, a 4 dp gap, then a 1 dp inner
        // border within the 68 dp box.
        Box(
            modifier = Modifier
                .size(68.dp)
                .border(BorderStroke(2.dp, muted), CircleShape)
                .padding(4.dp)
                .border(BorderStroke(1.dp, muted), CircleShape),
        )
        Text(
            modifier = Modifier.padding(top = 18.dp),
            text = stringResource(R.string.life_failed_title),
            color = ink,
        )
        // Retry uses the same reload as the periodic refresh.
        Button(
            modifier = Modifier.padding(top = 18.dp),
            onClick = controller::reload,
        ) { Text(text = stringResource(R.string.life_retry)) }
    }
}

/**
 * A small bordered monospace tag. LifeScreen places it under the progress bar with either a saving
 * text or a loading text.
 */
@Composable
private fun BusyBadge(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        modifier = modifier
            .border(BorderStroke(1.dp, muted))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        text = text,
        color = muted,
        fontSize = 11.sp,
        letterSpacing = 1.5.sp,
        fontFamily = jetbrainsmono,
    )
}

// Campaign life screen: header, section tabs, entry list and detail panels.
@Composable
private fun LifeScreen(
    back:()->Unit,
    controller:LifeController,
    state:State<LifeState>,
    confirmSave: MutableState<Boolean>,
    discard: MutableState<Boolean>,
){
    BoxWithConstraints(
        Modifier.fillMaxSize()
    ) {
        // One breakpoint drives the tablet background, the 32dp padding and the third tab column.
        val wide = maxWidth>=840.dp
        val density = LocalDensity.current
        // Large font scaling shrinks the effective width, so fewer tabs fit per row
        val screenWidth = maxWidth/density.fontScale
        // The one-column check comes before wide, so it wins at very large font scales. For
        // example, 400dp at fontScale 1.3 is about 307dp, which gives one column. A wide 840dp
        // screen drops to one column only above fontScale 2.5.
        val tabColumns = when{screenWidth<330.dp -> 1 ;wide -> 3;else->2}
        // The background fills the box behind the column and is cropped rather than fitted. The
        // tablet or mobile image is chosen by the same wide breakpoint.
        Image(painter=painterResource(if(wide) R.drawable.briteno_bg_main_tablet else R.drawable.briteno_bg_main_mobile),null,Modifier.matchParentSize(),contentScale=ContentScale.Crop)
        // Safe-drawing and IME padding are applied before scrolling, so content stays clear of the
        // system bars and the keyboard. The 32 or 16 dp padding follows the wide breakpoint.
        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(if(wide)32.dp else 16.dp).verticalScroll(rememberScrollState()),verticalArrangement= Arrangement.spacedBy(12.dp),horizontalAlignment=Alignment.Start){
            Image(painterResource(R.drawable.briteno_logo_horizontal),"Briteno",Modifier.fillMaxWidth().height(44.dp),contentScale=ContentScale.Fit)
            // This is the same back lambda that system back uses, so dirty edits ask first. It is
            // also disabled while saving, matching the lambda's own saving check.
            TextButton(back,enabled=!state.value.saving){
                Spacer(Modifier.width(8.dp))
                Text("Kampagnen")
            }
            // The heading stays empty until the campaign has loaded.
            Text(state.value.campaign?.name.orEmpty(),color=ink,style=MaterialTheme.typography.headlineMedium)
            Text("Sitzungen · Notizen · NPCs · Nachrichten",color=ice)
            // Saving or loading disables most actions and shows the progress bar.
            val busy = state.value.saving || state.value.loading
            if(busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // When both flags are set, the badge shows the saving text.
            if(busy) BusyBadge(if(state.value.saving) "WIRD GESPEICHERT" else "WIRD GELADEN")
            state.value.error?.let{
                Text(it,color=MaterialTheme.colorScheme.error)
                // Retry is offered only for the message and group sections. Other sections recover
                // through the refresh button.
                if(state.value.section in listOf("messages","group")) TextButton({controller.reload()},enabled=!state.value.saving){
                    Icon(Icons.Default.Refresh,null)
                    Spacer(Modifier.width(8.dp))
                    Text("Erneut laden")
                }
            }
            // The dormant notice is only text. The creation and lifecycle buttons separately
            // require the campaign status to be "active".
            if(state.value.campaign?.status=="dormant") Text("Kampagne ruht. Spieländerungen sind gesperrt; private Nachrichten bleiben möglich.",color=ice)
            // The campaign NPC tab is appended only for the DM, so non-DM users see five tabs.
            val tabs = listOf("session" to "Sitzungen","shared" to "Freigegebene NPC-Notizen","messages" to "Private Nachrichten","group" to "Kampagnengruppe","catalog" to "Globales NPC-Archiv")+
                    if(state.value.campaign?.isDm==true) listOf("npc" to "Kampagnen-NPCs") else emptyList()
            // Rows may be short. Five tabs in three columns give rows of 3 and 2, and weight(1f)
            // stretches the last row's buttons across the full width.
            tabs.chunked(tabColumns).forEach { rowTabs ->
                Row(horizontalArrangement=Arrangement.spacedBy(8.dp),   verticalAlignment = Alignment.Top
                ){
                    // Switching sections is disabled while busy or while the form is dirty, so
                    // unsaved edits cannot be replaced by another section's rows.
                    rowTabs.forEach {(id,label)->OutlinedButton({onLifeSectionSelected(controller, id)},Modifier.weight(1f), enabled=!busy&&!state.value.dirty) {
                            Text(
                                text = label,
                                textAlign = TextAlign.Center
                            )

                    }}
                }
            }
            // Unlike the error retry above, this reload works in every section. Its label switches
            // to the check text while the result is uncertain.
            TextButton({onLifeReloadClicked(controller)},enabled=!busy) {
                Icon(Icons.Default.Refresh,null)
                Spacer(Modifier.width(8.dp))
                TextButtonLabel(state)
            }
            // An open form replaces the whole list and detail view until it is saved or
            // discarded.
            if(state.value.fields!=null) BritenoPanel{
                // busy is passed down, so the form disables its inputs on the same
                // saving-or-loading test as the header.
                LifeEditPanel(state, controller, busy, confirmSave, discard)
            } else {
                // Creating sessions or campaign NPCs needs the DM and an active campaign. A
                // dormant campaign hides the button.
                if(state.value.section in listOf("session","npc")&&state.value.campaign?.isDm()==true&&state.value.campaign?.status=="active"){
                    // Besides busy, an uncertain result also blocks starting a new entry.
                    // startCreate opens the form through controller.edit(true).
                    Button({startCreate(controller)},enabled=!busy&&!state.value.uncertain){Icon(Icons.Default.Add,null);Spacer(Modifier.width(8.dp));Text("Neu")}
                }
                if(state.value.section=="group"){
                    Text("Ausdrücklich an alle jetzt aktiven Kampagnenmitglieder einschließlich DM. Keine private Nachricht. Neue oder wiederaufgenommene Mitglieder erhalten keine früheren Nachrichten automatisch.",color=muted)
                    // The group and private sections both start their form through the same
                    // controller.compose call.
                    Button(controller::compose,enabled=!busy&&!state.value.uncertain) {
                        Icon(Icons.Default.Chat,null)
                        Spacer(Modifier.width(8.dp))
                        Text("Gruppennachricht senden")
                    }
                }
                if(state.value.section=="messages"){
                    Text("Nur beteiligte aktive Mitglieder sehen ihre Nachrichten. Gespeichert bedeutet nicht zugestellt. Lesebestätigung erst nach ausdrücklicher Anzeige.",color=muted)
                    Button(controller::compose,enabled=!busy&&!state.value.uncertain){Icon(Icons.Default.Chat,null);Spacer(Modifier.width(8.dp));Text("Private Nachricht senden")}
                    // With no recipient selected, the heading names all of the user's own
                    // conversations and the rows below stay unfiltered.
                    Text("Gespräch: ${state.value.recipient?.username ?: "Alle eigenen Gespräche"}",color=ice)
                    // Each member button sets the recipient through selectMember. That recipient
                    // then narrows the message rows below to conversations with that member.
                    state.value.members.forEach{member->TextButton({selectMember(controller, member)},enabled=!busy){Text("Nachricht an @${member.username}")}}
                }
                // A draft kept on the device, e.g. after an unclear send, is dropped only on request.
                if(state.value.section in listOf("messages","group")) OutlinedButton(controller::discardStoredMessage,enabled=!busy){OutlinedButtonLabel("Gespeicherten Entwurf verwerfen")}
                // The hint is suppressed while loading, so an empty list is not reported before
                // the rows arrive.
                // A failed load with nothing to show offers the retry instead of the empty hint.
                if(state.value.rows.isEmpty() && !busy && state.value.error != null && !state.value.uncertain) FailureState(controller, state, Modifier.fillMaxWidth())
                else if(state.value.rows.isEmpty() && !busy) Text("Noch keine Einträge.",color = muted)
                val activeRecipient = state.value.recipient
                // Filtering applies only in messages with a selected recipient. It keeps rows
                // where that member is sender or recipient.
                state.value.rows.filter { row ->
                    state.value.section != "messages" || activeRecipient == null ||
                            row.data["sender_id"] == activeRecipient.id ||
                            row.data["recipient_id"] == activeRecipient.id
                }.forEach{row->
                    BritenoPanel {
                        rowContent(row, controller, busy, state)
                    }
                }
                // more is the controller's flag that further rows exist. loadMore calls
                // reload(true), while the refresh buttons and polling call reload() with no
                // argument.
                if(state.value.more) TextButton({loadMore(controller)},enabled=!busy){Text("Mehr")}
                // The selected row's details appear below the list rather than in place of it, and
                // only while no form is open.
                state.value.selected?.let { row ->
                    BritenoPanel {
                        LifeDetails(row, controller, busy, state)
                    }
                }
            }
        }
    }

}

/**
 * This is a plain read of the current value. Calling it inside a composable still subscribes that
 * scope to the state, so it recomposes on changes.
 */
fun lifeState(state: State<LifeState>): LifeState = state.value

fun selectMember(controller: LifeController, member: CampaignMember) {
    controller.recipient(member)
}

@Composable
fun MemberButtonLabel(member: CampaignMember) {
    Text(text = member.username)
}

fun setSharedFlag(controller: LifeController, key: String, value: Boolean) {
    // Flags are stored as the strings "true" or "false", which is why the row view compares
    // completed against "true".
    controller.change(key, value.toString())
}

fun setFieldValue(controller: LifeController, key: String, value: String) {
    // Only the "game_days" field is normalized through sessionDaysInput before it is stored.
    // Every other key is stored exactly as typed.
    controller.change(key, if (key == "game_days") sessionDaysInput(value) else value)
}

@Composable
fun FieldLabel(labels: Map<String, String>, key: String) {
    // A missing label falls back to the raw key.
    Text(text = labels[key] ?: key)
}

/**
 * This only raises the flag. The save dialog in LifeRoute performs the actual save when confirmed.
 */
fun markConfirmSave(dialog: MutableState<Boolean>) {
    dialog.value = true
}

fun discardChanges(controller: LifeController, state: State<LifeState>, discard: MutableState<Boolean>) {
    // With unsaved changes, this only raises the confirmation flag. Discarding happens right away
    // only when nothing is dirty.
    if (state.value.dirty) {
        discard.value = true
    } else {
        controller.discard()
    }
}

/**
 * edit(true) is reached from the "Neu" button, which shows only in the session and NPC sections.
 */
fun startCreate(controller: LifeController) {
    controller.edit(true)
}

/**
 * Any section other than npc gets the session creation text.
 */
@Composable
fun saveButtonLabel(state: State<LifeState>) {
    Text(text = if (state.value.section == "npc") "NPC erstellen" else "Sitzung erstellen")
}

// Renders one campaign entry according to the currently selected section.
@Composable
fun rowContent(
    row: LifeRow,
    controller: LifeController,
    loading: Boolean,
    state: State<LifeState>,
) {
    // Both flags are read when the row composes. A change to either recomposes the row, which
    // updates its buttons' enabled state.
    val uncertain = state.value.uncertain
    // myId decides both the read wording and who may mark a message read. A null myId matches only
    // rows that have no recipient_id.
    val myId = state.value.myId

    // The sections are tested in order, so npc, session and catalog rows all fall through to the
    // last branch.
    if (state.value.section == "group") {
        Text(
            text = "Kampagnengruppe · ${row.data["sender_name"]}",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(row.data["body"].orEmpty())
        // created_at is formatted by SessionDate.display. A missing value is passed as an empty
        // string.
        Text(text = SessionDate.display(row.data["created_at"].orEmpty()), color = muted)
    } else if (state.value.section == "messages") {
        Text(
            text = "${row.data["sender_name"]} → ${row.data["recipient_name"]}",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(text = SessionDate.display(row.data["created_at"].orEmpty()), color = muted)
        Text(row.data["body"].orEmpty())
        // The status line comes from row.status first. The unread wording is shown only to the
        // recipient, while the sender of an unread message sees the stored-on-server text.
        Text(
            text = when {
                row.status == "read" -> "Gelesen"
                row.data["recipient_id"] == myId -> "Ungelesen"
                else -> "Auf dem Server gespeichert"
            },
            color = ice,
        )
        // Only the recipient of an unread message gets the button. It is disabled while loading or
        // uncertain.
        if (row.data["recipient_id"] == myId && row.status != "read") {
            TextButton(
                onClick = { controller.read(row) },
                enabled = !loading && !uncertain,
            ) { Text("Als gelesen markieren") }
        }
    } else if (state.value.section == "shared") {
        Text(
            text = row.data["name"].orEmpty(),
            style = MaterialTheme.typography.titleLarge,
        )
        // A row without notes shows none. Malformed JSON, or an element without an object "body",
        // throws here.
        val notes = JSONArray(row.data["notes"] ?: "[]")
        for (index in 0 until notes.length()) {
            Text(notes.getJSONObject(index).getString("body"))
        }
    } else {
        // name is preferred over title, and the heading is empty when neither key exists.
        Text(
            text = row.data["name"] ?: row.data["title"].orEmpty(),
            style = MaterialTheme.typography.titleLarge,
        )
        Text(row.data["description"].orEmpty(), color = muted)
        row.data["date"]?.let { Text(text = SessionDate.display(it), color = ice) }
        // Only one status line is shown, in this order of priority: completed, then deceased, then
        // archived. Failing all three, the version number is shown.
        Text(
            text = when {
                row.data["completed"] == "true" -> "Abgeschlossen"
                row.status == "deceased" -> "Endgültig verstorben"
                row.status == "archived" -> "Archiviert"
                else -> "Version ${row.version}"
            },
            color = ice,
        )
        // Opening is blocked while the form is dirty, so selecting another row cannot replace
        // unsaved edits.
        TextButton(
            onClick = { controller.select(row) },
            enabled = !loading && !state.value.dirty,
        ) { Text("Öffnen und bearbeiten") }
    }
}

/**
 * The true argument separates this page request from the plain reload used by refresh, retry and
 * polling.
 */
fun loadMore(controller: LifeController) {
    controller.reload(true)
}

// This file shows one part of the screen's top-level functions. This part holds the
// life-route action handlers, the text-state helpers, the dialog buttons, the member line
// and the scrollable content.
private fun LifeController.prepareImport() = prepare("import")

private fun LifeController.startEdit() = edit()

/**
 * The four prepare names match the pending values for which LifeRoute shows its confirmation
 * dialog.
 */
private fun LifeController.prepareArchive() = prepare("archive")

private fun LifeController.preparePublish() = prepare("publish")

private fun LifeController.prepareDeath() = prepare("death")

/**
 * note() is reached from the lifecycle action row in LifeDetails, and note(row) from a note's own
 * edit button.
 */
private fun LifeController.startNote() = note()

private fun LifeController.startNote(row: LifeRow) = note(row)

/**
 * The value is only remembered, not saved, so the text is lost on recreation.
 */
@Composable
private fun newTextState(): MutableState<String> = remember { mutableStateOf("") }

/**
 * A property alias for value, used by the relation input helpers below.
 */
private var MutableState<String>.text: String
    get() = value
    set(next) {
        value = next
    }

private fun MutableState<String>.updateText(next: String) {
    text = next
}

/**
 * The label for the relation input, giving the allowed range next to the member name.
 */
@Composable
private fun memberLine(member: CampaignMember) = Text("${member.username}: Stufe −5 bis +5")

// Non-numeric input is ignored.
private fun MutableState<String>.applyRelationship(controller: LifeController, member: CampaignMember) {
    // Empty text or digits beyond the Int range also give null, so relationship is not called
    // then.
    text.toIntOrNull()?.let { controller.relationship(member, it) }
}

private fun closeDiscard(discard: MutableState<Boolean>) {
    discard.value = false
}

/**
 * This only clears the flag. Unlike discardConfirmButton, it never calls the controller.
 */
@Composable
private fun discardButton(discard: MutableState<Boolean>) = TextButton({ discard.value = false }) {
    Text("Verwerfen")
}

/**
 * The flag is cleared before discard runs, so the dialog is already closed even if discard throws.
 */
@Composable
private fun discardConfirmButton(
    discard: MutableState<Boolean>,
    controller: LifeController,
) = TextButton({ discard.value = false
    controller.discard() }) { Text("Verwerfen") }

private fun closeConfirmSave(confirmSave: MutableState<Boolean>) {
    confirmSave.value = false
}

/**
 * The flag is cleared before save runs, so the dialog is already closed even if save throws.
 */
@Composable
private fun saveButton(
    confirmSave: MutableState<Boolean>,
    controller: LifeController,
) = TextButton({ confirmSave.value = false
    controller.save() }) { Text("Speichern bestätigen") }

@Composable
private fun saveDismissButton(confirmSave: MutableState<Boolean>) = TextButton({ confirmSave.value = false }) {
    Text("Abbrechen")
}

/**
 * Preview of the pending write, shown inside the save dialog. Its own scroll keeps a long field
 * list within the dialog body.
 */
@Composable
private fun lifeContent(state: State<LifeState>) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // Shown only while pending is exactly "group", warning that the message reaches every
        // currently active member, DM included.
        if (state.value.pending == "group") {
            Text(
                "Diese Rundnachricht wird für alle jetzt aktiven Mitglieder dieser Kampagne einschließlich DM sichtbar. Keine private Nachricht."
            )
        }
        // Null fields render nothing. Only "date" and "completed" are reformatted; any other key
        // prints raw as "key: value".
        state.value.fields?.forEach { (key, value) ->
            Text(
                when (key) {
                    "date" -> "Datum: " + SessionDate.display(value)
                    "completed" -> if (value == "true") "Sitzung abgeschlossen" else "Sitzung noch offen"
                    else -> "$key: $value"
                }
            )
        }
        // The notice needs the value to be exactly "true". Any other value, a missing key or null
        // fields hides it.
        if (state.value.fields?.get("publish") == "true") {
            Text("Dieser Text wird für aktive Kampagnenmitglieder sichtbar.")
        }
        // A chosen recipient is listed last, under the field values.
        state.value.recipient?.let { Text("Empfänger: ${it.username}") }
    }
}

// Click handlers and composable label content used by the life route's buttons.
private fun onLifeSectionSelected(controller: LifeController, key: String) { controller.section(key) }
private fun onLifeReloadClicked(controller: LifeController) { controller.reload() }

@Composable
private fun RowScope.OutlinedButtonLabel(label: String) { Text(label) }

@Composable
private fun RowScope.TextButtonLabel(state: State<LifeState>) {
    // Reading state.value here re-renders the label whenever uncertain flips, so the button
    // switches between the check and refresh texts.
    Text(if (state.value.uncertain) "Unklares Ergebnis pr\u00fcfen" else "Vom Server aktualisieren")
}

// Helpers used below, declared elsewhere in this file:
//   fun lifeState(state: State<LifeState>): LifeState
//   fun selectMember(controller: LifeController, member: CampaignMember)
//   fun RowScope.MemberButtonLabel(member: CampaignMember)
//   fun setSharedFlag(controller: LifeController, key: String, checked: Boolean)
//   fun setFieldValue(controller: LifeController, key: String, value: String)
//   fun FieldLabel(labels: Map<String, String>, key: String)
//   fun markConfirmSave(confirmSave: MutableState<Boolean>)
//   fun discardChanges(controller: LifeController, state: State<LifeState>, discard: MutableState<Boolean>)

// Panel content for editing the pending entry: recipient choice, field editors, save and discard.
@Composable
private fun ColumnScope.LifeEditPanel(
    s: State<LifeState>,
    controller: LifeController,
    busy: Boolean,
    confirmSave: MutableState<Boolean>,
    discard: MutableState<Boolean>
) {
    // The heading follows pending. A "record" and any other value share the generic edit title.
    Text(
        if (lifeState(s).pending == "note") "Notiz bearbeiten"
        else if (lifeState(s).pending == "group") "Rundnachricht an die Kampagne"
        else if (lifeState(s).pending == "message") "Private Nachricht"
        else "Eintrag bearbeiten",
        style = MaterialTheme.typography.titleLarge
    )
    // The recipient picker shows only for private messages, and the save button further down
    // depends on it.
    if (lifeState(s).pending == "message") {
        Text("Empfänger: " + (lifeState(s).recipient?.username ?: "Bitte auswählen"))
        // With no members listed, no recipient can be chosen, so a private message cannot be
        // saved.
        if (lifeState(s).members.isEmpty()) {
            Text(
                "Keine weiteren aktiven Mitglieder. Eine private Nachricht benötigt einen Empfänger.",
                color = muted
            )
        }
        // Tapping a member sets the recipient, which enables the save button below.
        for (member in lifeState(s).members) {
            OutlinedButton(onClick = { selectMember(controller, member) }, enabled = !busy) {
                MemberButtonLabel(member)
            }
        }
    }
    // Labels for the known keys. A key outside this map still gets an editor and is labelled by
    // FieldLabel.
    val labels = mapOf(
        "game_days" to "Spieltage dieser Sitzung, z. B. 1, 2",
        "background" to "Hintergrund / Geschichte",
        "personality" to "Persönlichkeit",
        "emotions" to "Emotionale Aspekte",
        "motivation" to "Motivation",
        "relationships" to "Erzählerische Beziehungen",
        "story_hooks" to "Story-Hooks",
        "name" to "Name",
        "title" to "Titel",
        "description" to "Beschreibung",
        "date" to "Datum und Uhrzeit (TT.MM.JJJJ HH:MM)",
        "body" to "Text",
        "strength" to "Stärke",
        "dexterity" to "Geschicklichkeit",
        "constitution" to "Konstitution",
        "intelligence" to "Intelligenz",
        "wisdom" to "Weisheit",
        "charisma" to "Charisma",
        "hp_current" to "Aktuelle TP",
        "hp_max" to "Maximale TP"
    )
    // Throws if no entry is loaded; the panel is only meant to show while an edit has its fields.
    val fields = lifeState(s).fields!!
    // A mutable copy of the keys, so extra editors can be appended without touching fields itself.
    val keys = fields.keys.toMutableList()
    // Session records always offer a game-days editor, even when the entry has no such key yet.
    if (lifeState(s).pending == "record" && lifeState(s).section == "session" && !keys.contains("game_days")) {
        keys.add("game_days")
    }
    // NPC records always get the full sheet editors. The filter skips keys the entry already has,
    // so nothing is edited twice and stored keys keep their place ahead of the added ones.
    if (lifeState(s).pending == "record" && lifeState(s).section == "npc") {
        keys.addAll(
            listOf(
                "background", "personality", "emotions", "motivation", "relationships", "story_hooks",
                "strength", "dexterity", "constitution", "intelligence", "wisdom", "charisma",
                "hp_current", "hp_max"
            ).filter { !keys.contains(it) }
        )
    }
    // For example, an NPC record whose fields hold only name shows the name editor first, then the
    // fourteen sheet editors, each starting empty.
    for (key in keys) {
        // These two keys are flags stored as text; only the exact value "true" shows as checked.
        if (listOf("completed", "publish").contains(key)) {
            Row {
                Checkbox(
                    checked = fields[key] == "true",
                    onCheckedChange = { setSharedFlag(controller, key, it) },
                    enabled = !busy
                )
                Text(
                    if (key == "completed") "Sitzung abgeschlossen"
                    else "Diesen Text ausdrücklich für Mitglieder freigeben"
                )
            }
        } else {
            // A missing game_days value is read as "[]", an empty list. Any other missing key
            // shows as an empty field.
            OutlinedTextField(
                value = if (key == "date") SessionDate.display(fields[key] ?: "")
                else if (key == "game_days") sessionDaysText(fields[key] ?: "[]")
                else fields[key] ?: "",
                onValueChange = { setFieldValue(controller, key, it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { FieldLabel(labels, key) }
            )
        }
    }
    // The note about sheet visibility follows the editors, and only for NPC records.
    if (lifeState(s).pending == "record" && lifeState(s).section == "npc") {
        Text(
            "Diese Bogenfelder sind zunächst nur für die Spielleitung sichtbar. Bei ausdrücklicher globaler Veröffentlichung werden sie Teil des veröffentlichten NPCs. Vertrauliche DM-Inhalte gehören in die getrennten privaten Notizen.",
            color = muted
        )
    }
    if (lifeState(s).pending == "note") {
        Text(
            "Private Änderungen ersetzen den freigegebenen Stand erst nach erneuter ausdrücklicher Freigabe. Private Notizen gehen nicht an einen neuen DM.",
            color = muted
        )
    }
    Row {
        // Save stays off while busy, while the state is uncertain, and for a private message until
        // a recipient is picked. A click only raises the confirmation flag; the save itself
        // happens elsewhere.
        Button(
            onClick = { markConfirmSave(confirmSave) },
            enabled = !busy && !lifeState(s).uncertain &&
                (lifeState(s).pending != "message" || lifeState(s).recipient != null)
        ) {
            Text("Speichern")
        }
        // Discard is gated only on busy, so changes can be dropped even while the state is
        // uncertain.
        TextButton(onClick = { discardChanges(controller, s, discard) }, enabled = !busy) {
            Text("Verwerfen")
        }
    }
}

// Details panel for one life row: its data, actions, notes, history and member relations.
@Composable
private fun ColumnScope.LifeDetails(row: LifeRow, controller: LifeController, busy: Boolean, state: State<LifeState>) {
    // Falls back from name to title, then to an empty heading.
    val title = row.data["name"] ?: row.data["title"].orEmpty()
    Text(
        "Details · $title",
        style = MaterialTheme.typography.titleLarge
    )
    // Name and title already appear in the heading and description is left out, so they are
    // skipped here.
    row.data.filterKeys {
        it !in listOf("name", "title", "description")

    }.forEach { (key, value) ->
        Text(
            when (key) {
                "date" -> "Datum: ${SessionDate.display(value)}"

                "completed" -> if (
                    value == "true"
                ) {
                    "Sitzung abgeschlossen"
                } else {
                    "Sitzung noch offen"

                }
                else -> "$key: $value"
            }
        )
    }
    // In the catalog, every viewer sees the copy notice, but only the DM gets the import button.
    if (state.value.section == "catalog") {
        Text(
            "Unabhängige Kampagnenkopie; globale Änderungen werden nicht automatisch übernommen. Keine privaten Notizen enthalten."
        )
        if (state.value.campaign?.isDm == true) {
            Button(
                { controller.prepareImport() },
                enabled = !busy && !state.value.uncertain
            ) { Text("Freiwillig als Spielleitung übernehmen") }
        }
        // Catalog entries stop here, so they never show notes, history, relations or the lifecycle
        // actions.
        return
    }
    // Notes, history and relations exist only for NPCs and sessions
    if (state.value.section !in listOf("npc", "session")) {
        // Shared, message and group rows therefore show only their field list.
        return
    }
    // Lifecycle actions need a DM viewer, an active row and an active campaign; every action is
    // also disabled while busy or the state is uncertain.
    if (
        state.value.campaign?.isDm == true && row.status == "active" && state.value.campaign?.status == "active"
    ) {
        Button(
            { controller.startEdit() },
            enabled = !busy && !state.value.uncertain

        ) { Text("Aktivieren") }
        TextButton(
            { controller.startNote() },
            enabled = !busy && !state.value.uncertain
        ) { Text("Schließen") }
        // Death and publish exist only in the npc section. Each opens the confirmation dialog
        // through its prepare call.
        if (state.value.section == "npc") {
            TextButton(
                { controller.prepareDeath() },
                enabled = !busy && !state.value.uncertain
            ) { Text("NSC töten / gehen lassen") }
            TextButton(
                { controller.preparePublish() },
                enabled = !busy && !state.value.uncertain
            ) { Text("Nebencharakter erwecken") }
        }
        TextButton(
            { controller.prepareArchive() },
            enabled = !busy && !state.value.uncertain
        ) {
            Text("Sitzung abschließen")
        }
    }
    // Notes and history come from the state, not from row, so they list whatever the controller
    // loaded for the current selection.
    state.value.notes.forEach { note ->
        Text(
            note.data["body"].orEmpty()
        )
        // Only a missing shared_body counts as private; an empty shared text still reports a
        // shared version.
        Text(
            if (
                note.data["shared_body"] == null
            ) {
                "Privat"
            } else {
                "Freigegebener Stand vorhanden"
            },
            color = muted
        )
        // Only the exact string "true" allows editing, and only while the row is still active.
        if (note.data["can_edit"] ==
            "true" && row.status == "active"
        ) {
            TextButton(
                { controller.startNote(note) },
                enabled = !busy && !state.value.uncertain
            ) {
                Text(
                    "Freigegebener Stand aktualisieren"
                )
            }
        }
    }
    // The history heading appears only when there is at least one item.
    if (state.value.history.isNotEmpty()) {
        Text(
            "Freigabeverlauf",
            style = MaterialTheme.typography.titleMedium
        )
        state.value.history.forEach { item ->
            Text(item.data["body"].orEmpty())
        }
    }
    if (
        state.value.section == "npc" && state.value.campaign?.isDm == true && row.status == "active"
    ) {
        Text(
            "Geheime Beziehungen · nur Spielleitung",
            color = ice
        )
        // Each member gets one saved value, one input and one save button. A member with no stored
        // relation shows the not-set text.
        state.value.members.forEach { member ->
            val saved = state.value.relations[member.id]?.toString() ?: "Nicht festgelegt"
            Text("${member.username}: gespeichert $saved")
            // Keyed by row and member, so each member gets its own field and switching rows starts
            // with fresh input that survives recreation.
            val relationInput = rememberSaveable(row.id, member.id) {
                mutableStateOf("")
            }
            // The input is read once per composition and used for both the field value and the
            // range check. For example, "3" enables saving, while "7" or "-" leave it disabled.
            val input = relationInput.text
            OutlinedTextField(
                input,
                { relationInput.updateText(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { memberLine(member) }
            )
            // Save stays disabled until the input parses as a whole number from -5 to 5;
            // non-numeric text gives null, which is never in the range.
            TextButton(
                { relationInput.applyRelationship(controller, member) },
                enabled = !busy && !state.value.uncertain && input
                    .toIntOrNull() in -5..5
            ) { Text("Beziehung speichern") }
        }
    }

}

@Composable
private fun PendingTitle(state: State<LifeState>) {
    val pending = state.value.pending
    // Any other pending value, including null, falls through to the archive title.
    val title = when (pending) {
        "publish" -> "Global veröffentlichen?"
        "death" -> "Endgültigen Tod feststellen?"
        "import" -> "Unabhängige Kopie übernehmen?"
        else -> "Unveränderlich archivieren?"
    }
    Text(title)
}

@Composable
private fun PendingDetails(controller: LifeController, state: State<LifeState>) {
    // selected is read once here. The publish listing below reads state.value.selected again,
    // which is the same value within this composition.
    val selected = state.value.selected
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Falls back to the "title" entry when "name" is absent, and shows an empty text if
        // neither exists or nothing is selected.
        Text(selected?.data?.get("name") ?: selected?.data?.get("title").orEmpty())
        // For publish, every field of the selected row is listed, name included, so the user sees
        // all the values the following notice refers to.
        if (state.value.pending == "publish") state.value.selected?.data?.forEach {
            // Only the exact string "true" counts as completed, so any other value shows the
            // session as still open.
            Text(if (it.key == "date") "Datum: "+SessionDate.display(it.value) else if (it.key == "completed") if (it.value == "true") "Sitzung abgeschlossen" else "Sitzung noch offen" else it.key+": "+it.value)
        }
        if (state.value.pending == "publish") Text("Nur die gezeigten Werte werden global unveränderlich veröffentlicht. Prüfe Beschreibung auf private Angaben. Keine Notizen oder Beziehungswerte.")
        // The reason is written into fields through controller.change, which is where
        // ConfirmButton looks for it.
        if (state.value.pending == "death") {
            // Remembered per controller so recomposition keeps the same change callback.
            OutlinedTextField(state.value.fields?.get("reason").orEmpty(), remember(controller){ { it: String -> controller.change("reason", it) } }, label={Text("Grund")})
        }
    }
}

// A death can only be confirmed once a reason has been entered.
@Composable private fun ConfirmButton(controller: LifeController, state: State<LifeState>) {
    // For example, a reason made only of spaces is blank and keeps the button disabled, while any
    // other action needs only saving to be false.
    TextButton(remember(controller){controller::confirm}, enabled = !state.value.saving&&(state.value.pending!="death"||state.value.fields?.get("reason").orEmpty().isNotBlank())) { Text("Bestätigen und schreiben") }
}
@Composable private fun DismissButton(controller: LifeController, state: State<LifeState>) {
    // Dismissing is also blocked while a save is running.
    TextButton(remember(controller){controller::cancel}, enabled = !state.value.saving) { Text("Prüfen") }
}

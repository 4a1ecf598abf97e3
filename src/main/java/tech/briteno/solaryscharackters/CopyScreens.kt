/*
 * Draws the campaign-copy screen in Jetpack Compose. CopyRoute collects CopyController's state and
 * passes the controller's methods as callbacks into CopyScreen, which picks one view from the
 * CopyState flags: death archive, assignment panel, draft editor, selected copy, or the list of
 * copies. Screen-local state lives in remembered MutableState holders that CopyScreen hands to
 * small composables: the pending confirmation kind, the item index waiting for removal, the
 * proposal decision with its reason, and the selected tab. Those composables write into the
 * holders, and the dialogs drawn at the end of CopyScreen react to them. copyChangeText turns JSON
 * change sets from proposals and events into labelled text.
 */
package tech.briteno.solaryscharackters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.json.JSONArray
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.IconAction
import tech.briteno.solaryscharackters.ui.theme.Typography
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted

// Binds the CopyController callbacks and the collected screen state to CopyScreen.
@Composable
public fun CopyRoute(
    controller: CopyController,
    onCraft: (CampaignCopy) -> Unit = {},
    onSpellbook: (CampaignCopy) -> Unit = {},
    actionSummary: @Composable ((CampaignCopy) -> Unit) = {}
) {
    // Collection follows the lifecycle, so the controller's state is observed only while the host
    // is at least started. The State object itself is kept so that copyRouteRow can read the
    // latest value when it recomposes.
    val state = controller.state.collectAsStateWithLifecycle()
    // The arguments are positional and must stay in the order of CopyScreen's parameters. The last
    // two lambdas wire the per-row extras and the snapshot image to the controller.
    CopyScreen(
        state.value,
        controller::back,
        controller::refresh,
        controller::select,
        controller::assignment,
        controller::assignmentOptions,
        controller::assign,
        controller::edit,
        controller::change,
        controller::item,
        controller::save,
        controller::cancelEdit,
        controller::decide,
        controller::archive,
        controller::archiveSelect,
        controller::prepareDeath,
        controller::deathReason,
        controller::confirmDeath,
        controller::cancelDeath,
        onCraft,
        onSpellbook,
        controller::resurrect,
        { row -> copyRouteRow(controller, state, row, actionSummary) },
        { image -> copyRouteSnapshotImage(controller, image) }
    )
}

// Row callbacks that ignore the selected copy.
fun onCopyRowSelected(copy: CampaignCopy) = Unit

fun onCopyRowDismissed(copy: CampaignCopy) = Unit

/**
 * Reading State.value inside a composable subscribes the caller, so copyRouteRow recomposes
 * whenever the controller publishes a new CopyState.
 */
private fun copyRouteState(stateDelegate: State<CopyState>): CopyState = stateDelegate.value

/**
 * Per-row extras: the action summary, usable items, a return action for revived copies, and
 * progression. The remembered action objects are keyed on the controller and the row.
 */
@Composable
fun copyRouteRow(
    controller: CopyController,
    stateDelegate: State<CopyState>,
    row: CampaignCopy,
    actionSummary: @Composable (CampaignCopy) -> Unit,
) {
    actionSummary(row)
    // Keying on the row id ties the remembered action objects to one copy, so state is not reused
    // when rows change position.
    key(row.id) {
        // The status is compared as a raw string. Any value other than "living" counts as not
        // living here.
        val copyLiving = row.status == "living"
        val assignment = row.activeAssignment
        // Usable items are only offered for a living copy in an active assignment of an active owner.
        if (copyLiving && assignment && row.ownerActive) {
            row.inventory
                .filter { usageDefinition(it.definitionSnapshot) != null }
                .forEach { item ->
                    Text(item.name)
                    // ItemUsage receives the item id, its definition snapshot, a usage action
                    // bound to this row, and a refresh action shared per controller.
                    ItemUsage(
                        item.id,
                        item.definitionSnapshot,
                        remember(controller, row) {
                            // A new usage action is built only when the controller or row changes.
                            // Otherwise the same instance survives recomposition.
                            CopyUsageLambda(controller, row)
                        },
                        remember(controller) { CopyRefreshAction(controller) },
                    )
                }
        }
        val state = copyRouteState(stateDelegate)
        // Only the DM sees the return action, and only for a living copy that is not in an active
        // assignment. When campaign is null, the safe call yields null, so the check is false.
        if (state.campaign?.isDm == true && copyLiving && !assignment) {
            ReturnRevived(
                row.version,
                remember(controller, row) {
                    CopyReturnLambda(controller, row)
                },
                remember(controller) { CopyRefreshAction(controller) },
            )
        }
        // Progression is always drawn. Its first argument is true only when the copy is editable,
        // actively assigned and has an active owner. For example, a living copy with canEdit=false
        // gets false.
        Progression(
            row.canEdit && assignment && row.ownerActive,
            row.version,
            remember(controller, row) {
                CopyProgressionLambda(controller, row)
            },
            remember(controller) { CopyRefreshAction(controller) },
        )
    }
}

@Composable
fun copyRouteSnapshotImage(controller: CopyController, image: String?) {
    // The image function is remembered per controller, so SnapshotImage keeps a stable callback
    // across recompositions.
    SnapshotImage(
        image,
        remember(controller) { CopyImageFunction(controller) },
    )
}

/**
 * Campaign copy screen: header, campaign title and, depending on the state, the death archive,
 * the assignment panel, the draft editor, the selected copy or the list of copies.
 */
@Composable
fun CopyScreen(
    state: CopyState,
    onBack: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onSelect: (CampaignCopy) -> Unit = {},
    onAssignment: () -> Unit = {},
    onOptions: (String?, Boolean, Boolean) -> Unit = { _, _, _ -> },
    onAssign: () -> Unit = {},
    onEdit: () -> Unit = {},
    onChange: (String, String) -> Unit = { _, _ -> },
    onItem: (Int, CopyItem?) -> Unit = { _, _ -> },
    onSave: () -> Unit = {},
    onCancel: () -> Unit = {},
    onDecision: (CopyProposal, Boolean, String) -> Unit = { _, _, _ -> },
    onArchive: () -> Unit = {},
    onArchiveSelect: (DeathRecord) -> Unit = {},
    onDeath: () -> Unit = {},
    onDeathReason: (String) -> Unit = {},
    onConfirmDeath: () -> Unit = {},
    onCancelDeath: () -> Unit = {},
    onCraft: (CampaignCopy) -> Unit = {},
    onSpellbook: (CampaignCopy) -> Unit = {},
    onResurrect: (String) -> Unit = {},
    actionSummary: @Composable (CampaignCopy) -> Unit = {},
    image: @Composable (String?) -> Unit = {},
) {
    // Holds the pending confirmation kind: "assign", "save" or "discard" (see ConfirmTitle and
    // ConfirmButton).
    val confirmDelegate = remember { mutableStateOf<String?>(null) }
    var confirm by confirmDelegate
    // Holds the inventory index waiting for removal confirmation. A non-null value opens the
    // removal dialog at the end of CopyScreen.
    val removeDelegate = remember { mutableStateOf<Int?>(null) }
    var remove by removeDelegate
    // Holds the proposal being decided and whether it is an approval. A non-null value makes
    // DecisionDialog appear.
    val decision = remember { mutableStateOf<Pair<CopyProposal, Boolean>?>(null) }
    // The decision reason is shared between proposalDetails, which clears it, and DecisionDialog,
    // which edits and submits it.
    val reason = remember { mutableStateOf("") }
    val selectedId = state.selected?.id
    val hasDraft = state.draft != null
    // The tab starts over when another copy is selected or editing starts or ends.
    var tab by remember(selectedId, hasDraft) { mutableIntStateOf(0) }
    // Most inputs are disabled while loading, while saving, or while the data is marked uncertain.
    // Any one of these flags is enough.
    val enabled = !state.loading && !state.saving && !state.uncertain
    // The lambda is rebuilt whenever state changes, so handleBack always sees the current draft
    // and saving flags instead of the ones from the first composition.
    val back = remember(state, onBack) {
        { handleBack(state, onBack, confirmDelegate) }
    }
    // The handler is always enabled, so system back never leaves directly. It goes through
    // handleBack, which may ignore it or ask about discarding.
    BackHandler(enabled = true, onBack = back)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Tablet layout only on wide screens without strongly enlarged fonts
        val compact = maxWidth < 840.dp || LocalDensity.current.fontScale > 1.3f
        // The background follows the same compact decision: the mobile artwork below the width
        // limit, the tablet artwork above it.
        Image(painterResource(if (compact) R.drawable.briteno_bg_creation_mobile else R.drawable.briteno_bg_creation_tablet), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(horizontal = if (compact) 16.dp else 32.dp)) {
            // The toolbar back button uses the same back lambda as the system gesture. It is
            // disabled while saving, matching handleBack's rule of ignoring back during a save.
            Row(verticalAlignment = Alignment.CenterVertically) { IconButton(back, enabled = !state.saving) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") }; Image(painterResource(R.drawable.briteno_logo_horizontal), "Briteno Characters", Modifier.weight(1f).height(44.dp), contentScale = ContentScale.Fit) }
            Text("Kampagnencharaktere", color = ink, style = MaterialTheme.typography.headlineMedium); Text(state.campaign?.name.orEmpty(), color = ice)
            if (state.loading || state.saving) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Only this inner column scrolls and takes the remaining height. The header rows above
            // it stay fixed.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).testTag("copy-content"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                state.message?.let { BritenoPanel { Text(it, color = ink) } }
                state.error?.let { BritenoPanel { Text(it, color = IconAction, style = Typography.bodyMedium) } }
                // When the data is uncertain, an extra reload button is offered. It stays usable
                // even though the other inputs are disabled through enabled.
                if (state.uncertain) OutlinedButton(onRefresh, enabled = !state.loading && !state.saving) { Text("Aktuelle Kampagnenliste neu laden") }
                when {
                    // The branches are checked in order, so archive mode beats assigning, which
                    // beats an open draft, which beats a selected copy. For example, with both a
                    // draft and a selection set, the editor is shown.
                    state.archiveMode -> DeathArchiveContent(state, !compact, onArchiveSelect, onAssignment, onResurrect)
                    state.assigning -> BritenoPanel { AssignmentContent(state, enabled, onOptions) { requestAssign(confirmDelegate) } }
                    state.draft != null -> {
                        // The branch condition guarantees the draft is non-null here.
                        val d = state.draft!!
                        // The heading shows whether saving edits the copy directly or submits a
                        // change request to the DM, based on the original's canEdit flag.
                        Text(if (d.original.canEdit) "DM-Bearbeitung der Kampagnenkopie" else "Änderungsantrag an den DM", color = ice)
                        Text("Private Originale und private Inventare bleiben unverändert.", color = muted)
                        // Tab indices 0 to 3 map to profile, values, inventory, and traits and
                        // training. The when below relies on this order.
                        Row(Modifier.horizontalScroll(rememberScrollState())) { listOf("Profil", "Werte", "Inventar", "Eigenheiten & Ausbildung").forEachIndexed { index, label -> TextButton({ tab = index }) { Text(label, color = if (tab == index) ice else muted) } } }
                        when {
                            // Tabs 0 and 1 both show editor fields, minus a fixed exclusion list.
                            // Fields without a minimum go to tab 0 and fields with a minimum go to
                            // tab 1. With five matching fields on a wide screen, chunked(2) gives
                            // rows of 2, 2 and 1.
                            tab < 2 -> editorFields.filter { field -> !listOf("profession", "training", "progression_mode", "level", "xp_current").contains(field.key) && (field.minimum == null) == (tab == 0) }.chunked(if (compact) 1 else 2).forEach { row -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { row.forEach { field -> BritenoPanel(Modifier.weight(1f)) { EditorFieldPanel(field, d, enabled, onChange) } } } }
                            // Tab 3 shows the training editor. Tab 2 falls through to the
                            // inventory list in the else branch.
                            tab == 3 -> BritenoPanel { CopyTrainingPanel(d, onChange, enabled) }
                            else -> {
                                Text("Bestehende kopierte Einträge bearbeiten oder ausdrücklich entfernen. Keine neue Gegenstandsvergabe. Ein Slot reserviert ein Stück; die Gesamtmenge bleibt gleich.")
                                if (d.inventory.isEmpty()) Text("Kein kopiertes Inventar.")
                                // Each item panel gets its index, because onItem and the removal
                                // dialog address items by their position in the draft inventory.
                                d.inventory.forEachIndexed { index, item -> BritenoPanel { CopyItemPanel(item, index, enabled, onItem, d, removeDelegate) } }
                            }
                        }
                        // The summary is stored through onChange under the key "reason" and is
                        // later shown in the save confirmation message.
                        OutlinedTextField(d.reason, { onChange("reason", it) }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Änderungenzusammenfassung - Pflicht") })
                        // Save only opens the confirmation dialog, and only when the draft is
                        // dirty. The actual onSave happens in ConfirmButton.
                        Button({ confirm = "save" }, enabled = enabled && d.dirty) { ReviewLabel(d) }
                    }
                    state.selected != null -> {
                        // The branch condition guarantees the selection is non-null here.
                        val sel = state.selected!!
                        BritenoPanel {
                            CopyPanelContent(sel, onEdit, enabled)
                            Text(if(sel.canEdit)"DM darf diese Kampagnenkopie vollständig bearbeiten." else "DM kann vollständig lesen; die Bearbeitung wird als Änderungsantrag eingereicht.")
                        }
                        // Recording a death is offered only to the DM for a living copy they may
                        // edit.
                        if (sel.status == "living" && sel.canEdit && state.campaign?.isDm == true) OutlinedButton(onDeath, enabled = enabled) { Text("Tod erfassen") }
                        if (sel.status == "deceased") {
                            OutlinedButton(onArchive, enabled = enabled) { Text("Kopie archivieren") }
                            // This compares with false, so a null campaign shows neither the note
                            // nor the button. Only a known non-DM is offered a replacement copy.
                            if (state.campaign?.isDm == false) {
                                Text("Eine neue unabhängige Kampagnenkopie entsteht aus einem anderen eigenen Original. Verstorbene Kopien bleiben im Archiv. Es wird nichts vom verstorbenen Charakter übertragen; gewählte Inventar-/Ausrüstungsoptionen betreffen ausschließlich das neu ausgewählte private Original.", color = muted)
                                Button(onAssignment, enabled = enabled) { Text("Neues eigenes Equivalent erstellen") }
                            }
                        }
                        // For a selected copy, tab indices 0 to 4 map to sheet, inventory,
                        // proposals, history, and skills and training, as read by the when below.
                        Row(Modifier.horizontalScroll(rememberScrollState())) { listOf("Bogen", "Inventar", "Anträge", "Verlauf", "Fertigkeiten & Ausbildung").forEachIndexed { index, label -> TextButton({ tab = index }) { Text(label, color = if (tab == index) ice else muted) } } }
                        // The equipment preview is hidden during loading, saving or uncertainty,
                        // even when one is present.
                        if (!state.loading && !state.saving && !state.uncertain) sel.equipmentPreview?.let { EquipmentPreview(it) }
                        actionSummary(sel)
                        // Managing the inventory needs an actively assigned, living copy. Opening
                        // the spellbook is gated only by enabled.
                        OutlinedButton({ onCraft(sel) }, enabled = enabled && sel.activeAssignment && sel.status == "living") { Text("Inventar verwalten") }
                        OutlinedButton({ onSpellbook(sel) }, enabled = enabled) { Text("Zauberbuch öffnen") }
                        when (tab) {
                            // The sheet tab leaves out the training field, because tab 4 shows
                            // training separately.
                            0 -> editorFields.filter { it.key != "training" }.chunked(if (compact) 1 else 2).forEach { row -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { row.forEach { field -> BritenoPanel(Modifier.weight(1f)) { editorField(field, sel) } } } }
                            // The inventory tab shows the wallet, each item, and then every
                            // equipment slot with its holder.
                            1 -> { Text("Kampagnengeldbeutel: " + moneyText(sel.walletCopper), color = ice); if (sel.inventory.isEmpty()) Text("Kein kopiertes Inventar.", color = ink); sel.inventory.forEach { item -> BritenoPanel { itemDetails(image, item) } }; BritenoPanel { Text("Ausrüstung", color = ice); equipmentSlots(sel) } }
                            // Every decision starts with an empty reason. The pair records the
                            // proposal and whether it is approved. Buttons appear only for
                            // pending proposals on living copies the user may edit.
                            2 -> { if (state.proposals.isEmpty()) Text("Keine Änderungsanträge.", color = ink); state.proposals.forEach { proposal -> BritenoPanel { proposalDetails(proposal, sel, enabled, decision, reason) } } }
                            // The history tab lists the events from the state, or a placeholder
                            // when there are none.
                            3 -> { if (state.events.isEmpty()) Text("Keine Änderungen vorhanden.", color = ink); state.events.forEach { event -> BritenoPanel { CopyEventDetails(event) } } }
                            4 -> BritenoPanel { Text("Fertigkeiten & Ausbildung", color = ice); trainingPanel(sel) }
                        }
                    }
                    else -> {
                        // With no archive, assignment, draft or selection, the screen falls back
                        // to the list of copies plus entry points for new copies and the archive.
                        Button(onAssignment, enabled = enabled) { Text("Neues eigenes Equivalent erstellen") }
                        OutlinedButton(onArchive, enabled = enabled) { Text("Verstorbene Kopien verwalten") }
                        // The empty-list note is suppressed while loading, so it does not flash
                        // before the rows arrive.
                        if (state.rows.isEmpty() && !state.loading) BritenoPanel { Text("Diese Kampagne enthält keine Kopien Ihrer Charaktere.") }
                        state.rows.forEach { copy -> BritenoPanel { CopyCampaignButton(copy, onSelect, enabled) } }
                    }
                }
                // Reloading is blocked during editing and assignment, as well as during saving and
                // loading.
                OutlinedButton(onRefresh, enabled = !state.saving && !state.loading && state.draft == null && !state.assigning) { Text("Kampagnenkopien neu laden") }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
    // The death confirmation sits outside the background box, so it overlays the whole screen
    // whenever the controller sets deathConfirm. A missing name shows as empty text.
    if (state.deathConfirm) DeathConfirmation(
        name = state.selected?.fields?.get("name") ?: "",
        reason = state.deathReason,
        saving = state.saving,
        uncertain = state.uncertain,
        onReason = onDeathReason,
        onConfirm = onConfirmDeath,
        onCancel = onCancelDeath
    )
    // The dialog kind comes from confirm. Dismissing it clears the kind without running any
    // action.
    confirm?.let {
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = { ConfirmButton(it, onAssign, onSave, onCancel, enabled, confirmDelegate) },
            dismissButton = { DismissButton(confirmDelegate) },
            title = { ConfirmTitle(it, state) },
            text = { ConfirmMessage(it, state) }
        )
    }
    // Confirming passes null for the item, which tells onItem to remove that index. The note
    // says removal takes effect when the copy is saved.
    remove?.let {
        // The index captured here is passed unchanged to RemoveItemButton and RemovalNote.
        AlertDialog(
            onDismissRequest = { remove = null },
            confirmButton = { RemoveItemButton(onItem, it, removeDelegate) },
            dismissButton = { CancelRemoveButton(removeDelegate) },
            title = { Text("Eintrag entfernen?") },
            text = { RemovalNote(state, it) }
        )
    }
    // DecisionDialog draws nothing until a decision pair is set.
    DecisionDialog(decision, reason, enabled, onDecision)
}

// Back navigation: ignored while saving; with an unsaved draft, asks to discard it first.
internal fun handleBack(s: CopyState, onBack: () -> Unit, confirmDelegate: MutableState<String?>) {
    if (!s.saving) {
        if (s.draft != null) {
            // Instead of navigating, this opens the confirmation dialog with the "discard" kind.
            // Its confirm button then calls onCancel.
            confirmDelegate.value = "discard"
        } else {
            onBack()
        }
    }
}

/**
 * The assignment panel: pick one private original, choose the copy options, then request
 * confirmation. Every change is reported through onOptions with the full (source, inventory,
 * equipment) triple.
 */
@Composable
private fun AssignmentContent(s: CopyState, enabled: Boolean, onOptions: (String?, Boolean, Boolean) -> Unit, onConfirm: () -> Unit) {
            Text(
                "Privates Original auswählen",
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                "Nur eigene Charaktere. Bereits zugeordnete Originale werden vom Server abgewiesen; verwende dann die vorhandene Kopie.",
            )
            if (s.originals.isEmpty() && !s.loading) {
                Text("Keine eigenen Charaktere verfügbar.")
            }
            // Choosing an original re-sends the current inventory and equipment flags, so the
            // options survive a change of source.
            s.originals.forEach { source ->
                OutlinedButton(
                    onClick = {
                        onOptions(source.id, s.inventory, s.equipment)
                    },
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // A check mark prefixes the original whose id matches the selected source.
                    Text(
                        "${if (source.id == s.source) "✓ " else ""}${source.name} · privates Original"
                    )
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = s.inventory,
                    onCheckedChange = {
                        // Equipment can only be copied together with the inventory
                        onOptions(s.source, it, if (it) s.equipment else false)
                    },
                    enabled = enabled
                )
                Text("Inventar als unabhängige Kopie")
            }
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The equipment box is disabled until inventory is checked. Together with the
                // inventory handler, this keeps equipment false whenever inventory is false.
                Checkbox(
                    checked = s.equipment,
                    onCheckedChange = {
                        onOptions(s.source, s.inventory, it)
                    },
                    enabled = enabled && s.inventory
                )
                Text("Ausrüstungszuordnung mitkopieren")
            }
            Text(
                "Vorhandene Zauberauswahl wird unabhängig mitkopiert. Private Notizen werden nicht übernommen. Kein späterer Abgleich mit dem Original.",
                color = muted
            )
            Text(
                newCopyAfterDeath,
                color = muted
            )
            // Creating the copy needs a chosen source. The button only sets the "assign"
            // confirmation, and onAssign runs after it is confirmed.
            Button(
                onClick = onConfirm,
                enabled = enabled && s.source != null
            ) { Text("Kopie in dieser Kampagne erstellen") }
}

// Pieces of the copy screen: the assign confirmation, the tab buttons, the editor
// panels and the card of a single copy item with its slot menu and remove button.

// Marks the assign action as waiting for confirmation.
private fun requestAssign(confirm: MutableState<String?>) {
    // The dialog in CopyScreen opens as soon as this value becomes non-null.
    confirm.value = "assign"
}

/**
 * Selects tab i when pressed and marks the current tab with a bullet prefix.
 */
@Composable private fun TabButton(label:String,i:Int,tab: MutableIntState){TextButton({tab.intValue=i}){Text(if(tab.intValue==i)"• $label"else label)}}

// Editor field of the character part; the field is locked while the panel is disabled.
@Composable private fun EditorFieldPanel(f: EditorField, d: CopyDraft, enabled: Boolean, onChange: (String, String) -> Unit) {
    // The character draft is copied with locked set from enabled. The stored draft itself is not
    // changed.
    EditorInput(f, d.character.copy(locked = !enabled), onChange)
}

@Composable private fun CopyTrainingPanel(d: CopyDraft, onChange: (String, String) -> Unit, enabled: Boolean) {
    Training(d.character, onChange, enabled)
}

/**
 * Editor card for one draft inventory item. Every edit is sent as a whole replacement item for
 * index i through onItem.
 */
@Composable private fun CopyItemPanel(
    item: CopyItem,
    i: Int,
    enabled: Boolean,
    onItem: (Int, CopyItem) -> Unit,
    d: CopyDraft,
    remove: MutableState<Int?>
) {
    // When a fixed definition snapshot exists, its "payload" object is shown through
    // workshopDescription above the editable fields.
    item.definitionSnapshot?.let { snapshot ->
        Text("Unveränderlicher Itemstand", color = ice)
        Text(workshopDescription(JSONObject(snapshot).getJSONObject("payload").toString()))
    }
    // The pair order drives the when below: index 0 to 2 for name, description and category, 3 for
    // quantity, 4 for condition. Reordering this list would write values into the wrong fields.
    listOf(
        "Name" to item.name,
        "Beschreibung" to item.description,
        "Kategorie" to item.category,
        "Menge" to item.quantity,
        "Zustand" to item.condition
    ).forEachIndexed { k, p ->
        OutlinedTextField(
            p.second,
            { v ->
                onItem(
                    i,
                    when (k) {
                        0 -> item.copy(name = v)
                        1 -> item.copy(description = v)
                        2 -> item.copy(category = v)
                        3 -> item.copy(quantity = v)
                        else -> item.copy(condition = v)
                    }
                )
            },
            Modifier.fillMaxWidth(),
            // Items bound to a fixed definition only allow quantity and condition to change.
            enabled && (k >= 3 || item.definitionSnapshot == null),
            label = { PairLabel(p) }
        )
    }
    // The menu's open state is keyed by item id, so it follows the item rather than its position.
    val expanded = remember(item.id) { mutableStateOf(false) }
    Box(Modifier) {
        // The button shows the item's current slot label. Pressing it opens the slot menu anchored
        // in this Box.
        OutlinedButton({ expanded.value = true }, enabled = enabled) { OutlinedSlotLabel(item) }
        DropdownMenu(expanded.value, { expanded.value = false }) {
            SlotMenuItems(onItem, i, item, expanded, d)
        }
    }
    // This only records the index. The item is removed after the removal dialog is confirmed.
    OutlinedButton({ remove.value = i }, enabled = enabled) { Text("Entfernen") }
}

@Composable
private fun PairLabel(p: Pair<String, *>) {
    Text(p.first)
}

@Composable
private fun RowScope.OutlinedSlotLabel(item: CopyItem) {
    // The slot id is looked up in equipmentSlotIds, and the label at the same position in
    // equipmentSlotLabels is used.
    val label = item.slot?.let { equipmentSlotLabels[equipmentSlotIds.indexOf(it)] }
    Text(label ?: "Nicht ausgerüstet")
}

@Composable
private fun ColumnScope.SlotMenuItems(
    onItem: (Int, CopyItem) -> Unit,
    i: Int,
    item: CopyItem,
    expanded: MutableState<Boolean>,
    d: CopyDraft,
) {
    // Choosing "not equipped" clears the slot and closes the menu.
    DropdownMenuItem(text = { Text("Nicht ausgerüstet") }, onClick = { onItem(i, item.copy(slot = null)); expanded.value = false })
    // Each slot id pairs with the label at the same index.
    equipmentSlotIds.forEachIndexed { index, slot ->
        // A slot already held by another item can't be chosen.
        val taken = d.inventory.any { it.id != item.id && it.slot == slot }
        // The id comparison excludes the item itself, so its own current slot stays selectable.
        DropdownMenuItem(text = { Text(equipmentSlotLabels[index]) }, enabled = !taken, onClick = { onItem(i, item.copy(slot = slot)); expanded.value = false })
    }
}

/**
 * The label mirrors the heading: a direct review for editors, a request review otherwise.
 */
@Composable
private fun RowScope.ReviewLabel(d: CopyDraft) = Text(if (d.original.canEdit) "Änderungen prüfen" else "Antrag prüfen")

@Composable
private fun ColumnScope.CopyPanelContent(c: CampaignCopy, onEdit: () -> Unit, enabled: Boolean) {
    Text(c.fields["name"] ?: "", style = MaterialTheme.typography.headlineSmall)
    Text("KAMPAGNENKOPIE · Version ${c.version}", color = ice)
    Text("Dauerhafte DM-Autorität. Dies ist nicht das private Original.")
    // Status text: an active assignment takes precedence, then a living but unassigned copy, and
    // every other case reads as an archived death.
    Text(if (c.activeAssignment) "Aktiv zugewiesener Spielercharakter" else if (c.status == "living") "Lebend, derzeit nicht aktiv zugewiesen. Keine automatische Ablösung des Ersatzcharakters." else "Todesfall archiviert")
    Text(if (c.ownerActive) "Zugehöriges Mitglied aktiv" else "Mitglied ausgeschieden · DM-Zugriff bleibt erhalten")
    if (c.status == "deceased") Text("Verstorben · bis zur bestätigten Wiederbelebung schreibgeschützt", color = ice)
    // The edit button appears only for living copies where the user may edit or propose. Its label
    // tells which of the two saving will do.
    if (c.status == "living" && (c.canEdit || c.canPropose)) Button(onEdit, enabled = enabled) { Text(if (c.canEdit) "Kopie bearbeiten" else "Änderung beantragen") }
}

@Composable
fun RowScope.tabLabel(i: Int, label: String, tab: MutableIntState) {
    // The label gets a bullet prefix when i is the current tab.
    Text(text = if (tab.intValue == i) "• $label" else label)
}

/**
 * Forwards the copy to the craft callback.
 */
fun invokeCraft(onCraft: (CampaignCopy) -> Unit, c: CampaignCopy) = onCraft(c)

/**
 * Forwards the copy to the spellbook callback.
 */
fun invokeSpellbook(onSpellbook: (CampaignCopy) -> Unit, c: CampaignCopy) =
    onSpellbook(c)

@Composable
fun ColumnScope.trainingPanel(c: CampaignCopy) {
    // The change callback does nothing here.
    Training(CharacterDraft(c.id, c.fields), remember { { _, _ -> } }, false)
}

/**
 * Read-only display of one field. The training key gets the full Training view with a no-op change
 * callback, and other fields show label and value.
 */
@Composable
fun ColumnScope.editorField(f: EditorField, c: CampaignCopy) {
    if (f.key == "training")
        Training(
            CharacterDraft(c.id, c.fields),
            remember { { _, _ -> } },
            false
        )
    else {
        Text(f.label, color = muted)
        // A missing or blank value is shown as a dash.
        Text(
            c.fields[f.key].orEmpty()
                .ifBlank { "–" })
    }
}

@Composable
fun ColumnScope.itemDetails(
    image: @Composable (String?) -> Unit,
    item: CopyItem
) {
    // The image callback receives the definition snapshot, which is null for items without a fixed
    // definition.
    image(item.definitionSnapshot)
    Text("${item.name} · ${item.quantity}")
    Text(item.description)
    Text("${item.category} · ${item.condition}")
    // Items with a snapshot also show the description built from its "payload" object.
    item.definitionSnapshot?.let { snapshot ->
        Text(workshopDescription(JSONObject(snapshot).getJSONObject("payload").toString()))
    }
}

/**
 * For each slot, the first inventory item holding it is shown. Otherwise the slot reads as free.
 */
@Composable
fun ColumnScope.equipmentSlots(c: CampaignCopy) =
    equipmentSlotIds.forEachIndexed { i, s ->
        Text(
            "${equipmentSlotLabels[i]}: ${c.inventory.firstOrNull { it.slot == s }?.name ?: "Frei"}"
        )
    }

/**
 * One proposal card. Decision buttons write into the shared decision and reason holders that
 * DecisionDialog observes.
 */
@Composable
fun ColumnScope.proposalDetails(
    p: CopyProposal,
    c: CampaignCopy,
    enabled: Boolean,
    decision: MutableState<Pair<CopyProposal, Boolean>?>,
    reason: MutableState<String>
) {
    // Only "pending" and "approved" are mapped. Any other status, including unknown ones, is shown
    // as rejected.
    Text(
        when (p.status) {
            "pending" -> "Ausstehend"
            "approved" -> "Genehmigt"
            else -> "Abgelehnt"
        },
        style =
            MaterialTheme.typography.titleLarge
    )
    Text("Basisversion ${p.version} · ${p.created}")
    Text("Antragsteller: ${p.author}")
    Text(p.reason)
    Text(copyChangeText(p.changes))
    p.decisionReason?.let { Text("DM-Begründung: $it") }
    // Pending proposals on a deceased copy get a note instead of buttons, because the button block
    // below requires a living copy.
    if (c.status == "deceased" && p.status == "pending")
        Text("Historischer Antrag – nach endgültigem Tod nicht mehr entscheidbar.")
    if (c.status == "living" && c.canEdit && p.status == "pending") {
        // When approval is no longer possible, the approve button is disabled and this note
        // explains it. Rejecting stays available.
        if (!p.canApprove) Text(
            "Dieser Antrag ist nicht mehr genehmigungsfähig. Neuer Antrag erforderlich."
        )
        Button(
            { decision.value = p to true;reason.value = "" },
            enabled = enabled && p.canApprove,
            content = { Text("Genehmigen") }
        )
        OutlinedButton(
            { decision.reset(p, reason) }, enabled = enabled,
            content = { Text("Ablehnen") }
        )
    }
}

@Composable
private fun CopyEventDetails(event: CopyEvent) {
    // Unknown actions fall back to a generic change title.
    val title = when (event.action) {
        "request_approved" -> "Antrag genehmigt"
        "request_rejected" -> "Antrag abgelehnt"
        "assigned" -> "Zugeordnet"
        "dm_edit" -> "DM-Bearbeitung"
        "declared_deceased" -> "Endgültiger Tod festgestellt"
        "item_granted" -> "Kampagnengegenstand vergeben"
        else -> "Änderung"
    }
    Text("Version ${event.version} · $title")
    Text("${event.created} · ${event.actor}")
    Text(event.reason)
    // The event's change set is rendered as text through copyChangeText.
    Text(copyChangeText(event.changes))
}

@Composable
private fun CopyCampaignButton(copy: CampaignCopy, onSelect: (CampaignCopy) -> Unit, enabled: Boolean) {
    // A missing name shows as empty text.
    Text(copy.fields["name"] ?: "", style = MaterialTheme.typography.titleLarge)
    Text("Kampagnenkopie · Version ${copy.version}")
    Text(if (copy.status == "deceased") "Endgültig verstorben" else "Lebend")
    Text("Spieler: ${copy.ownerId}")
    Button({ onSelect(copy) }, enabled = enabled) { Text("Auswählen") }
}

/**
 * Any action other than "assign" or "save" gets the discard title, which is what handleBack sets.
 */
@Composable
private fun ConfirmTitle(action: String, state: CopyState) = Text(
    when (action) {
        "assign" -> "Unabhängige Kopie zuordnen?"
        "save" -> if (state.selected?.canEdit == true) "Kopie ändern?" else "Änderungsantrag senden?"
        else -> "Entwurf schließen?"
    },
)

/**
 * The body text explains the chosen action. For "assign" it names the chosen original and repeats
 * the inventory and equipment choices.
 */
@Composable
private fun ConfirmMessage(action: String, state: CopyState) = Text(
    if (action == "assign") {
        val source = state.originals.find { it.id == state.source }?.name
        "$source\nDer DM darf die Kampagnenkopie dauerhaft vollständig lesen und bearbeiten, auch nach deinem Austritt. Das private Original bleibt unverändert und privat. Inventar: ${if (state.inventory) "ja" else "nein"}; Ausrüstung: ${if (state.equipment) "ja" else "nein"}. Private Notizen werden nicht kopiert. Eine neue unabhängige Kampagnenkopie entsteht aus einem anderen eigenen Original. Verstorbene Kopien bleiben im Archiv. Es wird nichts vom verstorbenen Charakter übertragen; gewählte Inventar-/Ausrüstungsoptionen betreffen ausschließlich das neu ausgewählte private Original."
    } else if (action == "save") {
        "${if (state.selected?.canEdit == true) "Nur die Kampagnenkopie wird geändert." else "Bis zur DM-Genehmigung bleibt die Kopie unverändert."} Entfernte Inventareinträge werden nur aus der Kopie entfernt.\nBegründung: ${state.draft?.reason}"
    } else "Nicht gesendete Eingaben werden verworfen. Private Daten bleiben unverändert.",
)

// Discarding stays possible even while the other actions are disabled.
@Composable
private fun ConfirmButton(action: String, onAssign: () -> Unit, onSave: () -> Unit, onCancel: () -> Unit, enabled: Boolean, confirm: MutableState<String?>) = TextButton({
    // The dialog is closed before the action runs, so a callback that changes state does not see
    // the old confirmation still open.
    confirm.clearConfirm()
    when (action) {
        "assign" -> onAssign()
        "save" -> onSave()
        else -> onCancel()
    }
}, enabled = enabled || action == "discard") { Text("Bestätigen") }

@Composable
private fun DismissButton(confirm: MutableState<String?>) = TextButton({ confirm.clearConfirm() }) { Text("Zurück") }

@Composable
private fun RemoveItemButton(onItem: (Int, CopyItem?) -> Unit, index: Int, remove: MutableState<Int?>) {
    // Passing null for the item tells onItem to drop that index. The holder is then cleared, which
    // closes the dialog.
    TextButton({
        onItem(index, null)
        remove.clearRemove()
    }) { Text("Entfernen") }
}

@Composable
private fun CancelRemoveButton(remove: MutableState<Int?>) = TextButton({ remove.clearRemove() }) {
    Text("Abbrechen")
}

// Opens the decision for the proposal as a rejection and starts with an empty reason.
private fun MutableState<Pair<CopyProposal, Boolean>?>.reset(proposal: CopyProposal, reason: MutableState<String>) {
    value = proposal to false
    reason.value = ""
}

private fun MutableState<String?>.clearConfirm() {
    value = null
}

private fun MutableState<Int?>.clearRemove() {
    value = null
}

@Composable
private fun RemovalNote(state: CopyState, index: Int) {
    // getOrNull guards against an index no longer in the draft, in which case the name is empty.
    val name = state.draft?.inventory?.getOrNull(index)?.name.orEmpty()
    Text("$name wird beim bestätigten Speichern entfernt. Private Gegenstände bleiben erhalten.")
}

@Composable
private fun DecisionDialog(decision: MutableState<Pair<CopyProposal, Boolean>?>, reason: MutableState<String>, enabled: Boolean, onDecision: (CopyProposal, Boolean, String) -> Unit) {
    // Destructuring exits early when no decision is pending, so nothing is drawn.
    val (p, approve) = decision.value ?: return
    AlertDialog(
        onDismissRequest = { decision.value = null },
        title = { Text(if (approve) "Antrag genehmigen?" else "Antrag ablehnen?") },
        text = {
            Column {
                Text(p.reason)
                // The reason field writes straight into the shared holder, which the approve and
                // reject buttons cleared before opening the dialog.
                OutlinedTextField(reason.value, { reason.value = it }, label = { Text("Begründung") })
            }
        },
        confirmButton = {
            // A reason of 1 to 2000 characters (after trimming) is required before confirming.
            TextButton({ onDecision(p, approve, reason.value); decision.value = null }, enabled = enabled && reason.value.trim().length in 1..2000) {
                Text("Bestätigen")
            }
        },
        dismissButton = { TextButton({ decision.value = null }) { Text("Abbrechen") } }
    )
}

// Renders a JSON change set as one labelled line per known field; before/after pairs are shown as "before → after".
fun copyChangeText(text: String): String {
    // The input must be a JSON object. Only keys listed in labels are shown, in the order of
    // editorFields followed by the three extra keys, and unknown keys are dropped.
    val o = JSONObject(text)
    val labels = editorFields.map { it.key to it.label } + listOf("inventory" to "Inventar", "status" to "Status", "spell_summary" to "Zaubererg\u00e4nzung")
    // Formats one value: null or JSON null becomes a dash, arrays are read as item lists joined by
    // semicolons, and everything else uses toString.
    fun value(v: Any?): String = if (v == null || v == JSONObject.NULL) "\u2013" else if (v is JSONArray) (0 until v.length()).joinToString("; ") {
        val obj = v.getJSONObject(it)
        // One item becomes name × quantity · category, then the description, then condition and
        // slot. A null slot reads as free and an unknown slot id as unknown. For example, slot
        // null gives "Slot: Frei".
        obj.optString("name") + " \u00d7 " + obj.optInt("quantity") + " \u00b7 " + obj.optString("category") + "\n" + obj.optString("description") + "\nZustand: " + obj.optString("condition") + " \u00b7 Slot: " + if (obj.isNull("slot")) "Frei" else (equipmentSlotIds.indexOf(obj.optString("slot")).takeIf { it >= 0 }?.let { equipmentSlotLabels[it] ?: "Unbekannt" } ?: "Unbekannt")
    } else v.toString()
    // A value that is an object with before and after becomes "label: before → after", for example
    // "A → B". Otherwise it is formatted directly.
    return labels.filter { o.has(it.first) }.joinToString("\n") { (key, label) ->
        val v = o.get(key)
        "$label: " + if (v is JSONObject && v.has("before") && v.has("after")) "${value(v.get("before"))} \u2192 ${value(v.get("after"))}" else value(v)
    }
}

package tech.briteno.solaryscharackters

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted

/**
 * Campaign copy screen: header, campaign title and, depending on the state, the death archive,
 * the assignment panel, the draft editor, the selected copy or the list of copies.
 */
@Composable
fun CopyScreen(
    state: CopyState,
    back: () -> Unit,
    onRefresh: () -> Unit,
    onArchiveSelect: (CampaignCopy) -> Unit,
    onAssignment: () -> Unit,
    onResurrect: (CampaignCopy) -> Unit,
    onChange: (String, String) -> Unit,
    enabled: Boolean,
    onDeath: () -> Unit,
    onArchive: () -> Unit,
    actionSummary: @Composable (CampaignCopy) -> Unit,
    onCraft: (CampaignCopy) -> Unit,
    onSpellbook: (CampaignCopy) -> Unit,
    onOptions: (Int, Int, Int) -> Unit,
    onItem: (CopyItem, Int) -> Unit,
    onEdit: () -> Unit,
    image: @Composable (CopyItem) -> Unit,
    onSelect: (CampaignCopy) -> Unit,
) {
    var confirm by remember { mutableStateOf(false) }
    // One index serves both the editor tabs (0 to 3) and the detail tabs (0 to 4). It is not reset
    // when switching between the two views, so the last chosen tab carries over.
    var tab by remember { mutableIntStateOf(0) }
    var remove by remember { mutableStateOf<Int?>(null) }
    var decision by remember { mutableStateOf<Pair<CopyProposal, String>?>(null) }
    var reason by remember { mutableStateOf("") }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Tablet layout only on wide screens without strongly enlarged fonts
        val compact = maxWidth < 840.dp || LocalDensity.current.fontScale > 1.3f
        // The background variant follows the same compact decision as the padding.
        Image(painterResource(if (compact) R.drawable.briteno_bg_creation_mobile else R.drawable.briteno_bg_creation_tablet), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(horizontal = if (compact) 16.dp else 32.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) { IconButton(back, enabled = !state.saving) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") }; Image(painterResource(R.drawable.briteno_logo_horizontal), "Briteno Characters", Modifier.weight(1f).height(44.dp), contentScale = ContentScale.Fit) }
            Text("Kampagnencharaktere", color = ink, style = MaterialTheme.typography.headlineMedium); Text(state.campaign?.name.orEmpty(), color = ice)
            // The same bar covers both loading and saving.
            if (state.loading || state.saving) LinearProgressIndicator(Modifier.fillMaxWidth())
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).testTag("copy-content"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                state.message?.let { BritenoPanel { Text(it, color = ink) } }
                // The extra reload appears only while the state is uncertain, and it is blocked
                // during a load or save.
                if (state.uncertain) OutlinedButton(onRefresh, enabled = !state.loading && !state.saving) { Text("Aktuelle Kampagnenliste neu laden") }
                when {
                    // Branch order sets precedence: archive mode wins over assignment, assignment
                    // over an open draft, and a draft over a selected copy. The copy list shows
                    // only when none of these applies.
                    state.archiveMode -> DeathArchiveContent(state, !compact, onArchiveSelect, onAssignment, onResurrect)
                    state.assigning -> BritenoPanel { AssignmentContent(state, enabled, onOptions) { confirm = true } }
                    state.draft != null -> {
                        val d = state.draft!!
                        Text(if (d.original.canEdit) "DM-Bearbeitung der Kampagnenkopie" else "Änderungsantrag an den DM", color = ice)
                        Text("Private Originale und private Inventare bleiben unverändert.", color = muted)
                        // Label positions match the tab indices used by the branches below.
                        Row(Modifier.horizontalScroll(rememberScrollState())) { listOf("Profil", "Werte", "Inventar", "Eigenheiten & Ausbildung").forEachIndexed { index, label -> TextButton({ tab = index }) { Text(label, color = if (tab == index) ice else muted) } } }
                        when {
                            // Tab 0 shows fields without a minimum and tab 1 shows fields with
                            // one. Profession, training, progression mode, level and current XP
                            // never appear here; training has its own tab 3.
                            tab < 2 -> editorFields.filter { field -> !listOf("profession", "training", "progression_mode", "level", "xp_current").contains(field.key) && (field.minimum == null) == (tab == 0) }.chunked(if (compact) 1 else 2).forEach { row -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { row.forEach { field -> BritenoPanel(Modifier.weight(1f)) { OutlinedTextField(d.values[field.key].orEmpty(), { onChange(field.key, it) }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(field.label) }) } } } }
                            tab == 3 -> BritenoPanel { OutlinedTextField(d.values["training"].orEmpty(), { onChange("training", it) }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Eigenheiten & Ausbildung") }) }
                            else -> {
                                // This view edits or removes existing copied entries only. Nothing
                                // new is added.
                                Text("Bestehende kopierte Einträge bearbeiten oder ausdrücklich entfernen. Keine neue Gegenstandsvergabe. Ein Slot reserviert ein Stück; die Gesamtmenge bleibt gleich.")
                                if (d.inventory.isEmpty()) Text("Kein kopiertes Inventar.")
                                d.inventory.forEachIndexed { index, item -> BritenoPanel { Text(item.name, color = ice); Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { OutlinedButton({ onItem(item, index) }, enabled = enabled) { Text("Bearbeiten") }; TextButton({ remove = index }, enabled = enabled) { Text("Entfernen") } } } }
                            }
                        }
                        OutlinedTextField(d.reason, { onChange("reason", it) }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Änderungenzusammenfassung - Pflicht") })
                        // Saving is possible only after a change. The label follows the same
                        // canEdit split as the header: direct save or submitted proposal.
                        Button({ confirm = true }, enabled = enabled && d.dirty) { Text(if (d.original.canEdit) "Änderungen speichern" else "Antrag einreichen") }
                    }
                    state.selected != null -> {
                        val sel = state.selected!!
                        BritenoPanel {
                            Text(sel.characterName, color = ice, style = MaterialTheme.typography.headlineSmall)
                            Text(if(sel.canEdit)"DM darf diese Kampagnenkopie vollständig bearbeiten." else "DM kann vollständig lesen; die Bearbeitung wird als Änderungsantrag eingereicht.")
                            OutlinedButton(onEdit, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(if (sel.canEdit) "Kopie bearbeiten" else "Änderung beantragen") }
                        }
                        // Death can be recorded only for a living copy that may be edited
                        // directly, and only when the campaign is known and marks the user as DM.
                        if (sel.status == "living" && sel.canEdit && state.campaign?.isDm == true) OutlinedButton(onDeath, enabled = enabled) { Text("Tod erfassen") }
                        if (sel.status == "deceased") {
                            OutlinedButton(onArchive, enabled = enabled) { Text("Kopie archivieren") }
                            // This compares with false, so a null campaign hides the replacement
                            // block just as a DM campaign does.
                            if (state.campaign?.isDm == false) {
                                Text("Eine neue unabhängige Kampagnenkopie entsteht aus einem anderen eigenen Original. Verstorbene Kopien bleiben im Archiv. Es wird nichts vom verstorbenen Charakter übertragen; gewählte Inventar-/Ausrüstungsoptionen betreffen ausschließlich das neu ausgewählte private Original.", color = muted)
                                Button(onAssignment, enabled = enabled) { Text("Neues eigenes Equivalent erstellen") }
                            }
                        }
                        // Label positions match the tab indices used by the branches below.
                        Row(Modifier.horizontalScroll(rememberScrollState())) { listOf("Bogen", "Inventar", "Anträge", "Verlauf", "Fertigkeiten & Ausbildung").forEachIndexed { index, label -> TextButton({ tab = index }) { Text(label, color = if (tab == index) ice else muted) } } }
                        // The preview stays hidden while loading, while saving, or while the list
                        // is uncertain.
                        if (!state.loading && !state.saving && !state.uncertain) sel.equipmentPreview?.let { EquipmentPreview47(it) }
                        actionSummary(sel)
                        // Inventory management needs an active assignment and a living copy, in
                        // addition to the general enabled flag.
                        OutlinedButton({ onCraft(sel) }, enabled = enabled && sel.activeAssignment && sel.status == "living") { Text("Inventar verwalten") }
                        OutlinedButton({ onSpellbook(sel) }, enabled = enabled) { Text("Zauberbuch öffnen") }
                        when (tab) {
                            // The sheet shows every field except training, including the fields
                            // the editor hides. Training is shown on tab 4.
                            0 -> editorFields.filter { it.key != "training" }.chunked(if (compact) 1 else 2).forEach { row -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { row.forEach { field -> BritenoPanel(Modifier.weight(1f)) { Text(field.label, color = muted); Text(sel.values[field.key].orEmpty(), color = ink) } } } }
                            1 -> { Text("Kampagnengeldbeutel: " + moneyText44(sel.walletCopper), color = ice); if (sel.inventory.isEmpty()) Text("Kein kopiertes Inventar.", color = ink); sel.inventory.forEach { item -> BritenoPanel { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { image(item); Text(item.name, color = ink) } } }; BritenoPanel { Text("Ausrüstung", color = ice); sel.equipped.forEach { Text(it, color = ink) } } }
                            // Every decision starts with an empty reason. The pair records the
                            // proposal and either "accept" or "decline". Buttons appear only for
                            // open proposals on copies the user may edit.
                            2 -> { if (state.proposals.isEmpty()) Text("Keine Änderungsanträge.", color = ink); state.proposals.forEach { proposal -> BritenoPanel { Text(proposal.field, color = ice); Text(proposal.status); Text(proposal.rationale); if(sel.canEdit&&proposal.status=="open"){ Row(horizontalArrangement=Arrangement.spacedBy(6.dp)){Button({ reason = ""; decision = proposal to "accept" },enabled=enabled,modifier=Modifier.weight(1f)){Text("Annehmen")};OutlinedButton({ reason = ""; decision = proposal to "decline" },enabled=enabled,modifier=Modifier.weight(1f)){Text("Ablehnen")}} } else Text("Nur der verantwortliche DM kann über diesen Antrag entscheiden.") } } }
                            // A non-null amount is shown in place of the event time.
                            3 -> { if (state.events.isEmpty()) Text("Keine Änderungen vorhanden.", color = ink); state.events.forEach { event -> BritenoPanel { Text(event.kind, color = ice); Text(event.fields.ifEmpty { "Keine Feldänderungen" }); Text(event.amount ?: event.time) } } }
                            4 -> BritenoPanel { Text("Fertigkeiten & Ausbildung", color = ice); Text(sel.values["training"].orEmpty(), color = ink) }
                        }
                    }
                    else -> {
                        Button(onAssignment, enabled = enabled) { Text("Neues eigenes Equivalent erstellen") }
                        OutlinedButton(onArchive, enabled = enabled) { Text("Verstorbene Kopien verwalten") }
                        // The empty-list message waits until loading ends, so it does not show
                        // before rows arrive.
                        if (state.rows.isEmpty() && !state.loading) BritenoPanel { Text("Diese Kampagne enthält keine Kopien Ihrer Charaktere.") }
                        // Deceased rows show the archive hint instead of owner and status. A
                        // missing owner or nickname leaves the owner text empty.
                        state.rows.forEach { copy -> BritenoPanel { Text(copy.characterName, color=ice, style=MaterialTheme.typography.titleMedium); Text(if(copy.status=="deceased")"Verstorben. Archivierung erforderlich." else "Owner: ${copy.owner?.nickname.orEmpty()}\nStatus: Aktiv"); OutlinedButton({ onSelect(copy) }, enabled = enabled, modifier=Modifier.fillMaxWidth()) { Text("Kopie öffnen") } } }
                    }
                }
                // Reloading is blocked during loading and saving, and also while a draft or an
                // assignment is open.
                OutlinedButton(onRefresh, enabled = !state.saving && !state.loading && state.draft == null && !state.assigning) { Text("Kampagnenkopien neu laden") }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

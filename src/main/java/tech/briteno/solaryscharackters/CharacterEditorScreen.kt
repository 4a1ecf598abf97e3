/*
 * Renders a full-screen editor for one character draft that is split into six sections, and it
 * changes no draft itself. Every edit leaves through onChange(key, value), saving goes through
 * onSave, and closing goes through a single requestClose lambda that asks for confirmation first
 * when there is something to lose. CharacterEditorScreen owns the open-section index and the
 * confirm-dialog flag and passes them down to CharacterEditorBody. The body picks a phone or
 * tablet layout, filters editorFields with fieldSection to the open section, and draws each field
 * with EditorInput. EditorInput chooses a control from the field's key or minimum.
 */
package tech.briteno.solaryscharackters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.background
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted

/**
 * Section titles, whose list positions are the indices that fieldSection returns and that the body
 * compares against. fieldSection never returns 3, so the "Ausrüstung" section has no fields and
 * only shows its notice.
 */
private val editorSections = listOf("Profil", "Werte", "Attribute", "Ausrüstung", "Eigenheiten & Ausbildung", "Story")

// Index into editorSections of the section that shows the given field.
private fun fieldSection(field: EditorField): Int = when (field.key) {
    "role" -> 5
    "training" -> 4
    in listOf("biography", "strengths_weaknesses", "emotional_triggers", "story_hooks", "notes") -> 5
    in listOf("strength", "dexterity", "constitution", "intelligence", "wisdom", "charisma") -> 2
    else -> if (field.minimum != null) 1 else 0
}

/**
 * Keeps the open-section index per draft and jumps to the first section with an error whenever the
 * error map changes. It routes the system back gesture, the top bar arrow and the cancel button
 * through the same close check.
 */
@Composable
fun CharacterEditorScreen(draft: CharacterDraft, onChange: (String, String) -> Unit, onSave: () -> Unit, onClose: () -> Unit, initialSection: Int = 0) {
    // Saved across recreation and keyed on draft.id, so a draft with a different id, including a
    // new draft that just got an id, starts again at initialSection.
    val currentSection = rememberSaveable(draft.id) { mutableIntStateOf(initialSection) }
    val confirmClose = rememberSaveable { mutableStateOf(false) }
    // Keyed on draft and onClose so the lambda reads the current dirty, uncertain and saving
    // flags. A lambda kept from an older draft would test stale flags.
    val requestClose = remember(draft, onClose) {
        {
            // While saving, the request is ignored. If the draft is dirty or uncertain, only the
            // dialog opens. Otherwise the editor closes at once, for example on a clean draft with
            // dirty=false and uncertain=false.
            if (!draft.saving) if (draft.dirty || draft.uncertain) confirmClose.value = true else onClose()
        }
    }
    BackHandler(onBack = requestClose)
    // Takes the first field in editorFields order that has an error, not the first key in the map.
    // If no listed field matches, the section stays unchanged.
    LaunchedEffect(draft.errors) {
        editorFields.firstOrNull { field -> draft.errors.containsKey(field.key) }
            ?.let { currentSection.intValue = fieldSection(it) }
    }
    // BoxWithConstraints supplies the maxWidth that CharacterEditorBody uses to decide on the
    // tablet layout.
    BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
        CharacterEditorBody(draft, requestClose, currentSection, onChange, onSave)
    }
    // Dismissing the dialog or pressing its cancel button only hides it. Only the confirm button
    // actually closes the editor.
    if (confirmClose.value) AlertDialog(onDismissRequest = { dismissConfirm(confirmClose) }, confirmButton = { ConfirmDialogActions(confirmClose, onClose, draft) }, dismissButton = { CancelButton(confirmClose) }, title = { DiscardTitle(draft) }, text = { DiscardMessage(draft) })
}

// Body of the editor screen: background, header, section tabs or menu, the panels of the
// chosen section, status text and the action buttons.
@Composable
private fun BoxWithConstraintsScope.CharacterEditorBody(
    draft: CharacterDraft,
    leave: () -> Unit,
    sectionState: MutableIntState,
    onChange: (String, String) -> Unit,
    onSave: () -> Unit,
) {
    // Both conditions must hold: a 900dp wide screen at font scale 1.5 still gets the phone
    // layout. The flag selects the background image, the side padding, tabs versus dropdown, and
    // two-column fields.
    val tablet = maxWidth >= 840.dp && LocalDensity.current.fontScale <= 1.3f
    Image(
        painter = painterResource(if (tablet) R.drawable.briteno_bg_creation_tablet else R.drawable.briteno_bg_creation_mobile),
        contentDescription = null,
        modifier = Modifier.matchParentSize(),
        contentScale = ContentScale.Crop,
    )
    // safeDrawingPadding and imePadding keep the header, the fields and the action buttons clear
    // of the system bars and the on-screen keyboard.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(horizontal = if (tablet) 32.dp else 16.dp),
    ) {
        BackTopBar(draft, leave)
        Text(if (draft.id == null) "Charakter erstellen" else "Charakter bearbeiten", color = ink, style = MaterialTheme.typography.headlineMedium)
        // On phones the open section is picked from a dropdown whose button is disabled while
        // saving. On tablets a row of tab buttons is used instead.
        if (!tablet) {
            // The menu-open flag is plain remember, so the menu is closed again after recreation.
            val menuOpen = remember { mutableStateOf(false) }
            Box {
                OutlinedButton({ menuOpen.value = true }, modifier = Modifier.fillMaxWidth(), enabled = !draft.saving) {
                    SectionTitle(sectionState)
                }
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    SectionMenuItems(sectionState, draft, menuOpen)
                }
            }
        } else {
            // The horizontal scroll lets all six titles fit on narrower tablets. selectableGroup
            // together with tabSemantics exposes the row to accessibility services as a tab group.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .selectableGroup(),
            ) {
                editorSections.forEachIndexed { index, title ->
                    TextButton(
                        onClick = { sectionState.showSection(index) },
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .semantics(mergeDescendants = false) { tabSemantics(index, sectionState) },
                    ) { TabLabel(title, index, draft, sectionState) }
                }
            }
        }
        // weight(1f) gives the scrolling middle part all the leftover height, which keeps the
        // status line and the buttons pinned at the bottom.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The polite live region lets screen readers announce a new message when it appears.
            draft.message?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.semantics(mergeDescendants = false) { politeLiveRegion() },
                )
            }
            if (sectionIndex(sectionState) == 3) {
                BritenoPanel {
                    Text(
                        "Ausrüstung, Geld und Last sind in dieser App derzeit nur anzeigbar. Änderungen sind ohne Vertrag und Audit-Grundlage nicht verfügbar.",
                        color = muted,
                    )
                }
            } else {
                // The Werte section shows the HP guidance panel above its fields.
                if (sectionIndex(sectionState) == 1) BritenoPanel { SectionBody(draft, onChange) }
                if (sectionIndex(sectionState) == 2) {
                    // A null total shows "–" for both the total and the remainder. A total of 24
                    // shows "Verbleibend: 3", and a total of 30 shows -3.
                    val total = draft.pointBuyTotal()
                    Text(
                        "Point Buy: ${total?.toString() ?: "–"} / 27. Der bestehende Server verlangt für neue oder geänderte Attribute insgesamt exakt 27 Point-Buy-Punkte. Verbleibend: ${total?.let { 27L - it } ?: "–"}. Die abschließende Regelprüfung erfolgt beim Speichern.",
                        color = muted,
                    )
                }
                // Shows the fields of the open section, except that profession is hidden once the
                // character has an id. Tablets pack two fields per row except in section 4, and
                // phones use one per row.
                editorFields
                    .filter { fieldSection(it) == sectionIndex(sectionState) && !(draft.id != null && it.key == "profession") }
                    .chunked(if (tablet && sectionIndex(sectionState) != 4) 2 else 1)
                    .forEach { row ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { field -> BritenoPanel(Modifier.weight(1f)) { FieldPanel(field, draft, onChange) } }
                            // Fills the empty half of a lone last row so its field keeps the same
                            // width as the others. For example, five fields on a tablet form rows
                            // of 2, 2 and 1, and the spacer goes into the last row.
                            if (tablet && sectionIndex(sectionState) != 4 && row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                if (sectionIndex(sectionState) == 0) Text(
                    "Notizen sind allgemeine Charakteraufzeichnungen. Kampagnen- und Questnotizen sind hier nicht angebunden.",
                    color = muted,
                )
            }
        }
        // The first matching case wins, so a draft that is saving and dirty shows only the saving
        // text.
        Text(
            when {
                draft.saving -> "Speicherung läuft …"
                draft.uncertain -> "Ergebnis unklar – Archiv prüfen"
                draft.dirty -> "Nicht gespeicherte Änderungen"
                else -> "Noch keine Änderungen"
            },
            color = muted,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.semantics(mergeDescendants = false) { politeLiveRegion() },
        )
        // Above font scale 1.3 the buttons stack at full width. Otherwise they sit side by side
        // with half the width each.
        if (LocalDensity.current.fontScale > 1.3f) {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { Actions(draft, leave, onSave, Modifier.fillMaxWidth()) }
        } else {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) { Actions(draft, leave, onSave, Modifier.weight(1f)) }
        }
    }
}

/**
 * The back arrow calls the same leave lambda as the cancel button, so unsaved changes still open
 * the dialog. It is disabled while saving and keeps a 48dp touch target.
 */
@Composable
private fun BackTopBar(draft: CharacterDraft, leave: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(leave, enabled = !draft.saving, modifier = Modifier.size(48.dp)) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Zurück") }
        Image(
            painter = painterResource(R.drawable.briteno_logo_horizontal),
            contentDescription = "Briteno Characters",
            modifier = Modifier.height(44.dp).weight(1f),
            contentScale = ContentScale.Fit,
        )
    }
}

private fun MutableState<Boolean>.openSections() {
    value = true
}

/**
 * Closes the section dropdown and is used after a section has been picked.
 */
private fun MutableState<Boolean>.closeSections() {
    value = false
}

/**
 * Reads intValue during composition, so the button label recomposes whenever the section changes.
 */
@Composable
private fun RowScope.SectionTitle(section: MutableIntState) {
    Text(
        "Bereich: ${editorSections[section.intValue]}"
    )
}

/**
 * Draws one menu item per section title. Picking an item opens that section and then closes the
 * menu.
 */
@Composable
private fun ColumnScope.SectionMenuItems(
    section: MutableIntState,
    draft: CharacterDraft,
    sectionsOpen: MutableState<Boolean>
) {
    editorSections.forEachIndexed { index, label ->
        DropdownMenuItem(
            text = { SectionMenuLabel(label, index, draft) },
            onClick = { sectionsOpen.selectSection(index, section) }
        )
    }
}

@Composable
private fun SectionMenuLabel(label: String, index: Int, draft: CharacterDraft) {
    // A section is marked with " !" when one of its fields has an error.
    val hasError = editorFields.any {
        // Only error keys that belong to a field in editorFields can mark a section. An error
        // under any other key marks none.
        fieldSection(it) == index && draft.errors.containsKey(it.key)
    }
    Text("$label${if (hasError) " !" else ""}")
}

/**
 * Sets the new section before closing the menu.
 */
private fun MutableState<Boolean>.selectSection(index: Int, section: MutableIntState) {
    section.showSection(index)
    closeSections()
}

private fun MutableIntState.showSection(index: Int) {
    intValue = index
}

/**
 * Marks the tab of the open section as selected and gives every button the Tab role for
 * accessibility services.
 */
private fun SemanticsPropertyReceiver.tabSemantics(index: Int, section: MutableIntState) {
    selected = section.intValue == index
    role = Role.Tab
}

/**
 * Uses the same " !" error mark as the dropdown labels and also colours the open tab ice and every
 * other tab muted.
 */
@Composable
private fun RowScope.TabLabel(
    label: String,
    index: Int,
    draft: CharacterDraft,
    section: MutableIntState
) {
    val hasError = editorFields.any {
        fieldSection(it) == index && draft.errors.containsKey(it.key)
    }
    Text(
        "$label${if (hasError) " !" else ""}",
        color = if (section.intValue == index) ice else muted
    )
}

/**
 * Polite announcements wait for the current speech instead of interrupting it.
 */
private fun SemanticsPropertyReceiver.politeLiveRegion() {
    liveRegion = LiveRegionMode.Polite
}

/**
 * Guidance for the Werte section: a level-up note, the HP development block, and the HP dice per
 * armour class together with the constitution modifier.
 */
@Composable
private fun ColumnScope.SectionBody(
    draft: CharacterDraft,
    onChange: (String, String) -> Unit
) {
    Text(
        "Leveländerungen ausdrücklich bestätigen. In Kampagnen gelten die DM-bestätigten XP-/Milestone-Abläufe;" +
            " kein automatischer Aufstieg."
    )
    Text(
        "TP bei Start und Levelaufstieg",
        style = MaterialTheme.typography.titleLarge
    )
    HpDevelopment(draft, onChange)
    // A missing or non-numeric constitution value gives null and leads to the "noch offen" text.
    val con = draft.values["constitution"]?.toIntOrNull()
    // floorDiv rounds down, so constitution 9 gives -1 where plain integer division would give 0.
    // Constitution 15 gives 2.
    val modifier = con?.let { Math.floorDiv(it - 10, 2) }
    Text("Leicht: 2W8 · Mittel: 2W10 · Schwer: 2W12", color = ice)
    Text(
        buildString {
            append("Jeweils ")
            append(modifier?.signed() ?: "KON-Modifikator noch offen")
            append(
                ". Eigentümerregel vom 25.10.2026, für " +
                    "den Start und jedes weitere Level."
            )
        }
    )
    Text(
        "Bestätigtes Rüstungsprofil verwenden, nicht den RK-Verteidigungswert. Externes Ergebnis " +
            "anschließend als bestätigten TP-Wert eintragen. Bestehende TP bleiben " +
            "erhalten; keine automatische Heilung oder Level-Freigabe.",
        color = muted
    )
}

/**
 * Thin wrapper that puts EditorInput in the column scope of a BritenoPanel.
 */
@Composable
private fun ColumnScope.FieldPanel(field: EditorField, draft: CharacterDraft, onChange: (String, String) -> Unit) {
    EditorInput(field, draft, onChange)
}

/**
 * The caller passes the modifier, so the two buttons get weight(1f) in a row or fillMaxWidth in a
 * column.
 */
@Composable
private fun Actions(draft: CharacterDraft, leave: () -> Unit, onSave: () -> Unit, modifier: Modifier) {
    // Leaving goes through the same close check as the back gesture, so a dirty draft still opens
    // the dialog.
    OutlinedButton(onClick = leave, modifier = modifier.heightIn(min = 48.dp), enabled = !draft.saving) {
        LeaveLabel(draft)
    }
    // Saving is only possible for new characters or changed existing ones, and not while the last save is unclear.
    Button(
        onClick = onSave,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = !draft.saving && !draft.uncertain && (draft.id == null || draft.dirty)
    ) {
        SaveLabel(draft)
    }
}

@Composable
private fun RowScope.LeaveLabel(draft: CharacterDraft) {
    // When the last save result is uncertain, the leave button is labelled as a trip to the
    // archive instead of a cancel.
    Text(if (draft.uncertain) "Archiv prüfen" else "Abbrechen")
}

@Composable
private fun RowScope.SaveLabel(draft: CharacterDraft) {
    Text(if (draft.saving) "Speichert …" else "Speichern")
}

/**
 * Hides the dialog and leaves the editor open.
 */
private fun dismissConfirm(confirm: MutableState<Boolean>) {
    confirm.value = false
}

@Composable
private fun DiscardTitle(draft: CharacterDraft) {
    Text(
        if (draft.uncertain) "Archiv prüfen?"
        else "Änderungen verwerfen?"
    )
}

/**
 * The message matches the dialog title: a hint to check the archive when the save result is
 * uncertain, otherwise a warning about lost input.
 */
@Composable
private fun DiscardMessage(draft: CharacterDraft) {
    Text(
        if (draft.uncertain) {
            "Der Server könnte bereits gespeichert haben. Der lokale Entwurf wird geschlossen und die Charakterliste neu geladen. Prüfe dort das Ergebnis, bevor du erneut anlegst oder bearbeitest."
        } else {
            "Deine nicht gespeicherten Eingaben gehen beim Schließen verloren."
        }
    )
}

/**
 * Hides the dialog before calling onClose, so the flag is already cleared when the editor closes.
 * The lambda is remembered per confirm state and onClose.
 */
@Composable
private fun ConfirmDialogActions(confirm: MutableState<Boolean>, onClose: () -> Unit, draft: CharacterDraft) {
    val closeConfirm = remember(confirm, onClose) {
        {
            confirm.value = false
            onClose()
        }
    }
    TextButton(onClick = closeConfirm) {
        Text(
            if (draft.uncertain) "Archiv öffnen"
            else "Verwerfen"
        )
    }
}

/**
 * Only hides the dialog, and the editor stays open.
 */
@Composable
private fun CancelButton(confirm: MutableState<Boolean>) {
    val hideConfirm = remember(confirm) { { confirm.value = false } }
    TextButton(onClick = hideConfirm) {
        Text("Zurück")
    }
}

// Draws the input control for one editor field: a collapsible role text, an origin text box,
// the training block, an attribute stepper, a dropdown or a plain text field.
@Composable
fun EditorInput(field: EditorField, draft: CharacterDraft, onChange: (String, String) -> Unit) {
    // This flag controls the text fields and dropdowns. The attribute stepper buttons do not read
    // it and are enabled by canStepAttribute alone.
    val enabled = !draft.saving && !draft.uncertain && !draft.locked
    val error = draft.errors[field.key]
    // The role explanation and its text field stay hidden until the header is tapped. The expanded
    // flag survives recreation and resets for a draft with a different id.
    if (field.key == "role") {
        var expanded by rememberSaveable(draft.id) { mutableStateOf(false) }
        TextButton(onClick = { expanded = !expanded }, content = {
            Column(Modifier.fillMaxWidth()) {
                Text(field.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(4.dp))
                Text(
                    "Optionaler historischer Freitext ohne Funktion",
                    color = muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        })
        if (expanded) {
            Text(
                "Optionaler historischer Freitext zur Charakterrolle. Keine Gesinnung und keine Kampagnenberechtigung. Vorhandene Angaben bleiben erhalten.",
                color = muted,
            )
            OutlinedTextField((draft.values[field.key].orEmpty()), { onChange(field.key, it) }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(field.label) })
        }
        // Each branch returns, so a field gets exactly one control. The order of checks is role,
        // origin, training, minimum 8, dropdown keys, then a plain text field.
        return
    }
    // Origin uses isError without showing the error text, and its label gains " (empfohlen)" while
    // draft.canSubmit is true.
    if (field.key == "origin") {
        OutlinedTextField((draft.values[field.key].orEmpty()), { onChange(field.key, it) }, Modifier.fillMaxWidth(), enabled = enabled,
            label = { Text(field.label + if (draft.canSubmit) " (empfohlen)" else "") },
            supportingText = { Text("Orientierung für Startauswahl; kein Pflichtamt") }, isError = error != null)
        return
    }
    // The training block is delegated to Training with the same enabled flag.
    if (field.key == "training") { Training(draft, onChange, enabled); return }
    // A minimum of exactly 8 selects the attribute stepper. Other fields with a minimum fall
    // through to the numeric text field at the end.
    if (field.minimum == 8) {
        Text(
            field.label,
            color = muted,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A missing or non-numeric value counts as 8, so "-" sends "7" and "+" sends "9". The
            // sent value is not clamped here, and the buttons depend on canStepAttribute to stay
            // inside range.
            OutlinedButton(
                onClick = { onChange(field.key, ((draft.values[field.key]?.toIntOrNull() ?: 8) - 1).toString()) },
                modifier = Modifier.semantics {
                    contentDescription = "${attrName(field.key)} verringern"
                    stateDescription = "mindestens 8"
                },
                enabled = draft.canStepAttribute(field.key, -1),
                content = { Text("-") },
            )
            // Shows the stored string as it is, which is empty when there is no value.
            Text(draft.values[field.key].orEmpty(), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            OutlinedButton(
                onClick = { onChange(field.key, ((draft.values[field.key]?.toIntOrNull() ?: 8) + 1).toString()) },
                modifier = Modifier.semantics {
                    contentDescription = "${attrName(field.key)} erhöhen"
                    stateDescription = "höchstens 18"
                },
                enabled = draft.canStepAttribute(field.key, 1),
                content = { Text("+") },
            )
        }
        if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
        return
    }
    // These keys get a dropdown whose choices depend on the key.
    if (field.key in listOf("class_name", "specialization", "profession", "species", "morality", "progression_mode", "origin_region")) {
        // Plain remember, so an open menu closes after recreation.
        var expanded by remember { mutableStateOf(false) }
        // Morality and progression mode start with "" so the value can be cleared. Region lists
        // "", the region names and "Sonstiges". Specialization takes the list of the chosen class,
        // which is empty when no known class is set.
        val choices = if (field.key == "morality") listOf("", "Gut", "Neutral", "Böse") else if (field.key == "progression_mode") listOf("", "milestone", "xp") else if (field.key == "origin_region") listOf("") + regionNames.values + "Sonstiges" else if (field.key == "species") canonicalSpecies else if (field.key == "profession") craftProfessions else if (field.key == "class_name") editorClasses.keys.toList() else editorClasses[draft.values["class_name"]].orEmpty()
        Text(field.label, color = muted)
        // A stored species outside canonicalSpecies is shown with a note and stays stored until a
        // species is picked from the list.
        if (field.key == "species" && !draft.values[field.key].isNullOrBlank() && draft.values[field.key] !in canonicalSpecies) {
            Text("Bisheriger Eintrag bleibt erhalten, bis du ausdrücklich eine Spezies auswählst.", color = muted)
        }
        Box {
            // An empty choice list, as with specialization before a class is chosen, disables the
            // button.
            OutlinedButton(
                onClick = { expanded = !expanded },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = enabled && choices.isNotEmpty(),
                content = {
                    Text(draft.values[field.key].orEmpty(), Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("▾", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = muted)
                },
            )
            // Choosing a class first sends the class and then clears the specialization, because
            // the specialization choices depend on the class. Blank choices are shown as "—", and
            // progression modes are shown through optionLabel.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                content = {
                    choices.forEach { choice ->
                        DropdownMenuItem(
                            text = { Text(if (field.key == "progression_mode") optionLabel(choice) else choice.ifBlank { "—" }) },
                            onClick = {
                                onChange(field.key, choice)
                                if (field.key == "class_name") onChange("specialization", "")
                                expanded = false
                            },
                        )
                    }
                },
            )
        }
        // Passes the current species and level to SpeciesTraits, with level 1 when the level is
        // missing or not a number.
        if (field.key == "species") {
            SpeciesTraits(draft.values[field.key].orEmpty(), draft.values["level"]?.toIntOrNull() ?: 1)
        }
        if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
        return
    }
    // The fallback text field uses a number keyboard when the field has a minimum. A max below
    // 5000 keeps it on one line, and a max of 5000 or more makes it multi-line with at least 3
    // lines.
    OutlinedTextField(
        (draft.values[field.key].orEmpty()), { onChange(field.key, it) }, Modifier.fillMaxWidth(), enabled = enabled,
        label = { Text(field.label) },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        keyboardOptions = KeyboardOptions(keyboardType = if (field.minimum != null) KeyboardType.Number else KeyboardType.Text),
        singleLine = field.max < 5000,
        minLines = if (field.max >= 5000) 3 else 1,
    )
}

// German name of an attribute key, as the editor labels it.
private fun attrName(key: String) = editorFields.firstOrNull { it.key == key }?.label ?: key

// Index of the open section.
private fun sectionIndex(section: MutableIntState) = section.intValue

/** Display text for a stored option value; unknown values are shown unchanged. */
fun optionLabel(value: String): String = when (value) { "milestone" -> "Meilenstein · ausdrücklich bestätigtes Level"; "xp" -> "XP · DM-bestätigter Levelaufstieg"; "" -> "Nicht festgelegt"; else -> value }

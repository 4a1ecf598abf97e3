/*
 * Shows a character's spellbook and abilities, lets the user mark spells to add, and confirms the
 * marks through a dialog. SpellRoute collects two state flows from the controller and passes plain
 * state and callbacks to SpellScreen. SpellScreen owns the back handling and the confirm and
 * discard dialog flags. SpellContent draws the tabs and the per-grade lists and reports choices
 * and the confirm tap back up. Selection data (s.selected, s.reason, s.saving) changes only
 * through the callbacks; the composables here keep only UI flags such as the tab, expanded
 * sections and dialog visibility.
 */
package tech.briteno.solaryscharackters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.briteno.solaryscharackters.ui.theme.background
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted
import tech.briteno.solaryscharackters.ui.theme.panel

// Top-level wrapper that collects the spell controller's state and the ability
// actions controller's state and forwards everything to the stateless SpellScreen.
// Inline panels are passed as @Composable lambdas.
@Composable
fun SpellRoute(
    controller: SpellController,
    onBack: () -> Unit
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new SpellState recomposes the whole screen below.
    val state by controller.state.collectAsStateWithLifecycle()
    // The ability panel reads this separate flow; its load opens the actions controller for the
    // spellbook's target.
    val abilityState by controller.actions.state.collectAsStateWithLifecycle()
    // The panel lambdas capture the current state and the controller. The resources and summary
    // slots render nothing while state.target is null, so those areas stay empty until a target is
    // known.
    SpellScreen(
        s = state,
        onBack = onBack,
        onRefresh = controller::refresh,
        onChoose = controller::choose,
        onReason = controller::reason,
        onSave = controller::save,
        resources = {
            state.target?.let { target ->
                ResourcePanel(
                    target = target,
                    load = { loadSpellResources(controller, target) },
                    write = { text -> writeSpellResources(controller, target, text) },
                    onLost = { error -> controller.resourceAccessLost(target, error) },
                    onCharacter = onBack
                )
            }
        },
        actions = {
            AbilityActionsPanel(
                s = abilityState,
                onLoad = controller::loadActions,
                onPage = controller.actions::refresh,
                onSubmit = controller.actions::submit,
                onDecide = controller.actions::decide,
                onCharacter = onBack
            )
        },
        summary = {
            state.target?.let { target ->
                ActionSummary(
                    target = target,
                    load = { controller.loadOverview(target) },
                    onLost = { error -> controller.overviewAccessLost(target, error) }
                )
            }
        }
    )
}

/**
 * Suspend adapter that gives ResourcePanel a load function fixed to one target; it returns
 * whatever text controller.loadResources yields for that target.
 */
private suspend fun loadSpellResources(
    controller: SpellController,
    target: SpellTarget,
): String {
    return controller.loadResources(target)
}

/**
 * Matching write adapter: forwards the edited text for the same fixed target to
 * controller.writeResources.
 */
private suspend fun writeSpellResources(
    controller: SpellController,
    target: SpellTarget,
    text: String,
) {
    controller.writeResources(target, text)
}

/**
 * Stateless apart from the two dialog flags. Every callback and slot defaults to a no-op, so the
 * screen can be composed from a SpellState alone.
 */
@Composable
fun SpellScreen(
    s: SpellState,
    onBack: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onChoose: (String) -> Unit = {},
    onReason: (String) -> Unit = {},
    onSave: () -> Unit = {},
    resources: @Composable () -> Unit = {},
    actions: @Composable () -> Unit = {},
    summary: @Composable () -> Unit = {}
) {
    // Plain remember, not rememberSaveable: both dialog flags go back to false whenever the screen
    // is recreated, unlike the tab index kept in SpellContent.
    val confirm = remember { mutableStateOf(false) }
    val discard = remember { mutableStateOf(false) }

    // Ignored while saving; asks before dropping pending selections.
    val back = { if (!s.saving) if (s.selected.isNotEmpty()) discard.value = true else onBack() }
    // System back and the header arrow share the same back lambda, so both get the saving guard
    // and the discard prompt. For example, with saving false and selected = {a}, the discard
    // dialog opens; with nothing selected, onBack runs at once.
    BackHandler(onBack = back)
    // Both branches draw the same SpellContent filling the space, only wrapped in a Column or a
    // Row. SpellContent makes its own layout decision that also checks font scale, so at 900dp
    // with fontScale 1.5 this takes the Row branch but SpellContent still lays out a single
    // column.
    BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
        if (maxWidth < 840.dp) {
            Column {
                Box(Modifier.weight(1f)) {
                    // The trailing lambda is onConfirm and only raises the confirm flag; the save
                    // itself happens in the dialog. The adapter turns the chosen SpellAbility into
                    // its id for onChoose.
                    SpellContent(s, back, summary, actions, resources, onReason, onRefresh, { onChoose(it.id) }) { openReview(confirm) }
                }

            }
        } else Row(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxHeight()) {
                Box(Modifier.fillMaxSize()) {
                    SpellContent(s, back, summary, actions, resources, onReason, onRefresh, { onChoose(it.id) }) { openReview(confirm) }
                }
            }

        }
    }
    // Shown only while a book is loaded; the wording follows the book's mode.
    if (confirm.value && s.book != null) AlertDialog(
        containerColor = panel,
        titleContentColor = ink,
        textContentColor = ink,
        onDismissRequest = { closeReview(s, confirm) },
        confirmButton = {
            SaveButton(onSave, s, confirm)
        },
        dismissButton = {
            CancelButton(confirm)
        },
        title = {
            ConfirmTitle(s)
        },
        text = {
            SpellSummary(s)
        }
    )
    // Shown regardless of whether a book is loaded. Confirming clears the flag and then leaves the
    // screen; dismissing keeps the selection.
    if (discard.value) AlertDialog(
        containerColor = panel,
        onDismissRequest = { dismissDiscard(discard) },
        confirmButton = {
            BackButton(onBack, discard)
        },
        dismissButton = {
            StayButton(discard)
        },
        title = { Text("Auswahl verwerfen?") },
        text = { Text("Die vorgemerkten Zauber und die Begründung auf diesem Bildschirm gehen verloren.") }
    )
}

// Draws the spellbook screen: the backdrop, the header, the tabs, the spell panels
// and the confirm and refresh controls.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SpellContent(
    s: SpellState,
    back: () -> Unit,
    summary: @Composable () -> Unit,
    actions: @Composable () -> Unit,
    resources: @Composable () -> Unit,
    onReason: (String) -> Unit,
    onRefresh: () -> Unit,
    onChoose: (SpellAbility) -> Unit,
    onConfirm: () -> Unit,
) {
    // Keyed by the target id, so switching to another target resets the saved tab to 0. Indices
    // follow the chip order below: 0 spells, 1 abilities, 2 resources, 3 actions.
    var tab by rememberSaveable(s.target?.id) { mutableIntStateOf(0) }
    // Not keyed, so the equipment toggle keeps its value across target changes.
    var equipmentOpen by rememberSaveable { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Two-column layout only on wide screens with moderate font scaling.
        val wide = maxWidth >= 840.dp && LocalDensity.current.fontScale <= 1.3f
        // Uses the same wide flag as the column layout below, and ContentScale.Crop fills the box
        // without distortion.
        Image(
            painterResource(if (wide) R.drawable.briteno_bg_character_tablet else R.drawable.briteno_bg_character_mobile),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // safeDrawingPadding and imePadding keep the content clear of system bars and the
        // keyboard; the side padding doubles on wide layouts.
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().imePadding()
                .padding(horizontal = if (wide) 32.dp else 16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled while saving, which matches the saving guard inside back.
                IconButton(back, enabled = !s.saving) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                Text(
                    "Fähigkeiten & Zauberbuch",
                    Modifier.weight(1f),
                    color = ink,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            // An empty line is shown until a target is loaded.
            Text(s.target?.name ?: "", color = ink)
            // A null campaign marks the private original; any campaign marks the copy under DM
            // authority.
            Text(
                if (s.target?.campaign == null) "Privates Original"
                else "Unabhängige Kampagnenkopie · DM-Autorität",
                color = ice,
            )
            // One indicator serves both states, shown while loading or saving.
            if (s.loading || s.saving) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // Chips are disabled while saving, so the visible tab cannot change during a save.
            FlowRow(Modifier.fillMaxWidth()) {
                listOf("Zauber", "Fähigkeiten", "Ressourcen", "Aktionen").forEachIndexed { index, label ->
                    FilterChip(
                        selected = tab == index,
                        onClick = { tab = index },
                        label = { Text(label) },
                        enabled = !s.saving,
                    )
                }
            }
            // The weighted column takes the height left under the header and scrolls on its own;
            // the test tag lets UI tests find it.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).testTag("spell-content"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The message is drawn before the book check, so it also appears while no book is
                // loaded.
                s.message?.let { message ->
                    BritenoPanel { Text(message, color = ink) }
                }
                // Copied into a local so the null check smart-casts for the whole block.
                val book = s.book
                if (book != null) {
                    summary()
                    // The equipment toggle exists only when the book carries a preview.
                    book.equipmentPreview?.let { preview ->
                        TextButton({ equipmentOpen = !equipmentOpen }) {
                            Text(if (equipmentOpen) "Ausrüstung ausblenden" else "Ausrüstung anzeigen")
                        }
                        if (equipmentOpen) {
                            EquipmentPreview(preview)
                        }
                    }
                    BritenoPanel {
                        Text("Bekannte Einträge: ${book.known.size}", color = ink)
                        SpellbookModeNotes(book)
                    }
                    when {
                        // Order matters: tabs 3 and 2 are tested before generation, so actions and
                        // resources stay usable while generation is null, and only tabs 0 and 1
                        // fall back to the "being computed" note.
                        tab == 3 -> actions()
                        tab == 2 -> resources()
                        book.generation == null -> BritenoPanel {
                            Text("Der Zauberstand wird noch berechnet.", color = muted)
                        }
                        tab == 1 -> {
                            // Only passive and technique entries count as abilities; spells and
                            // cantrips never appear on this tab.
                            val abilities = book.known.filter { it.kind in setOf("passive", "technique") }
                            if (abilities.isEmpty()) {
                                Text("Keine Fähigkeiten für den aktuellen Charakterstand vorhanden.", color = ink)
                            }
                            // Rows hold two cards when wide and one otherwise; for example, five
                            // abilities on a wide screen become rows of 2, 2 and 1.
                            abilities.chunked(if (wide) 2 else 1).forEach { row ->
                                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    row.forEach { ability ->
                                        BritenoPanel(Modifier.weight(1f)) {
                                            SpellAbilityHeader(ability)
                                        }
                                    }
                                }
                            }
                        }
                        else -> {
                            // Cantrips are listed when allowed or when one is already chosen.
                            val grades = (if (book.cantripAllowed || book.choices.any { it.grade == 0 }) listOf(0)
                            else emptyList()) + (1..4)
                            // Example: with cantripAllowed false and no grade-0 choice, grades is
                            // [1, 2, 3, 4]; an existing grade-0 choice adds 0 even when cantrips
                            // are no longer allowed.
                            grades.forEach { grade ->
                                val chosen = book.choices.filter { it.grade == grade }
                                // Grade 0 takes every cantrip whatever its grade field says, while
                                // spells must match the grade exactly. Anything already among the
                                // choices, matched by ability id, is left out so it appears only
                                // as a chosen summary.
                                val open = book.known.filter { ability ->
                                    (grade == 0 && ability.kind == "cantrip" ||
                                        ability.kind == "spell" && ability.grade == grade) &&
                                        book.choices.none { it.ability.id == ability.id }
                                }
                                // Locking only adds text to the header; open entries are still
                                // listed below it. For example, with book.grades = [1, 2], the
                                // grade 3 header reads "Grad 3 · 0/4 festgelegt · noch gesperrt"
                                // when nothing is chosen.
                                val locked = grade == 0 && !book.cantripAllowed ||
                                    grade != 0 && grade !in book.grades
                                // The count covers only saved choices of this grade, not pending
                                // marks, against the fixed limit of 4 that AbilityOption also
                                // uses.
                                Text(
                                    (if (grade == 0) "Zaubertricks · " else "Grad $grade · ") +
                                        "${chosen.size}/4 festgelegt" +
                                        (if (locked) " · noch gesperrt" else ""),
                                    color = ice,
                                    style = MaterialTheme.typography.titleLarge,
                                )
                                // Saved choices are shown as read-only summaries with no button.
                                chosen.forEach { choice ->
                                    BritenoPanel { ChoiceSummary(choice) }
                                }
                                // The card calls onChoose with the SpellAbility and ignores the id
                                // that AbilityOption passes to its lambda.
                                open.chunked(if (wide) 2 else 1).forEach { row ->
                                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                        row.forEach { ability ->
                                            BritenoPanel(Modifier.weight(1f)) {
                                                AbilityOption(ability, chosen, book, s) { onChoose(ability) }
                                            }
                                        }
                                    }
                                }
                                // The empty note appears only when the grade has neither saved
                                // choices nor open entries.
                                if (chosen.isEmpty() && open.isEmpty()) {
                                    Text("Keine Zauber dieses Grades verfügbar.", color = muted)
                                }
                            }
                            // The reason field and the confirm button exist only on the spells tab
                            // and only while something is marked.
                            if (s.selected.isNotEmpty()) {
                                // Only campaign copies ask for a reason; a private original
                                // confirms without one.
                                if (s.target?.campaign != null) {
                                    OutlinedTextField(
                                        s.reason,
                                        onReason,
                                        Modifier.fillMaxWidth(),
                                        enabled = !s.saving,
                                        label = { Text("Begründung") },
                                    )
                                }
                                // Campaign copies need a reason before the selection can be confirmed.
                                Button(
                                    onConfirm,
                                    enabled = !s.saving && !s.loading && !s.uncertain &&
                                        (s.target?.campaign == null || s.reason.trim().isNotEmpty()),
                                ) {
                                    // The label changes during a save, but the button is also
                                    // disabled then.
                                    Text(if (s.saving) "Wird gespeichert …" else "Auswahl übernehmen")
                                }
                            }
                        }
                    }
                }
                // Drawn outside the tab switch, so the unavailable list appears on every tab
                // whenever the book has entries in it. Its toggle is keyed by the target id and
                // closes when the target changes.
                s.book?.unavailable?.takeIf { it.isNotEmpty() }?.let { unavailable ->
                    var showUnavailable by rememberSaveable(s.target?.id) { mutableStateOf(false) }
                    TextButton({ showUnavailable = !showUnavailable }) {
                        // For example, three collapsed entries give "Nicht verfügbar (3) ▼".
                        Text("Nicht verfügbar (${unavailable.size})" + if (showUnavailable) " ▲" else " ▼")
                    }
                    if (showUnavailable) {
                        unavailable.forEach { spell ->
                            BritenoPanel { LockedEntry(spell) }
                        }
                    }
                }
                // Refresh is blocked while anything is marked, so pending marks cannot be replaced
                // by a reload, and also during loading or saving.
                OutlinedButton(onRefresh, enabled = !s.loading && !s.saving && s.selected.isEmpty()) {
                    Text("Aktualisieren")
                }
                // Bottom space so the last control is not flush with the end of the scroll area.
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Text-button tab strip writing into a shared MutableIntState; a leading dot marks the current
 * tab. The fourth button exists only for campaign copies.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.SpellTabButtons(tab: MutableIntState, spell: SpellState) {
    TextButton(onClick = { tab.intValue = 0 }) { Text(if (tab.intValue == 0) "• Zauberbuch" else "Zauberbuch") }
    TextButton(onClick = { tab.intValue = 1 }) { Text(if (tab.intValue == 1) "• Fähigkeiten" else "Fähigkeiten") }
    TextButton(onClick = { tab.intValue = 2 }) { Text(if (tab.intValue == 2) "• Ressourcen" else "Ressourcen") }
    if (spell.target?.campaign != null) TextButton(onClick = { tab.intValue = 3 }) { Text(if (tab.intValue == 3) "• Einsätze" else "Einsätze") }
}

/**
 * Plain text line placed in a column scope.
 */
@Composable
private fun ColumnScope.SpellPanelText(text: String) {
    Text(text)
}

@Composable
private fun RowScope.EquipmentToggleText(equipmentOpen: MutableState<Boolean>) {
    // Label for an equipment toggle, switching text with the current state.
    Text(if (equipmentOpen.value) "Ausrüstungsformeln schließen" else "Ausrüstungsformeln und Zauberboni anzeigen")
}

/**
 * Flips the given flag in place; composables reading it recompose.
 */
private fun toggleEquipmentOpen(equipmentOpen: MutableState<Boolean>) {
    equipmentOpen.value = !equipmentOpen.value
}

/**
 * Two fixed notes always appear. A third line appears only for the "proposal" or "readonly" modes;
 * any other mode adds nothing.
 */
@Composable
private fun ColumnScope.SpellbookModeNotes(b: Spellbook) {
    Text("Festgelegte Zauber bleiben erhalten. Freie Plätze können ergänzt werden; kein Austausch. Ungültige Auswahlen belegen weiterhin einen Platz.", modifier = Modifier.padding(end = 32.dp))
    Text("Zauberauswahl allein prüft noch keinen Einsatz. Kosten und Voraussetzungen werden getrennt beim bestätigten Einsatz geprüft.", color = muted)
    if (b.mode == "proposal") Text("Ergänzungen werden als begründeter Antrag an den DM gesendet.")
    if (b.mode == "readonly") Text("Archivierter Charakter: schreibgeschützt.")
}

/**
 * Header card for one ability: name, compact rules card and catalogue version.
 */
@Composable
private fun ColumnScope.SpellAbilityHeader(a: SpellAbility) {
    Text(a.name, modifier = Modifier.padding(end = 32.dp), style = MaterialTheme.typography.titleLarge)
    CompactAbility(a)
    Text("Katalogversion ${a.version} · keine Einsatzautomation", color = muted)
}

/**
 * The compact card prefers choice.current, so the newest rules are shown, while the receipt line
 * keeps the version recorded at selection. For example, chosen at version 2 with current version
 * 3, it shows the version 3 rules, "Aktuelle Regelversion 3" and "Auswahlbeleg: Version 2".
 */
@androidx.compose.runtime.Composable
fun androidx.compose.foundation.layout.ColumnScope.ChoiceSummary(choice: SpellChoice) {
    Text(choice.ability.name, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(end = 32.dp))
    Text(if (choice.eligible) "Festgelegt" else "Aktuell nicht einsetzbar", color = ice)
    choice.reason?.let { Text(it) }
    CompactAbility(choice.current ?: choice.ability)
    choice.current?.let { Text("Aktuelle Regelversion ${it.version}", color = muted) }
    // selectedAt is formatted through SessionDate.display.
    Text("Auswahlbeleg: Version ${choice.ability.version} · ${SessionDate.display(choice.selectedAt)}", color = muted)
}

@androidx.compose.runtime.Composable
fun androidx.compose.foundation.layout.ColumnScope.AbilityOption(ability: SpellAbility, chosen: List<SpellChoice>, book: Spellbook, state: SpellState, onChoose: (String) -> Unit) {
    Text(ability.name, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(end = 32.dp)); CompactAbility(ability)
    // Free slots are 4 minus saved choices of this grade; one saved choice gives "3 freie
    // Auswahlplätze", and four or more give the full message. In "readonly" mode the button below
    // is left out entirely; otherwise it is enabled only when not saving, loading or uncertain. It
    // is tagged spell-<id> for tests and passes the ability id to onChoose.
    Text(if (chosen.size >= 4) "Alle vier Plätze dauerhaft belegt. Kein freier Austausch." else "Bekannt, noch nicht ausgewählt · ${4 - chosen.size} freie Auswahlplätze", color = muted)
    // Already marked abilities can always be removed; new ones only if the book still accepts them.
    if (book.mode != "readonly") { val available = !state.saving && !state.loading && !state.uncertain && (ability.id in state.selected || book.canAdd(ability, state.selected)); OutlinedButton({ onChoose(ability.id) }, enabled = available, modifier = Modifier.testTag("spell-${ability.id}")) { Text(if (ability.id in state.selected) "Vormerkung entfernen" else "Ergänzung vormerken") } }
}
/**
 * Flips the show-later flag through the getter and setter below.
 */
private fun toggleShowLater(showLater: MutableState<Boolean>) { setShowLater(showLater, !isShowLater(showLater)) }
/**
 * Only raises the flag; SpellScreen shows the dialog only while a book is loaded.
 */
private fun openReview(confirm: MutableState<Boolean>) { setConfirm(confirm, true) }
/**
 * Ignores dismiss requests while saving, so tapping outside the dialog or pressing back cannot
 * close it mid-save.
 */
private fun closeReview(state: SpellState, confirm: MutableState<Boolean>) { if (!state.saving) setConfirm(confirm, false) }

/**
 * Review label carrying the number of marked entries, for example "Auswahl prüfen (2)".
 */
@androidx.compose.runtime.Composable private fun ReviewButtonLabel(state: SpellState) { Text("Auswahl prüfen (${state.selected.size})") }

/**
 * Small helpers that create, read and write MutableState<Boolean> flags used by the toggles and
 * the confirm dialog.
 */
private fun newShowLaterState(): MutableState<Boolean> { return mutableStateOf(false) }

private fun isShowLater(showLater: MutableState<Boolean>): Boolean { return showLater.value }

private fun setShowLater(showLater: MutableState<Boolean>, value: Boolean) { showLater.value = value }

private fun setConfirm(confirm: MutableState<Boolean>, value: Boolean) { confirm.value = value }

@androidx.compose.runtime.Composable
private fun androidx.compose.foundation.layout.RowScope.LockedToggleLabel(locked: List<LockedSpell>, showLater: MutableState<Boolean>) {
    Text(if (isShowLater(showLater)) "Spätere Freischaltungen schließen" else "Später verfügbar / Voraussetzungen (${locked.size})")
}

@androidx.compose.runtime.Composable
private fun androidx.compose.foundation.layout.ColumnScope.LockedEntry(entry: LockedSpell) {
    Text(entry.ability.name, style = MaterialTheme.typography.titleMedium); Text(entry.reason, color = ice); CompactAbility(entry.ability)
}

@androidx.compose.runtime.Composable
private fun ConfirmTitle(state: SpellState) {
    Text(if (state.book?.mode == "proposal") "Ergänzung beantragen?" else "Zauber dauerhaft festlegen?")
}

// Compact card for a single spell ability: its kind label, its key rule lines,
// and a button that toggles the full rule details.
@Composable
private fun CompactAbility(ability: SpellAbility) {
    // Keyed by id and version, so a new rule version of the same ability opens collapsed again.
    var detailsExpanded by rememberSaveable(ability.id, ability.version) { mutableStateOf(false) }
    // Unknown kinds fall through to the spell label with the ability's grade.
    Text(when (ability.kind) { "cantrip" -> "Zaubertrick"; "technique" -> "Technik"; "passive" -> "Passive Fähigkeit"; else -> "Zauber · Grad ${ability.grade}" }, color = ice)
    // Only sections with these three labels, or labels ending in the opposing saving-throw phrase,
    // are listed; a null ruleDisplay or null sections list shows none.
    ability.ruleDisplay?.sections?.filter { it.label in setOf("Aktionskosten", "Ressourcenverbrauch", "Dein Zauberangriff") || it.label.endsWith("Rettungswurf des Gegenübers") }?.forEach {
        Text("${it.label}: ${it.text}", color = ink)
    }
    // Test tag ability-detail-<id> lets UI tests open one specific card.
    TextButton(onClick = { detailsExpanded = !detailsExpanded }, modifier = Modifier.testTag("ability-detail-${ability.id}")) {
        Text(if (detailsExpanded) "Regeldetails schließen" else "Regeldetails und Originaltext öffnen")
    }
    // The full rule information is composed only while expanded.
    if (detailsExpanded) AbilityRuleInformation(ability)
}

// Lists the selected spells and explains what saving them means for the current mode.
@Composable
private fun SpellSummary(state: SpellState) {
    // Guard repeated here because the dialog condition is checked by the caller.
    if (state.book == null) return
    // Entries come from book.known in its order, not in marking order; a selected id missing from
    // known is not listed. For example, known [A, B, C] with selected {C, A} lists A then C.
    val selectedSpells = state.book.known.filter { it.id in state.selected }
    Column {
        Text(
            selectedSpells.joinToString("\n") { spell ->
                "${spell.name} · ${if (spell.kind == "cantrip") "Zaubertrick" else "Grad ${spell.grade}"}"
            },
        )
        // The closing sentence follows the book mode and matches the dialog title.
        Text(
            if (state.book.mode == "proposal") "Erst die DM-Genehmigung ändert die Kampagnenkopie."
            else "Diese Zauber können anschließend nicht entfernt oder ausgetauscht werden.",
        )
    }
}

/**
 * Clears the flag before calling onSave, because closeReview refuses to dismiss while saving and
 * the dialog would otherwise stay open. Disabled while a save is running.
 */
@Composable
private fun SaveButton(onSave: () -> Unit, state: SpellState, confirm: MutableState<Boolean>) {
    TextButton({
        confirm.value = false
        onSave()
    }, enabled = !state.saving) { saveLabel() }
}

/**
 * Closes the review and keeps every mark and the reason.
 */
@Composable
private fun CancelButton(confirm: MutableState<Boolean>) {
    TextButton({ confirm.value = false }) { cancelLabel() }
}

/**
 * Dismissing the discard prompt keeps the selection and stays on the screen.
 */
private fun dismissDiscard(discard: MutableState<Boolean>) {
    discard.value = false
}

/**
 * Clears the prompt flag first, then leaves through onBack, dropping the pending marks.
 */
@Composable
private fun BackButton(onBack: () -> Unit, discard: MutableState<Boolean>) {
    TextButton({
        discard.value = false
        onBack()
    }) { backLabel() }
}

/**
 * Closes the prompt and leaves the selection untouched.
 */
@Composable
private fun StayButton(discard: MutableState<Boolean>) {
    TextButton({ discard.value = false }) { stayLabel() }
}

// Button labels of the two dialogs.
@Composable
private fun saveLabel() {
    Text("Bestätigen")
}

@Composable
private fun cancelLabel() {
    Text("Abbrechen")
}

@Composable
private fun backLabel() {
    Text("Verwerfen")
}

@Composable
private fun stayLabel() {
    Text("Weiter bearbeiten")
}

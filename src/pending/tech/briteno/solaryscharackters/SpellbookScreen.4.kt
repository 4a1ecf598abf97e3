package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.muted

@androidx.compose.runtime.Composable
fun androidx.compose.foundation.layout.ColumnScope.ChoiceSummary(choice: SpellChoice) {
    Text(choice.ability.name, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(end = 32.dp))
    Text(if (choice.eligible) "Festgelegt" else "Aktuell nicht einsetzbar", color = ice)
    choice.reason?.let { Text(it) }
    // The current rule version is preferred. The ability as recorded at selection is only the
    // fallback when no current version exists.
    CompactAbility50(choice.current ?: choice.ability)
    choice.current?.let { Text("Aktuelle Regelversion ${it.version}", color = muted) }
    // The version recorded at selection stays visible next to any newer current version.
    Text("Auswahlbeleg: Version ${choice.ability.version} · ${SessionDate44.display(choice.selectedAt)}", color = muted)
}

@androidx.compose.runtime.Composable
fun androidx.compose.foundation.layout.ColumnScope.AbilityOption(ability: SpellAbility, chosen: List<SpellChoice>, book: Spellbook, state: SpellState, onChoose: (String) -> Unit) {
    Text(ability.name, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(end = 32.dp)); CompactAbility50(ability)
    // Free slots are four minus those already chosen. For example, with one choice the text reads
    // "3 freie Auswahlplätze", and from four choices on no slots are offered.
    Text(if (chosen.size >= 4) "Alle vier Plätze dauerhaft belegt. Kein freier Austausch." else "Bekannt, noch nicht ausgewählt · ${4 - chosen.size} freie Auswahlplätze", color = muted)
    // Already marked abilities can always be removed; new ones only if the book still accepts them.
    if (book.mode != "readonly") { val available = !state.saving && !state.loading && !state.uncertain && (ability.id in state.selected || book.canAdd(ability, state.selected)); OutlinedButton({ onChoose(ability.id) }, enabled = available, modifier = Modifier.testTag("spell-${ability.id}")) { Text(if (ability.id in state.selected) "Vormerkung entfernen" else "Ergänzung vormerken") } }
}
private fun toggleShowLater(showLater: MutableState<Boolean>) { setShowLater(showLater, !isShowLater(showLater)) }
private fun openReview(confirm: MutableState<Boolean>) { setConfirm(confirm, true) }
/**
 * While a save is running the review stays open, so a second tap can't dismiss it before the save
 * settles.
 */
private fun closeReview(state: SpellState, confirm: MutableState<Boolean>) { if (!state.saving) setConfirm(confirm, false) }

@androidx.compose.runtime.Composable private fun ReviewButtonLabel(state: SpellState) { Text("Auswahl prüfen (${state.selected.size})") }

/**
 * Later unlocks start collapsed.
 */
private fun newShowLaterState(): MutableState<Boolean> { return mutableStateOf(false) }

private fun isShowLater(showLater: MutableState<Boolean>): Boolean { return showLater.value }

private fun setShowLater(showLater: MutableState<Boolean>, value: Boolean) { showLater.value = value }

@androidx.compose.runtime.Composable
private fun androidx.compose.foundation.layout.RowScope.LockedToggleLabel(locked: List<LockedSpell>, showLater: MutableState<Boolean>) {
    Text(if (isShowLater(showLater)) "Spätere Freischaltungen schließen" else "Später verfügbar / Voraussetzungen (${locked.size})")
}

@androidx.compose.runtime.Composable
private fun androidx.compose.foundation.layout.ColumnScope.LockedEntry(entry: LockedSpell) {
    Text(entry.ability.name, style = MaterialTheme.typography.titleMedium); Text(entry.reason, color = ice); CompactAbility50(entry.ability)
}

@androidx.compose.runtime.Composable
private fun ConfirmTitle(state: SpellState) {
    // Only "proposal" mode asks for a request. Every other mode, including no book, is worded as a
    // permanent choice.
    Text(if (state.book?.mode == "proposal") "Ergänzung beantragen?" else "Zauber dauerhaft festlegen?")
}

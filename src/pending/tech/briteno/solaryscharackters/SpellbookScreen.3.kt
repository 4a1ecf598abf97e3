package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.briteno.solaryscharackters.ui.theme.muted

/**
 * FlowRowScope belongs to the experimental layout API, hence the opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.SpellTabButtons(tab: MutableIntState, spell: SpellState) {
    // The selected tab is marked only by a leading bullet in its label, chosen by comparing the
    // tab index.
    TextButton(onClick = { tab.intValue = 0 }) { Text(if (tab.intValue == 0) "• Zauberbuch" else "Zauberbuch") }
    TextButton(onClick = { tab.intValue = 1 }) { Text(if (tab.intValue == 1) "• Fähigkeiten" else "Fähigkeiten") }
    TextButton(onClick = { tab.intValue = 2 }) { Text(if (tab.intValue == 2) "• Ressourcen" else "Ressourcen") }
    // The fourth tab, index 3, is offered only when the target has a campaign; without one the
    // buttons set indices 0 to 2 only.
    if (spell.target?.campaign != null) TextButton(onClick = { tab.intValue = 3 }) { Text(if (tab.intValue == 3) "• Einsätze" else "Einsätze") }
}

@Composable
private fun ColumnScope.SpellPanelText(text: String) {
    Text(text)
}

@Composable
private fun RowScope.EquipmentToggleText(equipmentOpen: MutableState<Boolean>) {
    Text(if (equipmentOpen.value) "Ausrüstungsformeln schließen" else "Ausrüstungsformeln und Zauberboni anzeigen")
}

private fun toggleEquipmentOpen(equipmentOpen: MutableState<Boolean>) {
    // Inverts the stored flag, so EquipmentToggleText switches its label on the next
    // recomposition.
    equipmentOpen.value = !equipmentOpen.value
}

@Composable
private fun ColumnScope.SpellbookModeNotes(b: Spellbook) {
    Text("Festgelegte Zauber bleiben erhalten. Freie Plätze können ergänzt werden; kein Austausch. Ungültige Auswahlen belegen weiterhin einen Platz.", modifier = Modifier.padding(end = 32.dp))
    Text("Zauberauswahl allein prüft noch keinen Einsatz. Kosten und Voraussetzungen werden getrennt beim bestätigten Einsatz geprüft.", color = muted)
    // Mode is compared as a plain string; any value other than "proposal" or "readonly" adds
    // neither note.
    if (b.mode == "proposal") Text("Ergänzungen werden als begründeter Antrag an den DM gesendet.")
    if (b.mode == "readonly") Text("Archivierter Charakter: schreibgeschützt.")
}

@Composable
private fun ColumnScope.SpellAbilityHeader(a: SpellAbility) {
    Text(a.name, modifier = Modifier.padding(end = 32.dp), style = MaterialTheme.typography.titleLarge)
    CompactAbility50(a)
    Text("Katalogversion ${a.version} · keine Einsatzautomation", color = muted)
}

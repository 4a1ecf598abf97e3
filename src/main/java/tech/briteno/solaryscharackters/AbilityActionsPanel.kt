/*
 * Renders the ability-use screen: players request uses of listed options, and a DM approves,
 * rejects, completes or interrupts existing entries. The state `s` is only read here. Every change
 * leaves through the callbacks `onLoad`, `onPage`, `onSubmit`, `onDecide` and `onCharacter`. A
 * shared confirmation dialog runs in player mode when `selected` is set and in DM mode when
 * `chosen` is set. Its confirm button routes the typed note to `onSubmit` or `onDecide`
 * accordingly. Entries are paged in steps of 30 through offsets passed to `onPage`.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted
import tech.briteno.solaryscharackters.ui.theme.panel

@Composable
fun AbilityActionsPanel(s: AbilityActionsState, onLoad: () -> Unit, onPage: (Int) -> Unit, onSubmit: (AbilityOption, String) -> Unit, onDecide: (AbilityActionEntry, String, String) -> Unit, onCharacter: () -> Unit = {}) {
    val keyboard = LocalSoftwareKeyboardController.current
    // All five dialog fields are keyed on `s.target`, so switching target drops an open dialog and
    // its typed note. `selected` (player request) and `chosen` (DM decision on an entry) are kept
    // exclusive: every button that sets one clears the other.
    var selected by remember(s.target) { mutableStateOf<AbilityOption?>(null) }; var chosen by remember(s.target) { mutableStateOf<AbilityActionEntry?>(null) }; var decision by remember(s.target) { mutableStateOf("") }; var note by remember(s.target) { mutableStateOf("") }; var checked by remember(s.target) { mutableStateOf(false) }
    // When the view disappears, the dialog is closed. Note and checkbox keep their values until
    // the next opening button resets them.
    LaunchedEffect(s.view) { if (s.view == null) { selected = null; chosen = null } }
    BritenoPanel {
        Text("Fähigkeitseinsätze", Modifier.padding(end = 32.dp), style = MaterialTheme.typography.titleLarge)
        Text("Ein Antrag verändert nichts. Erst der DM bestätigt Voraussetzungen und Verarbeitung. Nicht aufgeführte Fähigkeiten bleiben manuell.")
        Text("Die App würfelt nicht. Bestätigungen buchen nur belegte Kosten; Heilung und andere Wirkungen werden am Spieltisch bestimmt.", color = muted)
        // Like the other actions, this button is disabled while `s.busy`, which prevents
        // overlapping requests.
        OutlinedButton(onCharacter, enabled = !s.busy) { Text("Im Charakterbogen") }
        s.message?.let { Text(it, color = ice) }
        if (s.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        OutlinedButton(onLoad, enabled = !s.busy) { Text("Laden") }
    }
    s.view?.let { v ->
        if (v.generation == null) Text("Noch kein Regelkatalog veröffentlicht.", color = ink)
        if (v.canRequest) {
            Text("Zulässige Einsätze beantragen", color = ice, style = MaterialTheme.typography.titleLarge)
            if (v.options.isEmpty()) Text("Keine geprüften ausführbaren Profile für diese Auswahl.", color = ink)
            v.options.forEach { o -> BritenoPanel {
                Text(o.name, Modifier.padding(end = 32.dp), style = MaterialTheme.typography.titleLarge); Text(o.costs); Text(o.description)
                Text(if (o.healing) "Was muss ich würfeln? ${o.healingFormula}. Außerhalb der App würfeln; tatsächliche TP im Charakterbogen oder per Änderungsantrag erfassen." else "Nur Kosten/Formelablauf automatisiert. Wirkung manuell.", color = ice)
                // Also disabled while `s.uncertain`. Opening clears `chosen` so the dialog runs in
                // player mode, and resets the note and checkbox from any earlier dialog.
                OutlinedButton({ selected = o; chosen = null; note = ""; checked = false }, enabled = !s.busy && !s.uncertain, modifier = Modifier.testTag("ability-request-${o.id}")) { Text("Beantragen") }
            } }
        }
        Text("Anträge & Verlauf", color = ice, style = MaterialTheme.typography.titleLarge)
        if (v.entries.isEmpty()) Text("Keine Einsatzanträge auf dieser Seite.", color = ink)
        v.entries.forEach { a -> BritenoPanel {
            Text(a.option.name, Modifier.padding(end = 32.dp), style = MaterialTheme.typography.titleLarge); Text(AbilityActionsParser.status(a.status), color = ice)
            Text("Antrag: ${a.note}"); Text(a.option.costs); Text(a.option.description); if (a.outcome.isNotEmpty()) Text(a.outcome); a.history.forEach { Text(it, color = muted) }
            if (v.canDecide) {
                // Status decides which decisions are offered: "pending" gives approve/reject,
                // "started" gives complete/interrupt, and any other status gives no buttons. The
                // first element of each pair becomes the `decision` string later passed to
                // `onDecide`.
                val ops = when (a.status) { "pending" -> listOf("approve" to "Prüfen & bestätigen", "reject" to "Ablehnen"); "started" -> listOf("complete" to "Formel vollenden", "interrupt" to "Formel unterbrechen"); else -> emptyList() }
                // The test tag joins decision id and entry id, for example "ability-reject-"
                // followed by the entry id.
                ops.forEach { (id, label) -> OutlinedButton({ chosen = a; selected = null; decision = id; note = ""; checked = false }, enabled = !s.busy && !s.uncertain, modifier = Modifier.testTag("ability-$id-${a.id}")) { Text(label) } }
            }
        } }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Steps back one page without going below zero. Offset 45 gives 15, and offset 20
            // gives 0.
            if (v.offset > 0) OutlinedButton({ onPage((v.offset - 30).coerceAtLeast(0)) }, enabled = !s.busy) { Text("Neuere Anträge") }
            // A full page of exactly 30 is the only signal that older entries may exist. If the
            // total is a multiple of 30, the next page is empty and shows the empty-page notice.
            if (v.entries.size == 30) OutlinedButton({ onPage(v.offset + 30) }, enabled = !s.busy) { Text("Ältere Anträge") }
        }
    }
    if (selected != null || chosen != null) {
        // The enclosing check guarantees `chosen` is non-null whenever `selected` is null. `dm` is
        // true only when deciding on an existing entry.
        val confirmed = selected ?: chosen!!.option; val dm = chosen != null
        // An empty `onDismissRequest` means outside taps and back do not close the dialog; only
        // Abbrechen or Bestätigen do. Bestätigen needs the checkbox ticked and a non-blank note.
        // It copies and clears both selections before calling back: `onSubmit(option, note)` in
        // player mode, or `onDecide(entry, decision, note)` in DM mode.
        AlertDialog(onDismissRequest = {}, modifier = Modifier.imePadding(), containerColor = panel, titleContentColor = ink, textContentColor = ink,
            title = { Text(if (dm) "DM-Entscheidung bestätigen" else "Einsatzantrag prüfen") },
            text = { Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val manager = LocalFocusManager.current
                Text(confirmed.name, style = MaterialTheme.typography.titleMedium); Text(confirmed.costs)
                Text(if (confirmed.healing) "Heilformel: ${confirmed.healingFormula}. Diese Bestätigung ändert keine TP. Ergebnis anschließend getrennt im Charakterbogen erfassen." else "Ziel und Wirkung werden vom DM manuell beurteilt. Keine automatische Zieländerung.")
                // The prerequisite checklist appears for approve, complete and interrupt
                // decisions, but not for reject.
                if (dm && decision != "reject") Text("Bestätige Ziel, Reichweite, Handlungsfähigkeit, Material sowie erforderliche Treffer-/Rettungswürfe. Die angezeigten Basiskosten müssen unverändert gelten. Ungeklärte Modifikatoren nicht bestätigen.")
                if (!dm) Text("Dieser Antrag verbraucht noch keine Ressourcen.")
                if (confirmed.formula) Text("Während der Formel: keine Bewegung, Aktion, Bonusaktion, Reaktion oder andere Magie. Vollendung im zweiten eigenen Zug. Nach Abbruch ist ein neuer Antrag mit weiterem Slot möglich.")
                // Shown only for the interrupt decision.
                if (decision == "interrupt") Text("Der beim Beginn verbrauchte Grad-IV-Slot wird nicht erstattet.")
                // Each edit keeps at most the first 2,000 characters, so pasted longer text is cut
                // rather than rejected.
                OutlinedTextField(note, { note = it.take(2_000) }, label = { Text(if (dm) "Begründung / Situationsprüfung" else "Ziel / Einsatzbeschreibung") }, enabled = !s.busy, modifier = Modifier.fillMaxWidth().testTag("ability-note"))
                // Ticking the box clears focus and hides the soft keyboard, so the confirm button
                // is no longer covered. Unticking leaves focus as it is.
                Row(verticalAlignment = Alignment.Top) { Checkbox(checked, { checked = it; if (it) { manager.clearFocus(); keyboard?.hide() } }, enabled = !s.busy); Text(if (dm) "Ich bestätige diese Entscheidung und die erforderlichen Voraussetzungen." else "Ich beantrage ausdrücklich diesen Einsatz.", Modifier.weight(1f)) }
            } },
            confirmButton = { TextButton({ keyboard?.hide(); val p = selected; val d = chosen; selected = null; chosen = null; if (p != null) onSubmit(p, note) else d?.let { onDecide(it, decision, note) } }, enabled = !s.busy && checked && note.isNotBlank()) { Text("Bestätigen") } },
            dismissButton = { TextButton({ keyboard?.hide(); selected = null; chosen = null }, enabled = !s.busy) { Text("Abbrechen") } }
        )
    }
}

/*
 * Shows a target's resource state, as parsed from server text, and lets a permitted user confirm
 * long or short rests, a new own turn, or a formula interruption. ResourcePanel keeps the parsed
 * view, a busy flag, a status message and the pending action as Compose state. Reloading parses
 * the output of load through ResourceParser. Confirming writes a command built from the current
 * view and then reloads. Both paths clear the view while they run and pass API errors 401, 403 and
 * 404 to onLost instead of showing a message.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.muted
import tech.briteno.solaryscharackters.ui.theme.panel

@Composable
fun ResourcePanel(
    target: SpellTarget,
    load: suspend () -> String,
    write: suspend (String) -> Unit,
    onLost: (Int) -> Unit,
    onCharacter: () -> Unit = {},
) {
    // Keying on target resets all four states when the target changes. The view starts null and
    // refresh is only called from the reload button, so nothing shows until that button is
    // pressed.
    var view by remember(target) { mutableStateOf<ResourceView?>(null) }
    var busy by remember(target) { mutableStateOf(false) }
    var message by remember(target) { mutableStateOf<String?>(null) }
    var confirm by remember(target) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    fun refresh() {
        // The busy guard stops overlapping loads; only the finally block clears busy again.
        if (busy) return
        busy = true; view = null; scope.launch {
            // A successful load also clears any old message. CancellationException is rethrown so
            // that cancelling the scope is not reported as a failed load.
            try { view = ResourceParser.parse(load()); message = null }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) {
                // For these statuses the message is left as it was, and onLost receives the status
                // code.
                if (error is ApiException && error.status in listOf(401, 403, 404)) onLost(error.status)
                else message = "Ressourcen konnten nicht geladen werden."
            } finally { busy = false }
        }
    }
    fun confirmAction() {
        // The view is captured here because the next steps set view to null before the command is
        // built from it.
        val current = view ?: return
        val action = confirm ?: return
        confirm = null; busy = true; view = null; scope.launch {
            try {
                // Each confirmation generates a new random id, so confirming again sends a command
                // with a different id.
                write(ResourceParser.command(current, action, UUID.randomUUID().toString()))
                // If the write succeeds but this reload fails, the same catch shows the "result
                // unclear" message, because the server state is unknown.
                view = ResourceParser.parse(load())
                message = "Serverstand aktualisiert."
            } catch (error: CancellationException) { throw error }
            catch (error: Exception) {
                if (error is ApiException && error.status in listOf(401, 403, 404)) onLost(error.status)
                else message = "Ergebnis unklar oder Stand geändert. Erst Serverstand laden; nicht blind erneut bestätigen."
            } finally { busy = false }
        }
    }
    BritenoPanel {
        Text("Ressourcen & bestätigte Rasten", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(end = 32.dp))
        Text(if (target.campaign == null) "Belegte Rast- und Zugregeln. Wirkungen werden am Spieltisch angewendet." else "Belegte Rast- und Zugregeln. Unterstützte Fähigkeitseinsätze werden im Tab Einsätze geprüft.", color = muted)
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        message?.let { Text(it) }
        view?.let { s ->
            s.blocked?.let { Text(it, color = ice) }
            // Indexes 0 to 3 of maximum are read, so it needs at least four entries. A null
            // remaining list shows "ungeklärt". For example, level 0 with maximum 1 renders "Grad
            // 1: … / 1 Slot".
            repeat(4) { level -> Text("Grad ${level + 1}: ${s.remaining?.get(level) ?: "ungeklärt"} / ${s.maximum[level]} ${if (s.maximum[level] == 1) "Slot" else "Slots"}") }
            Text("Bestätigter eigener Zug: ${s.turn}")
            Text(s.masterBasis, color = muted)
            HealingInformation(s.healingFormula, s.recordedHp)
            OutlinedButton(onCharacter, enabled = !busy) { Text("Zum Charakterbogen: TP und Heilung erfassen") }
            Text(if (target.campaign == null) "Du trägst den tatsächlichen TP-Stand im vorhandenen Editor ein." else "Nur der DM ändert Kampagnen-TP verbindlich. Spieler verwenden den begründeten Änderungsantrag.", color = muted)
            if (s.formulaActive) Text("Formelzustand: keine Bewegung, Aktion, Bonusaktion, Reaktion oder andere Magie. Bei Konzentrationsverlust unterbrechen; der Slot bleibt verbraucht.", color = ice)
            // The action buttons need both canManage and a non-null generation. Interrupting is
            // offered only while a formula is active, and the short rest button is enabled only
            // when manualHealing is true.
            if (s.canManage && s.generation != null) {
                listOf(
                    "long_rest" to "Lange Rast bestätigen",
                    "short_rest" to "Kurze Rast bestätigen",
                    "new_turn" to "Neuen eigenen Zug bestätigen"
                ).plus(if (s.formulaActive) listOf("interrupt_formula" to "Formelunterbrechung bestätigen") else emptyList())
                    .forEach { (action, label) ->
                        OutlinedButton({ confirm = action }, enabled = !busy && (action != "short_rest" || s.manualHealing)) { Text(label) }
                    }
            } else Text("Verbindliche Änderungen benötigen den zuständigen DM beziehungsweise einen veröffentlichten Regelstand.")
        }
        OutlinedButton({ refresh() }, enabled = !busy) { Text("Serverstand neu laden") }
    }
    // The dialog needs a loaded view because its text and confirmAction read it. confirmAction
    // clears confirm at once, which closes the dialog.
    if (confirm != null && view != null) {
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text("Änderung bestätigen?") },
            text = { Text(when (confirm) {
                "long_rest" -> "Die achtstündige lange Rast ist tatsächlich abgeschlossen. Normale Ressourcen und TP werden nach Regelwerk wiederhergestellt. Ressourcen-Konflikte werden dadurch nicht aufgelöst."
                "short_rest" -> "Die vierstündige kurze Rast ist tatsächlich abgeschlossen. Außerhalb der App würfeln: ${view?.healingFormula}. Diese Bestätigung ändert keine TP und füllt keine Slots auf. Tatsächliche TP anschließend im Charakterbogen eintragen."
                "interrupt_formula" -> "Die Formel wird verbindlich unterbrochen. Keine Sloterstattung. Ein neuer Einsatz benötigt einen neuen Antrag und einen weiteren passenden Slot; verbrauchte Aktionen bleiben verbraucht."
                else -> "Ein neuer eigener Zug beginnt tatsächlich. Das Aktionsbudget wird neu bereitgestellt."
            }) },
            confirmButton = { TextButton(::confirmAction, enabled = !busy) { Text("Bestätigen") } },
            dismissButton = { TextButton({ confirm = null }) { Text("Abbrechen") } },
            containerColor = panel
        )
    }
}

/**
 * Renders the given healing formula and the recorded HP text under fixed headings, and computes
 * nothing.
 */
@Composable
fun HealingInformation(formula: String, recorded: String) {
    Text("Was muss ich würfeln?", color = ice, style = MaterialTheme.typography.titleMedium)
    Text(formula)
    Text("Außerhalb der App würfeln. Keine automatische Heilung.", color = muted)
    Text("Tatsächlich eingetragener Serverstand", color = ice, style = MaterialTheme.typography.titleMedium)
    Text(recorded)
    Text("Der TP-Stand ist kein Würfelergebnis. Heilung wird getrennt im bestehenden Charakterbogen erfasst.", color = muted)
}

/*
 * Shows the server's action budget for one spell target in a panel, loading it through the
 * supplied suspend function. load returns a JSON string, and its action_information and resources
 * objects are held in state and read again on every recomposition. A load starts automatically for
 * each new target and again from the refresh button. Authorization and not-found failures go to
 * onLost instead of the panel.
 */
package tech.briteno.solaryscharackters

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.ice

@Composable
fun ActionSummary(target: SpellTarget, load: suspend () -> String, onLost: (Int) -> Unit, showResources: Boolean = false) {
    // Keyed on target, so a new target starts empty. Only expanded survives configuration changes.
    var data by remember(target) { mutableStateOf<JSONObject?>(null) }
    var resources by remember(target) { mutableStateOf<JSONObject?>(null) }
    var expanded by rememberSaveable(target) { mutableStateOf(false) }
    var busy by remember(target) { mutableStateOf(false) }
    var error by remember(target) { mutableStateOf<String?>(null) }
    // The scope belongs to the composition, so loads launched from it end when ActionSummary
    // leaves the composition.
    val scope = rememberCoroutineScope()
    fun refresh() {
        // Prevents overlapping loads, since the button is only disabled after recomposition.
        if (busy) return
        // Clears the previous state so nothing stale is shown while loading.
        busy = true; data = null; resources = null; error = null
        scope.launch {
            try {
                // optJSONObject gives null for a missing key, so a response without
                // action_information shows the fallback text rather than failing.
                val root = JSONObject(load())
                data = root.optJSONObject("action_information")
                resources = root.optJSONObject("resources")
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a load abandoned on a target change or on
                // leaving the composition is not reported as a load error.
                throw e
            } catch (e: Exception) {
                // A 401, 403 or 404 is passed to onLost instead of being shown; any other failure
                // only sets the message.
                if (e is ApiException && e.status in listOf(401, 403, 404)) onLost(e.status)
                else error = "Aktionsstand konnte nicht geladen werden."
            } finally {
                // Runs after success, failure and cancellation alike, so busy is cleared whatever
                // the outcome.
                busy = false
            }
        }
    }
    // Runs on first composition and again whenever target changes.
    LaunchedEffect(target) { refresh() }

    BritenoPanel {
        Text("Aktionen · letzter geladener Serverstand", style = MaterialTheme.typography.titleMedium)
        // The local copy allows the smart cast. turn, maximum and formula_active are read with
        // getters that require those keys to be present.
        val current = data
        if (current != null) {
            if (expanded) Text("Bestätigter Zug ${current.getInt("turn")}")
            if (!current.isNull("blocked_reason")) Text(current.getString("blocked_reason"), color = ice)
            // A null remaining is shown as text; for example, remaining null with maximum 1 reads
            // "nicht verfügbar / 1".
            Text("Aktionen: ${if (current.isNull("remaining")) "nicht verfügbar" else current.getInt("remaining")} / ${current.getInt("maximum")}")
            Text("Bonusaktion: ${if (current.isNull("bonus_remaining")) "nicht verfügbar" else current.getInt("bonus_remaining")}; " +
                "Reaktion: ${if (current.isNull("reaction_remaining")) "nicht verfügbar" else current.getInt("reaction_remaining")}")
            if (expanded) Text("Bestätigter Serverstand; Auswahlplätze sind keine verfügbaren Zauberslots.")
            if (current.getBoolean("formula_active")) Text("Formelmagie: Vorbereitung läuft. Kein automatischer Abschluss oder Zielschaden.")
        } else Text(if (busy) "Laden …" else error ?: "Aktionsinformationen nicht vom Server geliefert.")
        if (showResources) {
            val ledger = resources
            if (ledger != null) {
                val maximum = ledger.getJSONArray("maximum")
                // remaining may be absent; every grade then reads "nicht initialisiert" against
                // its maximum.
                val remaining = ledger.optJSONArray("remaining")
                Text("Ressourcen · getrennt von Auswahlplätzen", color = ice)
                // Grades 1 to 4 read indices 0..3, so maximum needs at least four entries.
                // Collapsed, grades with maximum 0 are hidden: [2,0,1,0] shows only grades 1 and
                // 3.
                for (i in 0..3) if (expanded || maximum.getInt(i) > 0) Text("Grad ${i + 1}: ${remaining?.getInt(i) ?: "nicht initialisiert"} / ${maximum.getInt(i)} ${if (maximum.getInt(i) == 1) "Slot" else "Slots"}")
                if (!ledger.isNull("blocked_reason")) Text(ledger.getString("blocked_reason"), color = ice)
            }
        }
        // expanded controls the turn line, the slot note, zero-maximum grades and the refresh
        // button.
        TextButton(onClick = { expanded = !expanded }) { Text(if (expanded) "Details einklappen" else "Details anzeigen") }
        // A manual refresh can only be started while the details are expanded.
        if (expanded) TextButton(onClick = ::refresh, enabled = !busy) { Text("Stand aktualisieren") }
    }
}

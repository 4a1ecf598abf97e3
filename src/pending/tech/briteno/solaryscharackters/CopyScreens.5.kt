package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.briteno.solaryscharackters.ui.theme.Muted

/**
 * source holds the id of the selected original, and null means nothing is selected. loading gates
 * every control that can start a copy.
 */
private data class CopyState(
    val loading: Boolean = false,
    val copies: List<BritenoCharacter> = emptyList(),
    val originals: List<BritenoCharacter> = emptyList(),
    val source: String? = null,
    val inventory: Boolean = false,
    val equipment: Boolean = false,
    val archiveLoading: Boolean = false,
    val archive: List<BritenoCharacter> = emptyList(),
    val error: String? = null
)

/**
 * These events are applied through reduceCopyState, which is the only place the loaded lists are
 * replaced.
 */
private sealed interface CopyEvent {
    data class Primary(
        val copies: List<BritenoCharacter>,
        val originals: List<BritenoCharacter>
    ) : CopyEvent

    data object PrimaryFailed : CopyEvent
    data class ArchiveLoaded(val archive: List<BritenoCharacter>) : CopyEvent
}

@Composable
fun CopyScreen(session: BritenoSession, campaignId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Incrementing a token restarts the LaunchedEffect keyed on it. reloadToken drives the primary
    // load and reloadArchiveToken drives the archive load.
    var reloadToken by remember { mutableStateOf(0) }
    var reloadArchiveToken by remember { mutableStateOf(0) }
    var state by remember { mutableStateOf(CopyState(loading = true)) }
    var confirm by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<BritenoCharacter?>(null) }

    // When the key changes, Compose cancels the previous run before starting a new one.
    LaunchedEffect(reloadToken) {
        reduceCopyState(state, CopyEvent.Primary(emptyList(), emptyList()))
        val result = withContext(Dispatchers.IO) {
            val c = BritenoApi.loadCharactersResult(session.backend, session.token!!, campaignId)
            // The originals are requested only if the campaign character load succeeded. A failed
            // result passes straight to the fold below and becomes PrimaryFailed.
            if (c.isFailure) c else BritenoApi.loadOriginalsResult(session.backend, session.token!!)
        }
        state = reduceCopyState(state, result.fold(
            onSuccess = { CopyEvent.Primary(it.copies, it.originals) },
            onFailure = { CopyEvent.PrimaryFailed }
        ))
    }
    LaunchedEffect(reloadArchiveToken, campaignId) {
        state = reduceCopyState(state, CopyEvent.ArchiveLoaded(emptyList()))
        val result = withContext(Dispatchers.IO) {
            BritenoApi.loadArchivedPlayerCharactersResult(session.backend, session.token!!, campaignId)
        }
        // A failed archive load is shown as an empty archive, with no error message.
        state = reduceCopyState(state, CopyEvent.ArchiveLoaded(result.getOrDefault(emptyList())))
    }

    // s is a snapshot for this composition. The click lambdas read it as it was when they were
    // created.
    val s = state
    val enabled = !s.loading
    // Every option change replaces source, inventory and equipment together.
    val onOptions: (String?, Boolean, Boolean) -> Unit = { source, inventory, equipment ->
        state = state.copy(source = source, inventory = inventory, equipment = equipment)
    }

    BritenoPanel(
        title = "Privates Originalzeichen übernehmen",
        subtitle = "Wählt ein eigenes Original; ihr passiver Pool wird privat kopiert",
        session = session,
        onBack = onBack
    ) {
        s.error?.let {
            BritenoPanel {
                Text(it)
            }
        }
        BritenoPanel {
            Text(
                "Privates Original auswählen",
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                "Nur eigene Charaktere. Bereits zugeordnete Originale werden vom Server abgewiesen; verwende dann die vorhandene Kopie.",
            )
            // The empty message is held back while loading, so it does not flash before the list
            // arrives.
            if (s.originals.isEmpty() && !s.loading) {
                Text("Keine eigenen Charaktere verfügbar.")
            }
            // Picking a different original keeps the current inventory and equipment options.
            s.originals.forEach { source ->
                OutlinedButton(
                    onClick = {
                        onOptions(source.id, s.inventory, s.equipment)
                    },
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth()
                ) {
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
                // Because this checkbox is disabled while inventory is off, and unchecking
                // inventory clears equipment, equipment can only be true when inventory is also
                // true.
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
                color = Muted
            )
            Text(
                "Eine neue unabhängige Kampagnenkopie entsteht aus einem anderen eigenen Original. Verstorbene Kopien bleiben im Archiv. Es wird nichts vom verstorbenen Charakter übertragen; gewählte Inventar-/Ausrüstungsoptionen betreffen ausschließlich das neu ausgewählte private Original.",
                color = Muted
            )
            // The confirm handler checks source again and does nothing if it is null.
            Button(
                onClick = { confirm = true },
                enabled = enabled && s.source != null
            ) { Text("Kopie in dieser Kampagne erstellen") }
        }
        if (state.loading) CircularProgressIndicator()
        Text("Toten Slot wiederverwenden", style = MaterialTheme.typography.titleLarge)
        Text("Nur verstorbene Kopien; Archivcharaktere bleiben dauerhaft bei ihrer Kampagne.", color = Muted)
        if (state.archiveLoading) CircularProgressIndicator()
        if (state.archive.isEmpty() && !state.archiveLoading) {
            Text("Keine toten Kopien zum Wiederverwenden gefunden.", color = Muted)
        }
        state.archive.forEach { dead ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(dead.name, style = MaterialTheme.typography.titleMedium)
                    Text("${dead.className()} · ${dead.phase.name.lowercase()}", color = Muted)
                    Text("Gelöschte Kopie wird dauerhaft ohne Wiederherstellung ersetzt.", color = Muted)
                    // Disabled while the primary load or a copy request is running.
                    Button(onClick = { deleting = dead }, enabled = !state.loading, modifier = Modifier.fillMaxWidth().semantics { role = Role.Button; contentDescription = "Gelöschte Kopie ${dead.name} unwiderruflich ersetzen" }) { Text("Unwiderruflich ersetzen") }
                }
            }
        }
    }

    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            text = {
                Text(
                    "Es wird eine neue, dauerhaft unabhängige Kampagnenkopie aus genau dem ausgewählten privaten Original erstellt. Das Original sowie jedes andere Kampagnenlevel bleiben unverändert. Für diesen Schritt ist sowohl für das Original als auch für das Ziel eine ausdrückliche finale Quellenbestätigung erforderlich."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val source = state.source ?: return@TextButton
                    state = state.copy(loading = true)
                    scope.launch {
                        // Loading is set to true before launching, which disables the option
                        // buttons, the checkboxes and the create button while the request runs.
                        val res = withContext(Dispatchers.IO) {
                            // The inventory and equipment options are read from state when the
                            // coroutine runs, not when the button was pressed.
                            BritenoApi.copyCharacterFromOriginalResult(
                                session.backend,
                                session.token!!,
                                campaignId,
                                source,
                                state.inventory,
                                state.equipment
                            )
                        }
                        // On success the dialog is closed, the session's own character is
                        // replaced, and the screen is left.
                        res.onSuccess { c ->
                            confirm = false
                            Session.replaceOwnCharacter(c)
                            onBack()
                        }.onFailure {
                            // On failure the dialog stays open because confirm is still true.
                            // Loading is cleared so the buttons re-enable, and the message appears
                            // in the error panel at the top.
                            state = state.copy(loading = false, error = it.message)
                        }
                    }
                }) { Text("Weiter zur Quellenbestätigung") }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) {
                    Text("Abbrechen")
                }
            }
        )
    }
    deleting?.let { dead ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            text = { Text("Die gelöschte Kopie wird unwiderruflich verworfen. Freigewordene Kopien-Slots bleiben pro Kopie auf zwölf begrenzt, und die Anzahl aktueller Kopien bleibt fünf.") },
            confirmButton = { TextButton(onClick = { deleting = null; reloadToken++; reloadArchiveToken++ }, modifier = Modifier.semantics { role = Role.Button; contentDescription = "Hinweis schließen und Listen aktualisieren" }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { deleting = null }, modifier = Modifier.semantics { role = Role.Button; contentDescription = "Unwiderrufliches Ersetzen abbrechen" }) { Text("Abbrechen") } }
        )
    }
}

/**
 * A successful primary load clears source, inventory and equipment, so a selection never outlives
 * the originals list it was made from. PrimaryFailed only clears loading and keeps the previous
 * lists and selection. ArchiveLoaded touches only the archive fields.
 */
private fun reduceCopyState(state: CopyState, event: CopyEvent): CopyState = when (event) {
    is CopyEvent.Primary -> state.copy(
        loading = false,
        copies = event.copies,
        originals = event.originals,
        source = null,
        inventory = false,
        equipment = false
    )

    CopyEvent.PrimaryFailed -> state.copy(loading = false)
    is CopyEvent.ArchiveLoaded -> state.copy(
        archiveLoading = false,
        archive = event.archive
    )
}

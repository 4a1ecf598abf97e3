package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import tech.briteno.solaryscharackters.ui.theme.amber
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.muted

@Composable
private fun QuestOverview(
    state: QuestState,
    title: String,
    subtitle: String,
    eyebrow: String,
    editor: Boolean,
    onEdit: () -> Unit,
    onPublish: () -> Unit,
    onUnpublish: () -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
) {
    // At 700 dp or wider, fields go two per row and the side padding grows from 16 to 32 dp.
    val wide = LocalConfiguration.current.screenWidthDp >= 700
    var discard by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    BritenoScaffold(
        title = if (editor) "Quest entwerfen" else "Quest",
        subtitle = if (editor) "ADMIN" else null,
        onBack = onBack,
        actions = {
            if (editor) {
                // Saving is offered only while the draft has changes. Editor actions are disabled
                // during a save so a second request cannot start.
                if (state.hasDraftChanges && !state.blocked) {
                    Button(onClick = onEdit, enabled = !state.saving) {
                        Text("Speichern")
                    }
                }
                // Publishing first asks for confirmation through the dialog below instead of
                // calling onPublish directly.
                if (state.hasStoredDraft && !state.blocked) {
                    Button(onClick = { confirm = true }, enabled = !state.saving) {
                        Text("Freigeben")
                    }
                }
                if (state.hasPublications) {
                    TextButton(onClick = onUnpublish, enabled = !state.saving) {
                        Text("Für alle entziehen")
                    }
                }
            } else {
                // Outside the editor, a blocked state disables these actions but still shows them.
                if (state.canEdit) Button(onClick = onEdit, enabled = !state.blocked) { Text("Bearbeiten") }
                if (state.canUnpublish) TextButton(onClick = onUnpublish, enabled = !state.blocked) { Text("Für alle entziehen") }
                if (state.canRemoveVisibility) TextButton(onClick = { discard = true }, enabled = !state.blocked) { Text("Aus Ansicht entfernen") }
            }
        },
    ) { inset ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inset),
            contentPadding = PaddingValues(if (wide) 32.dp else 16.dp, 24.dp, if (wide) 32.dp else 16.dp, 48.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            item {
                BritenoPanel {
                    Text(eyebrow, color = ice)
                    Text(title, style = MaterialTheme.typography.headlineLarge, fontFamily = FontFamily.Serif)
                    Text(subtitle)
                    if (state.recovered) {
                        Text("Entwurf nach Verbindungsabbruch geladen.", color = amber)
                    }
                    // When blocked, the single refresh button here replaces the retry button under
                    // the failure text.
                    if (state.blocked) {
                        Text("Seite neu laden und Serverstand prüfen", color = amber)
                        TextButton(onRefresh) { Text("Aktualisieren") }
                    }
                    state.failure?.let { text ->
                        Text(text, color = amber)
                        if (!state.blocked) {
                            TextButton(onRefresh) { Text("Erneut versuchen") }
                        }
                    }
                }
            }
            // With no draft loaded, an empty map renders no field panels.
            item { QuestFields(state.draft?.fields ?: emptyMap(), wide) }
            // The recipient count is shown only to editors and only when at least one recipient
            // exists.
            if (editor && state.recipients.isNotEmpty()) item {
                BritenoPanel { Text(state.recipients.size.toString() + " Empfänger in dieser Charaktergruppe", color = muted) }
            }
        }
    }
    // Confirming leaves the screen through onBack and keeps no local input.
    if (discard) {
        AlertDialog(
            onDismissRequest = { discard = false },
            confirmButton = { TextButton(onClick = onBack) { Text("Verwerfen") } },
            dismissButton = { TextButton(onClick = { discard = false }) { Text("Abbrechen") } },
            title = { Text("Ungespeicherte Änderungen verwerfen?") },
            text = {
                Text(
                    if (state.blocked) {
                        "Prüfe den Serverstand vor einer neuen Aktion. Lokale Eingaben werden verworfen."
                    } else {
                        "Nicht gespeicherte Eingaben werden verworfen."
                    }
                )
            },
        )
    }
    // The flag is cleared before onPublish runs, so the dialog closes whatever the publish
    // callback does.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    onPublish()
                }) { Text("Freigeben") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Abbrechen") } },
            title = { Text("Revision ${state.draft?.revision} freigeben?") },
            text = {
                Text(
                    "${state.recipients.size} ausgewählte Mitglieder erhalten den angezeigten Entwurfsstand ohne DM-Notizen. Frühere Freigaben dieser Mitglieder werden ersetzt."
                )
            },
        )
    }
}

@Composable
private fun QuestFields(fields: Map<String, String>, wide: Boolean) {
    // Field order follows the map's iteration order. With 5 fields on a wide screen the rows hold
    // 2, 2 and 1 fields.
    fields.entries.chunked(if (wide) 2 else 1).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            row.forEach { (id, value) ->
                BritenoPanel(Modifier.weight(1f)) {
                    // getValue throws for any field id with no entry in questLabels, so every key
                    // in the draft fields needs a label.
                    Text(questLabels.getValue(id), color = ice, style = MaterialTheme.typography.titleMedium)
                    Text(value.ifBlank { "Keine Angabe" })
                    if (id == "possible_rewards") Text("Beschreibung, keine automatische Vergabe", color = muted)
                    if (id == "dm_notes") Text("Privat · wird niemals freigegeben", color = muted)
                }
            }
            // Keeps a lone field in a wide row at half width
            if (wide && row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

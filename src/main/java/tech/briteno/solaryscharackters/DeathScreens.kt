/*
 * Shows the dialog that confirms a character's final death and the read-only archive of dead
 * characters. The caller owns all state: it supplies the typed reason, the saving and uncertain
 * flags and a CopyState, and receives every change back through callbacks. The archive shows
 * either the list of archive rows or the one selected record, depending on whether CopyState holds
 * a selection. The loading, saving and uncertain flags disable the controls that would start
 * another request while one is open or its outcome is unknown.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted

@Composable
fun DeathConfirmation(
    name: String,
    reason: String,
    saving: Boolean = false,
    uncertain: Boolean = false,
    onReason: (String) -> Unit = {},
    onConfirm: () -> Unit = {},
    onCancel: () -> Unit = {}
) {
    // Tapping outside or pressing back only cancels while no save is running, so a started
    // confirmation cannot be dismissed halfway through.
    AlertDialog(
        onDismissRequest = { if (!saving) onCancel() },
        confirmButton = {
            TextButton(
                enabled = !saving && !uncertain && reason.trim().codePointCount(0, reason.trim().length) in 1..2000,
                onClick = onConfirm
            ) {
                // Confirm is enabled only when not saving, the outcome is not uncertain, and the
                // trimmed reason has 1 to 2000 code points. An emoji counts as one code point, and
                // a reason of only spaces trims to 0 and keeps the button off.
                Text("Tod feststellen")
            }
        },
        dismissButton = {
            TextButton(enabled = !saving, onClick = onCancel) { Text("Abbrechen") }
        },
        title = { Text("Endgültigen Tod bestätigen") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                Text(name, style = MaterialTheme.typography.titleLarge)
                Text(deathConsequences)
                // The reason cannot be edited while a save runs or its outcome is unknown, so the
                // text sent is the text shown.
                OutlinedTextField(
                    enabled = !saving && !uncertain,
                    modifier = Modifier.fillMaxWidth(),
                    value = reason,
                    onValueChange = onReason,
                    label = { Text("Endstand, Todesart und Bestätigung") }
                )
                // When the outcome is unknown, the dialog tells the user to check the server
                // instead of confirming again, and the confirm button stays disabled.
                if (uncertain) {
                    Text("Ergebnis unklar. Dialog schließen und Serverstand prüfen; nicht erneut bestätigen.")
                }
            }
        }
    )
}

@Composable
fun DeathArchiveContent(
    s: CopyState,
    wide: Boolean,
    onSelect: (DeathRecord) -> Unit,
    onNew: () -> Unit,
    onResurrect: (String) -> Unit = {}
) {
    // All actions on this screen share one flag, so any pending request or unknown outcome blocks
    // every button.
    val disabled = s.loading || s.saving || s.uncertain
    Text("Totenarchiv", color = ink, style = MaterialTheme.typography.headlineSmall)
    // If the campaign is null, `?.isDm() == true` is false, so the player wording is shown.
    Text(
        if (s.campaign?.isDm() == true) "Kampagnenarchiv der Spielleitung · Spielercharaktere und vorhandene NPCs"
        else "Nur deine eigenen verstorbenen Kampagnencharaktere",
        color = ice
    )
    val selected = s.archiveSelected
    // With no selection the list of rows is shown, otherwise only the detail view of the selected
    // record.
    if (selected == null) {
        // The empty hint waits until loading ends, so it does not flash before rows arrive.
        if (s.archiveRows.isEmpty() && !s.loading) BritenoPanel {
            EmptyState("Keine verstorbenen Figuren im sichtbaren Archiv.", "Endgültiger Tod erscheint hier unverändert.")
        }
        for (row in s.archiveRows) BritenoPanel {
            Text(row.name, style = MaterialTheme.typography.titleLarge)
            Text(
                (if (row.kind == "npc") "NPC" else "Spielercharakter") + if (row.resurrected) " · Todesfall mit Wiederbelebung" else " · Todesfall",
            )
            Text(SessionDate.display(row.declaredAt), color = muted)
            Button(enabled = !disabled, onClick = { onSelect(row) }) {
                Text("Archiv öffnen")
            }
        }
    } else {
        BritenoPanel {
            Text(selected.name, style = MaterialTheme.typography.headlineSmall)
            Text(if (selected.resurrected) "Historischer Todesfall · Wiederbelebung dokumentiert" else "Todesfall · archivierter Zustand nur lesbar", color = ice)
            Text("${SessionDate.display(selected.declaredAt)} · festgestellt durch ${selected.declaredBy}")
            Text(selected.reason)
        }
        // The resurrection data is stored as a raw JSON string and parsed on each composition. It
        // reads created_at and the evidence object's ability, consequences and reason.
        if (selected.resurrected) selected.resurrection?.let { raw ->
            val record = JSONObject(raw)
            val evidence = record.getJSONObject("evidence")
            BritenoPanel {
                Text("Wiederbelebung: ${SessionDate.display(record.getString("created_at"))}")
                Text("Fähigkeit: ${evidence.getString("ability")}")
                Text("Bestätigte Konsequenzen: ${evidence.getString("consequences")}")
                Text(evidence.getString("reason"))
            }
        }
        // Only the DM sees the resurrection entry, and only for records that are not yet
        // resurrected. A record without a subjectVersion gets an explanatory note instead.
        if (s.campaign?.isDm() == true && !selected.resurrected) {
            if (selected.subjectVersion == null) Text(
                "Historischer Archivdatensatz ohne eindeutige Figurenverknüpfung. Keine automatische Wiederbelebungszuordnung.",
                color = muted
            ) else Resurrection(selected.name, !disabled, onResurrect)
        }
        // An NPC record shows its description, and a player record shows its copied character
        // state if it has one.
        if (selected.kind == "npc") BritenoPanel {
            Text("NPC-Archivdatensatz", style = MaterialTheme.typography.titleLarge)
            Text(selected.description.ifBlank { "Keine Beschreibung." })
            Text("Keine vollständige NPC-Verwaltung oder Kampfwerte.", color = muted)
        } else selected.copy?.let { copy ->
            Text("Letzter Kampagnenzustand · Version ${copy.version}", color = ink)
            // In wide layouts the fields are paired per row. For example, 5 fields give rows of 2,
            // 2 and 1, and weight(1f) lets the lone last panel fill its row.
            editorFields.chunked(if (wide) 2 else 1).forEach { rowFields ->
                Row(Modifier, Arrangement.spacedBy(12.dp), Alignment.Top) {
                    for (field in rowFields) BritenoPanel(Modifier.weight(1f)) {
                        Text(field.label, color = muted)
                        // A missing or blank field shows a dash instead of an empty line.
                        Text(copy.fields[field.key].orEmpty().ifBlank { "–" })
                    }
                }
            }
            BritenoPanel {
                Text("Archiviertes Inventar", style = MaterialTheme.typography.titleLarge)
                if (copy.inventory.isEmpty()) Text("Keine kopierten Gegenstände.")
                copy.inventory.forEach {
                    Text("${it.name} × ${it.quantity}")
                    Text(it.description)
                    Text("${it.category} · ${it.condition}")
                }
                // equipmentSlotIds and equipmentSlotLabels are read by the same index. Each slot
                // shows the first archived item assigned to it, or "Frei".
                equipmentSlotIds.forEachIndexed { i, id ->
                    Text("${equipmentSlotLabels[i]}: ${copy.inventory.firstOrNull { it.slot == id }?.name ?: "Frei"}")
                }
            }
        }
    }
    // `== false` needs a non-null campaign, so with no campaign loaded neither DM nor player sees
    // this panel.
    if (s.campaign?.isDm() == false) BritenoPanel {
        Text(newCopyAfterDeath)
        Button(enabled = !disabled, onClick = onNew) { Text("Neue verfügbare Figur wählen") }
    }
}

// Title and hint shown in place of an empty list.
@Composable
private fun EmptyState(title: String, body: String) {
    Text(title, style = MaterialTheme.typography.titleMedium)
    Text(body, color = muted)
}

package tech.briteno.solaryscharackters

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun CopyEventDetails(event: CopyEvent) {
    // Any action value not listed here gets the generic "Änderung" label.
    val title = when (event.action) {
        "request_approved" -> "Antrag genehmigt"
        "request_rejected" -> "Antrag abgelehnt"
        "assigned" -> "Zugeordnet"
        "dm_edit" -> "DM-Bearbeitung"
        "declared_deceased" -> "Endgültiger Tod festgestellt"
        "item_granted" -> "Kampagnengegenstand vergeben"
        else -> "Änderung"
    }
    Text("Version ${event.version} · $title")
    Text("${event.created} · ${event.actor}")
    Text(event.reason)
    Text(copyChangeText(event.changes))
}

@Composable
private fun CopyCampaignButton(copy: CampaignCopy, onSelect: (CampaignCopy) -> Unit, enabled: Boolean) {
    // A missing or null name shows as empty text, but a non-String value under "name" makes the
    // cast throw.
    Text(copy.fields["name"] as String? ?: "", style = MaterialTheme.typography.titleLarge)
    Text("Kampagnenkopie · Version ${copy.version}")
    // Every status other than "deceased" is shown as alive.
    Text(if (copy.status == "deceased") "Endgültig verstorben" else "Lebend")
    Text("Spieler: ${copy.ownerId}")
    Button({ onSelect(copy) }, enabled = enabled) { Text("Auswählen") }
}

/**
 * Every action other than "assign" and "save" is treated as discarding the draft.
 */
@Composable
private fun ConfirmTitle(action: String, state: CopyState) = Text(
    when (action) {
        "assign" -> "Unabhängige Kopie zuordnen?"
        "save" -> if (state.selected?.canEdit == true) "Kopie ändern?" else "Änderungsantrag senden?"
        else -> "Entwurf schließen?"
    },
)

@Composable
private fun ConfirmMessage(action: String, state: CopyState) = Text(
    if (action == "assign") {
        // The source name comes from the originals list by id, so it follows the current selection
        // rather than the copy.
        val source = state.originals.find { it.id == state.source }?.name
        "$source\nDer DM darf die Kampagnenkopie dauerhaft vollständig lesen und bearbeiten, auch nach deinem Austritt. Das private Original bleibt unverändert und privat. Inventar: ${if (state.inventory) "ja" else "nein"}; Ausrüstung: ${if (state.equipment) "ja" else "nein"}. Private Notizen werden nicht kopiert. Eine neue unabhängige Kampagnenkopie entsteht aus einem anderen eigenen Original. Verstorbene Kopien bleiben im Archiv. Es wird nichts vom verstorbenen Charakter übertragen; gewählte Inventar-/Ausrüstungsoptionen betreffen ausschließlich das neu ausgewählte private Original."
    } else if (action == "save") {
        "${if (state.selected?.canEdit == true) "Nur die Kampagnenkopie wird geändert." else "Bis zur DM-Genehmigung bleibt die Kopie unverändert."} Entfernte Inventareinträge werden nur aus der Kopie entfernt.\nBegründung: ${state.draft?.reason}"
    } else "Nicht gesendete Eingaben werden verworfen. Private Daten bleiben unverändert.",
)

// Discarding stays possible even while the other actions are disabled.
@Composable
private fun ConfirmButton(action: String, onAssign: () -> Unit, onSave: () -> Unit, onCancel: () -> Unit, enabled: Boolean, confirm: MutableState<String?>) = TextButton({
    // The dialog state is cleared before the action runs, so the callback starts with no pending
    // confirmation.
    confirm.clearConfirm()
    when (action) {
        "assign" -> onAssign()
        "save" -> onSave()
        else -> onCancel()
    }
}, enabled = enabled || action == "discard") { Text("Bestätigen") }

@Composable
private fun DismissButton(confirm: MutableState<String?>) = TextButton({ confirm.clearConfirm() }) { Text("Zurück") }

@Composable
private fun RemoveItemButton(onItem: (Int, InventoryItem?) -> Unit, index: Int, remove: MutableState<Int?>) {
    TextButton({
        // The removal button passes a null item for this index, then closes the removal prompt.
        onItem(index, null)
        remove.clearRemove()
    }) { Text("Entfernen") }
}

@Composable
private fun CancelRemoveButton(remove: MutableState<Int?>) = TextButton({ remove.clearRemove() }) {
    Text("Abbrechen")
}

// Opens the decision for the proposal as a rejection and starts with an empty reason.
private fun MutableState<Pair<CopyProposal, Boolean>?>.reset(proposal: CopyProposal, reason: MutableState<String>) {
    value = proposal to false
    reason.value = ""
}

private fun MutableState<String?>.clearConfirm() {
    value = null
}

private fun MutableState<Int?>.clearRemove() {
    value = null
}

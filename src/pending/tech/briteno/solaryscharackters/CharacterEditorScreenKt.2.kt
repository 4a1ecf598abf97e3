package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.FieldPanel(field: EditorField, draft: CharacterDraft, onChange: (String, String) -> Unit) {
    EditorInput(field, draft, onChange)
}

// Announces changes of the status area politely to accessibility services.
private fun SemanticsPropertyReceiver.politeLiveRegion() {
    liveRegion = LiveRegionMode.Polite
}

@Composable
private fun Actions(draft: CharacterDraft, leave: () -> Unit, onSave: () -> Unit, modifier: Modifier) {
    // Leaving is blocked while a save runs. When the last save is uncertain, this button keeps the
    // same leave action and only its label changes.
    OutlinedButton(onClick = leave, modifier = modifier.heightIn(min = 48.dp), enabled = !draft.saving) {
        OutlinedButtonLabel(draft)
    }
    // Saving is only possible for new characters or changed existing ones, and not while the last save is unclear.
    Button(
        onClick = onSave,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = !draft.saving && !draft.uncertain && (draft.id == null || draft.dirty)
    ) {
        ButtonLabel(draft)
    }
}

@Composable
private fun RowScope.OutlinedButtonLabel(draft: CharacterDraft) {
    Text(if (draft.uncertain) "Archiv prüfen" else "Abbrechen")
}

@Composable
private fun RowScope.ButtonLabel(draft: CharacterDraft) {
    Text(if (draft.saving) "Speichert …" else "Speichern")
}

/**
 * Clears the confirm flag without calling any close callback.
 */
private fun dismissConfirm(confirm: MutableState<Boolean>) {
    confirm.value = false
}

@Composable
private fun DiscardTitle(draft: CharacterDraft) {
    Text(
        if (draft.uncertain) "Archiv prüfen?"
        else "Änderungen verwerfen?"
    )
}

@Composable
private fun DiscardMessage(draft: CharacterDraft) {
    Text(
        if (draft.uncertain) {
            "Der Server könnte bereits gespeichert haben. Der lokale Entwurf wird geschlossen und die Charakterliste neu geladen. Prüfe dort das Ergebnis, bevor du erneut anlegst oder bearbeitest."
        } else {
            "Deine nicht gespeicherten Eingaben gehen beim Schließen verloren."
        }
    )
}

@Composable
private fun ConfirmDialogActions(confirm: MutableState<Boolean>, onClose: () -> Unit, draft: CharacterDraft) {
    // Keyed on both confirm and onClose, so a newer onClose is never lost to a stale cached
    // lambda. The confirm flag is cleared before the close runs.
    val closeConfirm = remember(confirm, onClose) {
        {
            confirm.value = false
            onClose()
        }
    }
    // Discard and archive share one close callback; only the text depends on draft.uncertain.
    TextButton(onClick = closeConfirm) {
        Text(
            if (draft.uncertain) "Archiv öffnen"
            else "Verwerfen"
        )
    }
}

@Composable
private fun CancelButton(confirm: MutableState<Boolean>) {
    // Only clears the confirm flag, so the draft stays open.
    val hideConfirm = remember(confirm) { { confirm.value = false } }
    TextButton(onClick = hideConfirm) {
        Text("Zurück")
    }
}

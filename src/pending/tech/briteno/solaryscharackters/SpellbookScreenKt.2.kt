package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Lists the selected spells and explains what saving them means for the current mode.
@Composable
private fun SpellSummary(state: SpellState) {
    // Keeps the book's known-spell order rather than selection order. Selected ids with no
    // matching known spell are left out.
    val selectedSpells = state.book.known.filter { it.id in state.selected }
    Column {
        Text(
            selectedSpells.joinToString("\n") { spell ->
                "${spell.name} · ${if (spell.kind == "cantrip") "Zaubertrick" else "Grad ${spell.grade}"}"
            },
        )
        Text(
            if (state.book.mode == "proposal") "Erst die DM-Genehmigung ändert die Kampagnenkopie."
            else "Diese Zauber können anschließend nicht entfernt oder ausgetauscht werden.",
        )
    }
}

@Composable
private fun SaveButton(onSave: () -> Unit, state: SpellState, confirm: MutableState<Boolean>) {
    // Disabled while saving, so a second tap cannot start another save. The confirm dialog closes
    // before onSave runs.
    TextButton({
        confirm.value = false
        onSave()
    }, enabled = !state.saving) { saveLabel() }
}

@Composable
private fun CancelButton(confirm: MutableState<Boolean>) {
    TextButton({ confirm.value = false }) { cancelLabel() }
}

private fun dismissDiscard(discard: MutableState<Boolean>) {
    discard.value = false
}

@Composable
private fun BackButton(onBack: () -> Unit, discard: MutableState<Boolean>) {
    TextButton({
        discard.value = false
        onBack()
    }) { backLabel() }
}

@Composable
private fun StayButton(discard: MutableState<Boolean>) {
    TextButton({ discard.value = false }) { stayLabel() }
}

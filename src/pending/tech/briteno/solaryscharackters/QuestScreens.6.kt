package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import tech.briteno.solaryscharackters.ui.theme.Ice
import tech.briteno.solaryscharackters.ui.theme.Muted

@Composable
private fun RecipientRow(state: QuestState, member: CampaignMember, enabled: Boolean, onToggle: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        val checked = member.id in state.recipients
        // Already selected members stay toggleable; new ones only while fewer than 100 are selected.
        Checkbox(checked = checked, enabled = enabled && (checked || state.recipients.size < 100), onCheckedChange = { onToggle(member.id) }, modifier = Modifier.semantics { contentDescription = "Freigabe für ${member.username}" })
        // Only the exact role "dm" counts as Spielleitung; every other role value is shown as
        // Mitglied.
        Column(Modifier.weight(1f)) { Text(member.username, style = MaterialTheme.typography.titleMedium); Text(if (member.role == "dm") "Spielleitung" else "Mitglied", color = Muted) }
    }
    // Only the first receipt for this member is shown, even if the list holds several; with none,
    // the text below reads "Noch nicht freigegeben".
    val receipt = state.receipts.firstOrNull { it.userId == member.id }
    Text(receipt?.let { "Zuletzt freigegeben: Revision ${it.revision}" } ?: "Noch nicht freigegeben", color = Ice)
    receipt?.let { Text(it.releasedAt, color = Muted) }
}
/**
 * Both labels read the same saving flag, so both show progress text together.
 */
@Composable private fun RowScope.SaveDraftLabel(state: QuestState) { Text(if (state.saving) "Wird gespeichert …" else "Entwurf speichern") }
@Composable private fun RowScope.ReleaseLabel(state: QuestState) { Text(if (state.saving) "Wird freigegeben …" else "Ausgewählte freigeben") }
private fun requestConfirm(confirm: MutableState<Boolean>) { setConfirm(confirm, true) }
private fun hideDiscard(discard: MutableState<Boolean>) { setDiscard(discard, false) }
/**
 * The discard flag is set back to false before onBack runs.
 */
@Composable private fun DiscardButton(onBack: () -> Unit, discard: MutableState<Boolean>) { TextButton(onClick = { setDiscard(discard, false); onBack() }) {
    Text("Verwerfen")
} }
/**
 * Same label as DiscardButton, but this one calls discardChanges and never calls onBack.
 */
@Composable private fun DiscardConfirmButton(discard: MutableState<Boolean>) { TextButton(onClick = { discardChanges(discard) }) {
    Text("Verwerfen")
} }

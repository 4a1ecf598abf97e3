package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import tech.briteno.solaryscharackters.ui.theme.ice

@Composable
private fun PairLabel(p: Pair<String, *>) {
    Text(p.first)
}

@Composable
private fun RowScope.OutlinedSlotLabel(item: CopyItem) {
    // Labels are looked up by position in equipmentSlotIds, so equipmentSlotLabels must list the
    // labels in the same order.
    val label = item.slot?.let { equipmentSlotLabels[equipmentSlotIds.indexOf(it)] }
    Text(label ?: "Nicht ausgerüstet")
}

@Composable
private fun ColumnScope.DropdownMenuContent(
    onItem: (Int, CopyItem) -> Unit,
    i: Int,
    item: CopyItem,
    expanded: MutableState<Boolean>,
    d: CopyDraft,
) {
    // The first entry clears the slot. Every choice also closes the menu.
    DropdownMenuItem(text = { Text("Nicht ausgerüstet") }, onClick = { onItem(i, item.copy(slot = null)); expanded.value = false })
    equipmentSlotIds.forEachIndexed { index, slot ->
        // A slot already held by another item can't be chosen.
        val taken = d.inventory.any { it.id != item.id && it.slot == slot }
        // Matching on id rather than the whole item keeps this item's own current slot selectable.
        DropdownMenuItem(text = { Text(equipmentSlotLabels[index]) }, enabled = !taken, onClick = { onItem(i, item.copy(slot = slot)); expanded.value = false })
    }
}

@Composable
private fun RowScope.ReviewLabel(d: CopyDraft) = Text(if (d.original.canEdit) "Änderungen prüfen" else "Antrag prüfen")

@Composable
private fun ColumnScope.CopyPanelContent(c: CampaignCopy, onEdit: () -> Unit, enabled: Boolean) {
    Text(c.fields["name"] ?: "", style = MaterialTheme.typography.headlineSmall)
    Text("KAMPAGNENKOPIE · Version ${c.version}", color = ice)
    Text("Dauerhafte DM-Autorität. Dies ist nicht das private Original.")
    // Active assignment is checked before status, so an assigned copy shows this line whatever its
    // status.
    Text(if (c.activeAssignment) "Aktiv zugewiesener Spielercharakter" else if (c.status == "living") "Lebend, derzeit nicht aktiv zugewiesen. Keine automatische Ablösung des Ersatzcharakters." else "Todesfall archiviert")
    Text(if (c.ownerActive) "Zugehöriges Mitglied aktiv" else "Mitglied ausgeschieden · DM-Zugriff bleibt erhalten")
    if (c.status == "deceased") Text("Verstorben · bis zur bestätigten Wiederbelebung schreibgeschützt", color = ice)
    // Only living copies offer a button. canEdit takes precedence over canPropose for the label.
    if (c.status == "living" && (c.canEdit || c.canPropose)) Button(onEdit, enabled = enabled) { Text(if (c.canEdit) "Kopie bearbeiten" else "Änderung beantragen") }
}

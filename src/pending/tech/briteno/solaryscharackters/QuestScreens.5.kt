package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.muted

// Helpers that draw the quest screen's error text, empty state,
// list entries, edit field labels and hints, and draft summary.

@Composable
private fun ColumnScope.ErrorAndActions(text: String, state: QuestState, onRefresh: (Boolean) -> Unit, onLeave: () -> Unit) {
    // The assertive live region makes screen readers announce the error at once.
    Text(text, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive }, color = MaterialTheme.colorScheme.error)
    // The list page offers a refresh, disabled while loading. Other pages offer a return to the
    // list, disabled while saving.
    if (state.page == QuestPage.LIST) TextButton(onClick = { onRefresh(false) }, enabled = !state.loading) { Text("Aktualisieren") } else TextButton(onClick = onLeave, enabled = !state.saving) { Text("Liste") }
}

@Composable
private fun ColumnScope.EmptyState(state: QuestState) {
    // A null campaign counts as not DM.
    val dm = state.campaign?.isDm() == true
    Text(if (dm) "Noch keine Entwürfe" else "Noch keine Freigaben", style = MaterialTheme.typography.titleLarge)
    Text(
        if (dm) "Lege eine Quest an. Deine DM-Notizen bleiben privat."
        else "Sobald deine Spielleitung eine Quest mit dir teilt, erscheint sie hier.",
        color = muted,
    )
}

@Composable
private fun ColumnScope.QuestHeader(title: String, label: String, id: String) {
    Text(title, style = MaterialTheme.typography.titleLarge)
    Text(label, color = ice)
    // Ids prefixed "released:" get the player-state wording.
    Text(if (id.startsWith("released:")) "Spielerstand öffnen · Abschluss verwalten" else "Quest öffnen", color = muted)
}

@Composable
private fun fieldLabel(label: String) {
    Text(label)
}

@Composable
private fun fieldHint(state: QuestState, key: String) {
    // A field's validation error replaces its hint. Without one, dm_notes is labeled private,
    // every other field as visible on release, each with its limit from questLimits.
    val text = state.errors[key]
        ?: "${if (key == "dm_notes") "Nur für dich" else "Bei Freigabe sichtbar"} · bis ${questLimits[key]} Zeichen"
    Text(text)
}

@Composable
private fun ColumnScope.DraftSummary(draft: QuestDraft) {
    // getValue throws unless draft.fields holds a "title" entry.
    Text(draft.fields.getValue("title"), style = MaterialTheme.typography.titleLarge)
    Text("Aktueller Entwurf: Revision ${draft.revision}", color = ice)
    Text("Freigabe teilt alle fünf Inhaltsfelder, niemals DM-Notizen. Nicht ausgewählte Mitglieder behalten ihren bisherigen Stand. Ältere Inhalte sind hier nicht abrufbar.", color = muted)
}

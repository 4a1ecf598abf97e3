package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.muted

// Details panel for one life row: its data, actions, notes, history and member relations.
@Composable
private fun ColumnScope.LifeDetails(row: LifeRow, controller: LifeController, busy: Boolean, sState: State<LifeState>) {
    // Falls back from name to title, then to an empty heading.
    val title = row.data["name"] ?: row.data["title"].orEmpty()
    Text(
        "Details · $title",
        style = MaterialTheme.typography.titleLarge
    )
    // Name and title already appear in the heading and description is left out, so they are
    // skipped here.
    row.data.filterKeys {
        it !in listOf("name", "title", "description")

    }.forEach { (key, value) ->
        Text(
            when (key) {
                "date" -> "Datum: ${SessionDate44.display(value)}"

                "completed" -> if (
                    value == "true"
                ) {
                    "Sitzung abgeschlossen"
                } else {
                    "Sitzung noch offen"

                }
                else -> "$key: $value"
            }
        )
    }
    if (sState.value.section == "catalog") {
        Text(
            "Unabhängige Kampagnenkopie; globale Änderungen werden nicht automatisch übernommen. Keine privaten Notizen enthalten."
        )
        if (sState.value.campaign?.isDm == true) {
            Button(
                { lifeRouteDmAction(controller) },
                enabled = !busy && !sState.value.uncertain
            ) { Text("Freiwillig als Spielleitung übernehmen") }
        }
        // Catalog entries stop here, so they never show notes, history, relations or the lifecycle
        // actions.
        return
    }
    // Notes, history and relations exist only for NPCs and sessions
    if (sState.value.section !in listOf("npc", "session")) {
        return
    }
    // Lifecycle actions need a DM viewer, an active row and an active campaign; every action is
    // also disabled while busy or the state is uncertain.
    if (
        sState.value.campaign?.isDm == true && row.status == "active" && sState.value.campaign?.status == "active"
    ) {
        Button(
            { lifeRouteActivateAction(controller) },
            enabled = !busy && !sState.value.uncertain

        ) { Text("Aktivieren") }
        TextButton(
            { lifeRouteCloseAction(controller) },
            enabled = !busy && !sState.value.uncertain
        ) { Text("Schließen") }
        if (sState.value.section == "npc") {
            TextButton(
                { lifeRouteNpcAction(controller) },
                enabled = !busy && !sState.value.uncertain
            ) { Text("NSC töten / gehen lassen") }
            TextButton(
                { lifeRouteNpcSecondAction(controller) },
                enabled = !busy && !sState.value.uncertain
            ) { Text("Nebencharakter erwecken") }
        }
        TextButton(
            { lifeRouteSessionAction(controller) },
            enabled = !busy && !sState.value.uncertain
        ) {
            Text("Sitzung abschließen")
        }
    }
    sState.value.notes.forEach { note ->
        Text(
            note.data["body"].orEmpty()
        )
        // Only a missing shared_body counts as private; an empty shared text still reports a
        // shared version.
        Text(
            if (
                note.data["shared_body"] == null
            ) {
                "Privat"
            } else {
                "Freigegebener Stand vorhanden"
            },
            color = muted
        )
        // Only the exact string "true" allows editing, and only while the row is still active.
        if (note.data["can_edit"] ==
            "true" && row.status == "active"
        ) {
            TextButton(
                { lifeRouteNoteAction(controller, note) },
                enabled = !busy && !sState.value.uncertain
            ) {
                Text(
                    "Freigegebener Stand aktualisieren"
                )
            }
        }
    }
    if (sState.value.history.isNotEmpty()) {
        Text(
            "Freigabeverlauf",
            style = MaterialTheme.typography.titleMedium
        )
        sState.value.history.forEach { item ->
            Text(item.data["body"].orEmpty())
        }
    }
    if (
        sState.value.section == "npc" && sState.value.campaign?.isDm == true && row.status == "active"
    ) {
        Text(
            "Geheime Beziehungen · nur Spielleitung",
            color = ice
        )
        sState.value.members.forEach { member ->
            val saved = sState.value.relations[member.id]?.toString() ?: "Nicht festgelegt"
            Text("${member.username}: gespeichert $saved")
            // Keyed by row and member, so each member gets its own field and switching rows starts
            // with fresh input that survives recreation.
            val state = rememberSaveable(row.id, member.id) {
                createInputState()
            }
            val input = currentInput(state)
            OutlinedTextField(
                input,
                { onInputChange(state, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(lifeRouteMemberLabel(member)) }
            )
            // Save stays disabled until the input parses as a whole number from -5 to 5;
            // non-numeric text gives null, which is never in the range.
            TextButton(
                { lifeRouteMemberSave(state, controller, member) },
                enabled = !busy && !sState.value.uncertain && input
                    .toIntOrNull() in -5..5
            ) { Text("Beziehung speichern") }
        }
    }

}

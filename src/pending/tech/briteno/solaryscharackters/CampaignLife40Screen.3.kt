package tech.briteno.solaryscharackters

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONArray
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.muted

fun selectRecipient(controller: LifeController, member: CampaignMember) {
    controller.recipient(member)
}

@Composable
fun usernameLabel(member: CampaignMember) {
    Text(text = member.username)
}

fun changeBoolean(controller: LifeController, key: String, value: Boolean) {
    // Flags are stored as the strings "true" or "false", which is why the row view compares
    // completed against "true".
    controller.change(key, value.toString())
}

fun changeText(controller: LifeController, key: String, value: String) {
    // Only the "game_days" field is normalized through sessionDaysInput44 before it is stored.
    // Every other key is stored exactly as typed.
    controller.change(key, if (key == "game_days") sessionDaysInput44(value) else value)
}

@Composable
fun labelText(labels: Map<String, String>, key: String) {
    // A missing label falls back to the raw key.
    Text(text = labels[key] ?: key)
}

fun showConfirmSave(dialog: MutableState<Boolean>) {
    dialog.value = true
}

fun discardOrConfirm(controller: LifeController, state: State<LifeState>, discard: MutableState<Boolean>) {
    // With unsaved changes, this only raises the confirmation flag. Discarding happens right away
    // only when nothing is dirty.
    if (state.value.dirty) {
        discard.value = true
    } else {
        controller.discard()
    }
}

fun startEdit(controller: LifeController) {
    controller.edit(true)
}

@Composable
fun saveButtonLabel(state: State<LifeState>) {
    Text(text = if (state.value.section == "npc") "NPC erstellen" else "Sitzung erstellen")
}

fun recipientButtonClick(controller: LifeController, member: CampaignMember) {
    controller.recipient(member)
}

@Composable
fun recipientLabel(member: CampaignMember) {
    Text(text = member.username)
}

// Renders one campaign entry according to the currently selected section.
@Composable
fun rowContent(
    row: LifeRow,
    controller: LifeController,
    loading: Boolean,
    state: State<LifeState>,
) {
    val uncertain = state.value.uncertain
    val myId = state.value.myId

    if (state.value.section == "group") {
        Text(
            text = "Kampagnengruppe · ${row.data["sender_name"]}",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(row.data["body"].orEmpty())
        Text(text = SessionDate44.display(row.data["created_at"].orEmpty()), color = muted)
    } else if (state.value.section == "messages") {
        Text(
            text = "${row.data["sender_name"]} → ${row.data["recipient_name"]}",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(text = SessionDate44.display(row.data["created_at"].orEmpty()), color = muted)
        Text(row.data["body"].orEmpty())
        Text(
            text = when {
                row.status == "read" -> "Gelesen"
                row.data["recipient_id"] == myId -> "Ungelesen"
                else -> "Auf dem Server gespeichert"
            },
            color = ice,
        )
        // Only the recipient of an unread message gets the button. It is disabled while loading or
        // uncertain.
        if (row.data["recipient_id"] == myId && row.status != "read") {
            TextButton(
                onClick = { controller.read(row) },
                enabled = !loading && !uncertain,
            ) { Text("Als gelesen markieren") }
        }
    } else if (state.value.section == "shared") {
        Text(
            text = row.data["name"].orEmpty(),
            style = MaterialTheme.typography.titleLarge,
        )
        // A row without notes shows none. Malformed JSON, or an element without an object "body",
        // throws here.
        val notes = JSONArray(row.data["notes"] ?: "[]")
        for (index in 0 until notes.length()) {
            Text(notes.getJSONObject(index).getString("body"))
        }
    } else {
        Text(
            text = row.data["name"] ?: row.data["title"].orEmpty(),
            style = MaterialTheme.typography.titleLarge,
        )
        Text(row.data["description"].orEmpty(), color = muted)
        row.data["date"]?.let { Text(text = SessionDate44.display(it), color = ice) }
        Text(
            text = when {
                row.data["completed"] == "true" -> "Abgeschlossen"
                row.status == "deceased" -> "Endgültig verstorben"
                row.status == "archived" -> "Archiviert"
                else -> "Version ${row.version}"
            },
            color = ice,
        )
        TextButton(
            onClick = { controller.select(row) },
            enabled = !loading && !state.value.dirty,
        ) { Text("Öffnen und bearbeiten") }
    }
}

fun reloadClick(controller: LifeController) {
    controller.reload(true)
}

package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import tech.briteno.solaryscharackters.ui.theme.muted

// Helpers used below, declared elsewhere in this file:
//   fun lifeState(state: State<LifeState>): LifeState
//   fun selectMember(controller: LifeController, member: CampaignMember)
//   fun RowScope.MemberButtonLabel(member: CampaignMember)
//   fun setSharedFlag(controller: LifeController, key: String, checked: Boolean)
//   fun setFieldValue(controller: LifeController, key: String, value: String)
//   fun FieldLabel(labels: Map<String, String>, key: String)
//   fun markConfirmSave(confirmSave: MutableState<Boolean>)
//   fun discardChanges(controller: LifeController, state: State<LifeState>, discard: MutableState<Boolean>)

// Panel content for editing the pending entry: recipient choice, field editors, save and discard.
@Composable
private fun ColumnScope.LifeEditPanel(
    s: State<LifeState>,
    controller: LifeController,
    busy: Boolean,
    confirmSave: MutableState<Boolean>,
    discard: MutableState<Boolean>
) {
    Text(
        if (lifeState(s).pending == "note") "Notiz bearbeiten"
        else if (lifeState(s).pending == "group") "Rundnachricht an die Kampagne"
        else if (lifeState(s).pending == "message") "Private Nachricht"
        else "Eintrag bearbeiten",
        style = MaterialTheme.typography.titleLarge
    )
    if (lifeState(s).pending == "message") {
        Text("Empfänger: " + (lifeState(s).recipient?.username ?: "Bitte auswählen"))
        // With no members listed, no recipient can be chosen, so a private message cannot be
        // saved.
        if (lifeState(s).members.isEmpty()) {
            Text(
                "Keine weiteren aktiven Mitglieder. Eine private Nachricht benötigt einen Empfänger.",
                color = muted
            )
        }
        for (member in lifeState(s).members) {
            OutlinedButton(onClick = { selectMember(controller, member) }, enabled = !busy) {
                MemberButtonLabel(member)
            }
        }
    }
    val labels = mapOf(
        "game_days" to "Spieltage dieser Sitzung, z. B. 1, 2",
        "background" to "Hintergrund / Geschichte",
        "personality" to "Persönlichkeit",
        "emotions" to "Emotionale Aspekte",
        "motivation" to "Motivation",
        "relationships" to "Erzählerische Beziehungen",
        "story_hooks" to "Story-Hooks",
        "name" to "Name",
        "title" to "Titel",
        "description" to "Beschreibung",
        "date" to "Datum und Uhrzeit (TT.MM.JJJJ HH:MM)",
        "body" to "Text",
        "strength" to "Stärke",
        "dexterity" to "Geschicklichkeit",
        "constitution" to "Konstitution",
        "intelligence" to "Intelligenz",
        "wisdom" to "Weisheit",
        "charisma" to "Charisma",
        "hp_current" to "Aktuelle TP",
        "hp_max" to "Maximale TP"
    )
    // Throws if no entry is loaded; the panel is only meant to show while an edit has its fields.
    val fields = lifeState(s).fields!!
    val keys = fields.keys.toMutableList()
    // Session records always offer a game-days editor, even when the entry has no such key yet.
    if (lifeState(s).pending == "record" && lifeState(s).section == "session" && !keys.contains("game_days")) {
        keys.add("game_days")
    }
    // NPC records always get the full sheet editors. The filter skips keys the entry already has,
    // so nothing is edited twice and stored keys keep their place ahead of the added ones.
    if (lifeState(s).pending == "record" && lifeState(s).section == "npc") {
        keys.addAll(
            listOf(
                "background", "personality", "emotions", "motivation", "relationships", "story_hooks",
                "strength", "dexterity", "constitution", "intelligence", "wisdom", "charisma",
                "hp_current", "hp_max"
            ).filter { !keys.contains(it) }
        )
    }
    for (key in keys) {
        // These two keys are flags stored as text; only the exact value "true" shows as checked.
        if (listOf("completed", "publish").contains(key)) {
            Row {
                Checkbox(
                    checked = fields[key] == "true",
                    onCheckedChange = { setSharedFlag(controller, key, it) },
                    enabled = !busy
                )
                Text(
                    if (key == "completed") "Sitzung abgeschlossen"
                    else "Diesen Text ausdrücklich für Mitglieder freigeben"
                )
            }
        } else {
            // A missing game_days value is read as "[]", an empty list. Any other missing key
            // shows as an empty field.
            OutlinedTextField(
                value = if (key == "date") SessionDate44.display(fields[key] ?: "")
                else if (key == "game_days") sessionDaysText44(fields[key] ?: "[]")
                else fields[key] ?: "",
                onValueChange = { setFieldValue(controller, key, it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { FieldLabel(labels, key) }
            )
        }
    }
    if (lifeState(s).pending == "record" && lifeState(s).section == "npc") {
        Text(
            "Diese Bogenfelder sind zunächst nur für die Spielleitung sichtbar. Bei ausdrücklicher globaler Veröffentlichung werden sie Teil des veröffentlichten NPCs. Vertrauliche DM-Inhalte gehören in die getrennten privaten Notizen.",
            color = muted
        )
    }
    if (lifeState(s).pending == "note") {
        Text(
            "Private Änderungen ersetzen den freigegebenen Stand erst nach erneuter ausdrücklicher Freigabe. Private Notizen gehen nicht an einen neuen DM.",
            color = muted
        )
    }
    Row {
        // Save stays off while busy, while the state is uncertain, and for a private message until
        // a recipient is picked. A click only raises the confirmation flag; the save itself
        // happens elsewhere.
        Button(
            onClick = { markConfirmSave(confirmSave) },
            enabled = !busy && !lifeState(s).uncertain &&
                (lifeState(s).pending != "message" || lifeState(s).recipient != null)
        ) {
            Text("Speichern")
        }
        // Discard is gated only on busy, so changes can be dropped even while the state is
        // uncertain.
        TextButton(onClick = { discardChanges(controller, s, discard) }, enabled = !busy) {
            Text("Verwerfen")
        }
    }
}

package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// This file shows one part of the screen's top-level functions. This part holds the
// life-route action handlers, the text-state helpers, the dialog buttons, the member line
// and the scrollable content.
private fun LifeController.prepareImport() = prepare("import")

private fun LifeController.startEdit() = edit()

private fun LifeController.prepareArchive() = prepare("archive")

private fun LifeController.preparePublish() = prepare("publish")

private fun LifeController.prepareDeath() = prepare("death")

private fun LifeController.startNote() = note()

private fun LifeController.startNote(row: LifeRow) = note(row)

@Composable
private fun newTextState(): MutableState<String> = remember { mutableStateOf("") }

private var MutableState<String>.text: String
    get() = value
    set(next) {
        value = next
    }

private fun MutableState<String>.updateText(next: String) {
    text = next
}

@Composable
private fun memberLine(member: CampaignMember) = Text("${member.username}: Stufe −5 bis +5")

// Non-numeric input is ignored.
private fun MutableState<String>.applyRelationship(controller: LifeController, member: CampaignMember) {
    // Empty text or digits beyond the Int range also give null, so relationship is not called
    // then.
    text.toIntOrNull()?.let { controller.relationship(member, it) }
}

private fun closeDiscard(discard: MutableState<Boolean>) {
    discard.value = false
}

@Composable
private fun discardButton(discard: MutableState<Boolean>) = TextButton({ discard.value = false }) {
    Text(Texts.DiscardDescription)
}

/**
 * The flag is cleared before discard runs, so the dialog is already closed even if discard throws.
 */
@Composable
private fun discardConfirmButton(
    discard: MutableState<Boolean>,
    controller: LifeController,
) = TextButton({ discard.value = false
    controller.discard() }) { Text(Texts.DiscardDescription) }

private fun closeConfirmSave(confirmSave: MutableState<Boolean>) {
    confirmSave.value = false
}

/**
 * The flag is cleared before save runs, so the dialog is already closed even if save throws.
 */
@Composable
private fun saveButton(
    confirmSave: MutableState<Boolean>,
    controller: LifeController,
) = TextButton({ confirmSave.value = false
    controller.save() }) { Text("Speichern bestätigen") }

@Composable
private fun saveDismissButton(confirmSave: MutableState<Boolean>) = TextButton({ confirmSave.value = false }) {
    Text("Abbrechen")
}

@Composable
private fun lifeContent(state: State<LifeState>) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // Shown only while pending is exactly "group", warning that the message reaches every
        // currently active member, DM included.
        if (state.value.pending == "group") {
            Text(
                "Diese Rundnachricht wird für alle jetzt aktiven Mitglieder dieser Kampagne einschließlich DM sichtbar. Keine private Nachricht."
            )
        }
        // Null fields render nothing. Only "date" and "completed" are reformatted; any other key
        // prints raw as "key: value".
        state.value.fields?.forEach { (key, value) ->
            Text(
                when (key) {
                    "date" -> "Datum: " + SessionDate44.display(value)
                    "completed" -> if (value == "true") "Sitzung abgeschlossen" else "Sitzung noch offen"
                    else -> "$key: $value"
                }
            )
        }
        // The notice needs the value to be exactly "true". Any other value, a missing key or null
        // fields hides it.
        if (state.value.fields?.get("publish") == "true") {
            Text("Dieser Text wird für aktive Kampagnenmitglieder sichtbar.")
        }
        state.value.recipient?.let { Text("Empfänger: ${it.username}") }
    }
}

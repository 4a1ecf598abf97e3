/*
 * Turns a character draft into a hit-point guide and lets the user confirm an HP maximum rolled
 * outside the app. hpGuide reads class, specialization, KON, level, earlier HP and armor training
 * from the draft's string maps and returns null whenever one of them is missing or does not fit.
 * HpDevelopment rebuilds the guide on every recomposition, passes the typed roll through
 * HpGuide.total and asks for confirmation in a dialog. Only then does it write back through
 * change. Nothing is rolled or saved here. The values only reach the draft.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import kotlin.math.max
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.muted

/**
 * Builds the ordinary 4.5 available-HP guide only after the required progression facts are contiguous.
 * Class/specialization determine the die; valid armor history adds one class step with a d12 ceiling;
 * non-contiguous progression deliberately disables the guided development instead of guessing from HP.
 */
fun hpGuide(draft: CharacterDraft): HpGuide? {
    // Every fact comes from the draft's string values. Any missing key ends the guide with null.
    val clazz = draft.values["class_name"] ?: return null
    val specialization = draft.values["specialization"] ?: return null
    // An unknown class gives an empty list through orEmpty, so no specialization can match it.
    if (specialization !in editorClasses[clazz].orEmpty()) return null
    // A KON or level that is not a number also yields no guide.
    val constitution = draft.values["constitution"]?.toIntOrNull() ?: return null
    val level = draft.values["level"]?.toIntOrNull() ?: return null
    // The original level only matters for a saved draft. For a new draft it may be null.
    val originalLevel = draft.original["level"]?.toIntOrNull()
    // A new draft must be at level 1. A saved one must be exactly one level above its original.
    val onePrivateStep = if (draft.id == null) {
        level == 1
    } else {
        originalLevel != null && level == originalLevel + 1
    }
    if (!onePrivateStep) return null
    // A new character starts from 0. For example, d10 with KON 14 gives modifier 2, and a roll of
    // 11 gives 0 + 13 = 13.
    val existingMax = if (draft.id == null) {
        0
    } else {
        // A saved draft whose original hp_max is missing or not a number gets no guide.
        draft.original["hp_max"]?.toIntOrNull() ?: return null
    }
    val armorSteps = draft.values["training"]?.ifBlank { null }?.let {
        // Blank training means 0 armor steps. Unparsable JSON or a missing key disables the guide
        // instead of defaulting.
        runCatching { JSONObject(it).getInt("armor_steps") }.getOrNull() ?: return null
    } ?: 0
    // The base is 1 for Krieger, Waldläufer and a Priester with the Justiziar specialization. Any
    // other Priester gets 0.
    val classBase = if (clazz in listOf("Krieger", "Waldläufer") || (clazz == "Priester" && specialization == "Justiziar")) 1 else 0
    // The die is indexed by class base plus armor steps into 8, 10, 12. Krieger with one armor
    // step gives index 2, a d12. An index of 3 or more, or a negative one, yields no guide rather
    // than a clamped die.
    val die = listOf(8, 10, 12).getOrNull(classBase + armorSteps) ?: return null
    // floorDiv rounds toward negative infinity, so KON 9 gives -1 where plain division would give
    // 0.
    return HpGuide(die, Math.floorDiv(constitution - 10, 2), existingMax, level)
}

/**
 * The editor offers an explicitly confirmed offline-roll adoption rather than calculating and persisting
 * a random result silently.
 */
@Composable
fun HpDevelopment(draft: CharacterDraft, change: (String, String) -> Unit) {
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // HpGuide is a data class, so the remember keys below reset only when one of its four values
    // actually changes.
    val guide = hpGuide(draft)
    // Keyed on guide, so the entry and dialog reset whenever the derived guide changes.
    var rollResult by remember(guide) { mutableStateOf("") }
    var confirm by remember(guide) { mutableStateOf(false) }
    Text("Geführte TP-Ergebnisaufnahme", style = MaterialTheme.typography.titleMedium)
    if (guide == null) {
        Text("Für die Erstellung auf Level 1 oder einen einzelnen privaten Levelaufstieg zuerst Klasse, Spezialisierung, KON und gültige Rüstungsausbildung festlegen. Bestehende oder mehrstufige TP-Stände werden nicht rückwirkend berechnet.", color = muted)
        return
    }
    // This is null for text that is not a number or for a roll the guide rejects. Example with d8,
    // KON 12 and base 20: a roll of 9 gives 20 + 10 = 30, a roll of 1 gives null.
    val adopted = rollResult.toIntOrNull()?.let(guide::total)
    Text("Außerhalb der App würfeln: ${guide.formula}. Level ${guide.level}.", color = ice)
    // Input is locked while the draft is saving or uncertain, the same rule the confirm button
    // follows.
    OutlinedTextField(rollResult, { rollResult = it }, enabled = !draft.saving && !draft.uncertain, label = { Text("2W10- bzw. W-Ergebnis") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    Text(adopted?.let { "Bestätigtes TP-Maximum danach: $it. ${if (draft.id == null) "Der neue Charakter beginnt mit diesem ausdrücklich bestätigten TP-Wert." else "Aktuelle TP bleiben unverändert; keine Heilung."}" } ?: "Zwei gültige Würfelergebnisse addieren. Ergebnisse unter 1 TP benötigen eine gesonderte Regelklärung.")
    OutlinedButton({
        // The keyboard is hidden and focus cleared before the dialog opens, so the field no longer
        // takes input behind it.
        keyboard?.hide()
        focus.clearFocus()
        confirm = true
    }, enabled = adopted != null && !draft.saving && !draft.uncertain) { Text("TP-Maximum bestätigen") }
    if (confirm) {
        // Confirming writes hp_max, and for a new character also hp_current. A saved character
        // keeps its current HP. Both dialog buttons close it.
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = { TextButton({ adopted?.let { change("hp_max", it.toString()); if (draft.id == null) change("hp_current", it.toString()) }; confirm = false }) { Text("Übernehmen") } },
            dismissButton = { TextButton({ confirm = false }) { Text("Abbrechen") } },
            title = { Text("TP-Maximum übernehmen?") },
            text = { Text("${guide.formula}, Würfelsumme $rollResult: maximale TP $adopted. Die Änderung wird erst mit dem Charakter gespeichert. Kein automatischer Würfelwurf.") }
        )
    }
}

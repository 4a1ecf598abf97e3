/*
 * Collects a resurrection record for one character in a dialog and hands it on as JSON text.
 * resurrectionFields defines the inputs, and Resurrection keeps the open, review and value state
 * for that name. Values that pass the checks move from editing to a read-only review before
 * onConfirm receives them. The enabled flag controls opening, dismissing, going back and
 * confirming. While it is false, an open dialog cannot be closed by the user.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.json.JSONObject

/**
 * Insertion order sets the order of inputs and review lines, and the keys are also the JSON keys.
 */
val resurrectionFields = linkedMapOf(
    "ability" to "Verwendete Fähigkeit und Regelquelle",
    "body" to "Körper: bestätigte Voraussetzung",
    "time_window" to "Bestätigtes Zeitfenster",
    "materials" to "Bestätigte Materialien / Kosten",
    "consequences" to "Bestätigte klassenspezifische Konsequenzen",
    "reason" to "Begründung",
)

/**
 * Confirming takes two presses: the first switches to a read-only review, and the second passes
 * all fields as one JSON object to onConfirm. Entered values stay after confirming, so reopening
 * the dialog shows them again.
 */
@Composable
fun Resurrection(name: String, enabled: Boolean, onConfirm: (String) -> Unit) {
    // Keyed on name, so switching to another character closes the dialog and clears its input.
    var opened by remember(name) { mutableStateOf(false) }
    // review switches the same dialog between inputs and read-only lines. Zurück only clears
    // review, so the typed values stay.
    var review by remember(name) { mutableStateOf(false) }
    // Every key starts as an empty string, so values.getValue never fails. The map is replaced as
    // a whole on each keystroke.
    var values by remember(name) { mutableStateOf(resurrectionFields.keys.associateWith { "" }) }
    // This button only opens the dialog and leaves review and values as they were.
    OutlinedButton(onClick = { opened = true }, enabled = enabled) { Text("Wiederbelebung") }
    if (opened) AlertDialog(
        onDismissRequest = { if (enabled) opened = false },
        confirmButton = {
            TextButton(
                // every field must be non-blank and within its length limit
                enabled = enabled && values.all { (k, v) ->
                    val limit = when (k) { "ability" -> 500; "consequences", "reason" -> 2000; else -> 1000 }
                    // The limit counts trimmed text, so whitespace-only input fails, yet the
                    // untrimmed value is what gets sent. For "ability", 500 characters with extra
                    // surrounding spaces still passes.
                    v.trim().length in 1..limit
                },
                onClick = {
                    if (review) { onConfirm(JSONObject(values).toString()); opened = false; review = false } else { review = true }
                },
            ) { Text(if (review) "Wiederbelebung verbindlich bestätigen" else "Angaben prüfen") }
        },
        dismissButton = { TextButton(enabled = enabled, onClick = { if (review) review = false else opened = false }) { Text(if (review) "Zurück" else "Abbrechen") } },
        title = { Text(if (review) "Wiederbelebung bestätigen: $name" else "Wiederbelebung: $name") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The rules text is shown the same way while editing and during review.
                Text("Masterregelwerk §20: Körper erforderlich. Zeitfenster und Materialien gemäß konkreter Fähigkeit. Die Konsequenz trägt der Anwender: Lichtpriester 2 Tage ohne Magie; Druide 10 Lebensjahre; Blutmagier einmal im Leben mit Seelenbindung; Ahnenrufer handelt grundsätzlich nicht so. Keine automatische Heilung, Kostenbuchung oder Würfel.")
                // Shown in both modes, next to the rules text above.
                Text("Dieselbe Figur bleibt erhalten. Der Todesfall wird nicht entfernt. Ein aktiver Ersatzcharakter wird nicht verdrängt.")
                // Runs in map order. In review, each line shows the label and the untrimmed value
                // as it will be sent.
                resurrectionFields.forEach { (k, label) ->
                    if (review) Text("$label: ${values[k]}") else OutlinedTextField(values.getValue(k), { v -> values = values + (k to v) }, modifier = Modifier.fillMaxWidth(), enabled = enabled, label = { Text(label) })
                }
            }
        },
    )
}

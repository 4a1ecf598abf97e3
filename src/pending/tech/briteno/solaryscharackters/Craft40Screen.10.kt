package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

// Craft route screen: shows the pending server request for the selected target and lets the
// user discard the current draft.
@Composable
fun CraftRoute(controller: CraftController) {
    val t = controller.target
    if (t == null) {
        Text("Kein Ziel ausgewählt.")
        return
    }
    // This state exists only while a target is selected; if the target becomes null, the early
    // return drops it and the flag restarts as false.
    var discard by remember { mutableStateOf(false) }

    Column {
        TextButton(onClick = { discard = true }) { Text("Entwurf verwerfen") }
    }

    val pending = controller.pending
    if (pending != null) {
        val path = pending.path
        val body = pending.body
        // Tapping outside the dialog calls controller.dismiss(), the same as the cancel button, so
        // the request is never confirmed implicitly.
        AlertDialog(
            onDismissRequest = { controller.dismiss() },
            confirmButton = { TextButton(onClick = { controller.confirm() }) { Text("Bestätigen") } },
            dismissButton = { TextButton(onClick = { controller.dismiss() }) { Text("Abbrechen") } },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // t is a local val, so its non-null smart cast still holds inside the dialog
                    // lambda.
                    Text(t.name)
                    // Description of the request, chosen by its endpoint path
                    Text(
                        when {
                            path == "/materials" -> "Quelle, Zustand und eine Quelleinheit je Besitzstück verbindlich zuordnen."
                            path == "/profession" -> "Einmalige Berufswahl als Auszubildender; kein späterer Wechsel."
                            path.endsWith("/work") -> "${workHours44(body.optInt("minutes"))} tatsächlich geleistete Stunden an Spieltag ${body.optInt("game_day")} buchen. Alle Handwerks- und Reisezeiten teilen das Acht-Stunden-Budget."
                            path.endsWith("/pause") -> "Projekt unterbrechen. Material bleibt reserviert; keine Verluste und kein veränderter DC."
                            path.endsWith("/resume") -> "Dasselbe Projekt mit bestehendem DC und Fortschritt fortsetzen."
                            path.endsWith("/cancel") -> "Projekt endgültig aufgeben. Nur unverbrauchte Reservierungen werden freigegeben; bereits geleistete Zeit wird nicht erstattet."
                            path.endsWith("finish") -> "Externen Wurf ${body.optInt("die")} und Arbeitszeit bestätigen. Materialien werden atomar verbucht; bei Erfolg entsteht die festgelegte Ausgabe. Kein automatischer Würfelwurf."
                            else -> "Grundmenge und Materialeignung anhand der sichtbaren Quelle bestätigt. Planung reserviert die gewählten Materialien. Sie vergibt und verbraucht noch nichts."
                        }
                    )
                }
            },
        )
    }

    if (discard) {
        // This dialog does not check pending, so it can appear alongside the request dialog.
        AlertDialog(
            onDismissRequest = { discard = false },
            confirmButton = {
                TextButton(onClick = {
                    discard = false
                    controller.clear()
                }) { Text("Verwerfen") }
            },
            dismissButton = {
                TextButton(onClick = { discard = false }) { Text("Behalten") }
            },
        )
    }
}

package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
private fun PendingTitle(state: State<LifeState>) {
    val pending = state.value.pending
    // Any other pending value, including null, falls through to the archive title.
    val title = when (pending) {
        "publish" -> "Global veröffentlichen?"
        "death" -> "Endgültigen Tod feststellen?"
        "import" -> "Unabhängige Kopie übernehmen?"
        else -> "Unveränderlich archivieren?"
    }
    Text(title)
}

@Composable
private fun LifeDetails(controller: LifeController, state: State<LifeState>) {
    val rangeVisuals = state.value.selected
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Falls back to the "title" entry when "name" is absent, and shows an empty text if
        // neither exists or nothing is selected.
        Text(rangeVisuals?.data?.get("name") ?: state.value.selected?.data?.get("title").orEmpty())
        if (state.value.pending == "publish") state.value.selected?.data?.forEach {
            // Only the exact string "true" counts as completed, so any other value shows the
            // session as still open.
            Text(if (it.key == "date") "Datum: "+SessionDate44.display(it.value) else if (it.key == "completed") if (it.value == "true") "Sitzung abgeschlossen" else "Sitzung noch offen" else it.key+": "+it.value)
        }
        if (state.value.pending == "publish") Text("Nur die gezeigten Werte werden global unveränderlich veröffentlicht. Prüfe Beschreibung auf private Angaben. Keine Notizen oder Beziehungswerte.")
        if (state.value.pending == "death") {
            // Remembered per controller so recomposition keeps the same change callback.
            OutlinedTextField(state.value.fields?.get("reason").orEmpty(), remember(controller){ { it: String -> controller.change("reason", it) } }, label={Text("Grund")})
        }
    }
}

// A death can only be confirmed once a reason has been entered.
@Composable private fun ConfirmButton(controller: LifeController, state: State<LifeState>) {
    TextButton(remember(controller){controller::confirm}, enabled = !state.value.saving&&(state.value.pending!="death"||state.value.fields?.get("reason").orEmpty().isNotBlank())) { Text("Bestätigen und schreiben") }
}
@Composable private fun DismissButton(controller: LifeController, state: State<LifeState>) {
    // Dismissing is also blocked while a save is running.
    TextButton(remember(controller){controller::dismiss}, enabled = !state.value.saving) { Text("Prüfen") }
}

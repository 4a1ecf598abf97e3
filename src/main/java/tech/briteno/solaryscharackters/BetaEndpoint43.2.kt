package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun BetaServerBar43(canChange: Boolean, onChanged: () -> Unit) {
    val ctx = LocalContext.current; var show by remember { mutableStateOf(false) }
    // rememberSaveable keeps the typed draft across recreation. It is seeded from
    // BetaEndpoint43.current only on first composition. show and error reset to false.
    var draft by rememberSaveable { mutableStateOf(BetaEndpoint43.current) }; var error by remember { mutableStateOf(false) }
    Surface(color = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground) {
        Column(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp)) {
            Text("BRITENO · Alpha 1.01 · nur synthetische Daten", style = MaterialTheme.typography.labelMedium)
            // When canChange is false, the dialog can't be opened and only the current address is
            // shown.
            if (canChange) TextButton(onClick = { show = true }) { Text("Server") } else Text("Testserver: ${BetaEndpoint43.current}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    // Any exception from BetaEndpoint43.save sets error and keeps the dialog open. onChanged runs
    // only after a successful save.
    if (show) AlertDialog(onDismissRequest = { show = false }, title = { Text("Testserver wählen") }, text = {
        Column {
            Text("USB: http://127.0.0.1:18087 mit eingerichteter Weiterleitung. WLAN: private IP mit gültigem HTTPS-Zertifikat. Keine Produktionsadresse. Serverwechsel nur abgemeldet; Anmeldung danach neu erforderlich.")
            // Each edit clears error, so the warning only refers to the last rejected draft.
            OutlinedTextField(draft, { draft = it; error = false }, label = { Text("Adresse") }, isError = error)
            if (error) Text("Ungültige oder unsichere Adresse. Private IP mit Port oder freigegebener HTTPS-Host erforderlich; HTTP nur über lokale USB-Weiterleitung.")
        }
    }, confirmButton = { TextButton(onClick = { runCatching { BetaEndpoint43.save(ctx, draft) }.onSuccess { show = false; onChanged() }.onFailure { error = true } }) { Text("Speichern und abmelden") } }, dismissButton = { TextButton(onClick = { show = false }) { Text("Abbrechen") } })
}

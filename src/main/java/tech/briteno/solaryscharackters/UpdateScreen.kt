/*
 * Shows a Compose dialog for checking, downloading and installing an app update through an
 * AppUpdater, redrawn from its state flow and from the minimum-version flow of UpdateGate. The
 * user's path runs check, then download, then verifyForInstall and a system install intent whose
 * result goes back through installResult. When the required minimum is above the installed version
 * code, the dialog cannot be closed and the dismissed flag is ignored.
 */
package tech.briteno.solaryscharackters

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider

@Composable
fun UpdatePanel(updater: AppUpdater) {
    // Each emission of either flow recomposes the panel, so the dialog follows download progress
    // and gate changes without polling.
    val state by updater.state.collectAsState()
    val minimum by UpdateGate.minimum.collectAsState()
    // Example: minimum 12 with VERSION_CODE 10 gives required true, so the dialog shows even after
    // dismissal and has no "Später" button.
    val required = minimum > BuildConfig.VERSION_CODE
    val context = LocalContext.current
    // Because the intent asks for a return result, the installer reports back here, and only
    // RESULT_OK counts as success.
    val installer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        updater.installResult(result.resultCode == Activity.RESULT_OK)
    }
    // The settings result is ignored, so after granting permission the user taps install again and
    // the check on the next tap passes.
    val openedUnknownSources = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    val release = state.release
    // && binds tighter than ||, so required wins over dismissed; otherwise the dialog needs no
    // dismissal plus an explicit request or a newer release.
    val shouldShow = required || !state.dismissed && (state.requested || release?.isUpdate(BuildConfig.VERSION_CODE) == true)
    if (!shouldShow) return

    AlertDialog(
        onDismissRequest = { if (!required && !state.busy) updater.dismiss() },
        title = {
            Text(when {
                required -> "Briteno-Update erforderlich"
                release?.isUpdate(BuildConfig.VERSION_CODE) == true -> "Briteno-Update verfügbar"
                else -> "Briteno-Updates"
            })
        },
        text = {
            Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Installiert: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                if (required) Text("Diese Version wird nicht mehr unterstützt. Normale Serveraktionen bleiben bis zum Update gesperrt.")
                release?.let {
                    // Size is in bytes: 5_242_880 bytes shows as "5.0 MiB".
                    Text("Verfügbar: ${it.name} (${it.code}) · ${"%.1f".format(it.size / 1_048_576.0)} MiB")
                    Text(it.changes)
                }
                state.message?.let { Text(it) }
                if (state.busy) {
                    // Fraction of bytes loaded, e.g. 2_621_440 of 5_242_880 gives 0.5; with no
                    // release the bar stays at 0.
                    LinearProgressIndicator(progress = { release?.let { state.progress.toFloat() / it.size } ?: 0f }, modifier = Modifier.fillMaxWidth())
                    // Integer division truncates, so 1500 bytes shows as 1 KiB.
                    Text("${state.progress / 1024} KiB geladen")
                    TextButton(onClick = updater::cancel) { Text("Abbrechen") }
                }
                if (!state.busy && release?.isUpdate(BuildConfig.VERSION_CODE) == true) Button(onClick = { updater.download() }) { Text(if (state.ready) "Erneut herunterladen" else "Update herunterladen") }
                if (state.ready && !state.busy) Button(onClick = {
                    try {
                        // Without permission to install unknown apps, send the user to the system setting first
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
                            openedUnknownSources.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
                        } else {
                            // Any exception from verification, URI creation or launching the
                            // intent ends in installError instead of crashing the dialog.
                            updater.verifyForInstall()
                            // The authority is the package name plus ".updates"; getUriForFile
                            // throws if no FileProvider with that authority covers the file's
                            // path.
                            val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", updater.apk)
                            val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                            installer.launch(intent)
                        }
                    } catch (_: Exception) { updater.installError() }
                }) { Text("Installation starten") }
                if (state.ready) Text("Android fragt nach deiner Zustimmung. Falls nötig, erlaube Installationen aus Briteno und kehre anschließend hierher zurück. Bestehende Daten bleiben beim kompatiblen Update erhalten.")
                // runCatching drops the failure when no app can open the page.
                TextButton(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.updates.example/"))) } }) { Text("Sichere Download-Seite öffnen") }
            }
        },
        confirmButton = { TextButton(onClick = { updater.check(true) }, enabled = !state.busy) { Text("Erneut prüfen") } },
        dismissButton = { if (!required) TextButton(onClick = updater::dismiss, enabled = !state.busy) { Text("Später") } }
    )
}

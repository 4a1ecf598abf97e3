/*
 * Holds and stores the server address the app talks to, and lets the user change it from a bar at
 * the top of the screen. BetaEndpoint.current starts at a loopback default; load replaces it with
 * the stored value after validation, and save validates, commits to shared preferences and only
 * then updates current. validate accepts HTTPS to build-time approved host names or to private
 * IPv4 addresses, and plain HTTP only for loopback. BetaServerBar shows the address and, when
 * allowed, opens a dialog that calls save and reports a rejection inline.
 */
package tech.briteno.solaryscharackters

import android.content.Context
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.net.URI

object BetaEndpoint {
    /**
     * Volatile, so a value written by load or save is seen by other threads that read current.
     */
    @Volatile
    var current = "http://127.0.0.1:18087"
        /**
         * Writes go only through load and save, and both validate first.
         */
        private set

    fun load(context: Context) {
        // A stored value that fails validation, or any error while reading, falls back to the
        // loopback default instead of keeping the previous current.
        current =
            runCatching {
                validate(
                    context.getSharedPreferences("beta43", Context.MODE_PRIVATE)
                        .getString("endpoint", current)!!,
                )
            }.getOrDefault("http://127.0.0.1:18087")
    }

    fun save(
        context: Context,
        value: String,
    ) {
        // Validation runs before any write, so an invalid value leaves both the preferences and
        // current unchanged.
        val next = validate(value)
        // commit writes synchronously and returns false on failure, and check turns that into an
        // exception, so current changes only after the value is stored.
        check(
            context.getSharedPreferences("beta43", Context.MODE_PRIVATE)
                .edit()
                .putString("endpoint", next)
                .commit(),
        )
        current = next
    }

    fun validate(
        value: String,
        approvedHosts: Set<String> =
            BuildConfig.PRIVATE_HTTPS_HOSTS
                .split(',')
                .filter(String::isNotBlank)
                .toSet(),
    ): String {
        val uri = URI(value.trim().trimEnd('/'))
        // A value whose host cannot be parsed, such as a bare word without a scheme, fails here.
        val host = uri.host ?: error("Host erforderlich")
        // User info, a query, a fragment or any path is refused, which leaves only scheme, host
        // and port.
        require(
            uri.userInfo == null &&
                uri.query == null &&
                uri.fragment == null &&
                uri.path.isNullOrEmpty(),
        )
        // Non-numeric labels become -1, so a name like "a.b.c.d" never counts as IPv4.
        val parts =
            host
                .split('.')
                .map { part ->
                    part.toIntOrNull()
                        ?: -1
                }
        val ipv4 = parts.size == 4 && parts.all { it in 0..255 }
        val loopback = host == "127.0.0.1"
        // Loopback and private-range IPv4 hosts are accepted without being approved
        val local =
            ipv4 &&
                (
                    loopback ||
                        parts[0] == 10 ||
                        parts[0] == 192 && parts[1] == 168 ||
                        parts[0] == 172 && parts[1] in 16..31
                    )
        // Each label has 1 to 63 lowercase letters, digits or hyphens and does not start or end
        // with a hyphen.
        val hostRegex =
            Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")
        // A named host must already be lowercase, appear in approvedHosts and be at most 253
        // characters long, and every label must match.
        val approvedHost =
            !ipv4 && host == host.lowercase() && host in approvedHosts &&
                host.length <= 253 &&
                host.split('.').all(hostRegex::matches)
        require(local || approvedHost)
        require(uri.port in 1..65535 || approvedHost && uri.port == -1)
        require(uri.scheme == "https" || loopback && uri.scheme == "http")
        // The ASCII form is both the value stored and the value used as current.
        return uri.toASCIIString()
    }
}

@Composable
fun BetaServerBar(canChange: Boolean, onChanged: () -> Unit) {
    // show starts false, so the dialog is closed whenever the bar enters the composition.
    val ctx = LocalContext.current; var show by remember { mutableStateOf(false) }
    // rememberSaveable keeps the typed draft across recreation. It is seeded from
    // BetaEndpoint.current only on first composition. show and error reset to false.
    var draft by rememberSaveable { mutableStateOf(BetaEndpoint.current) }; var error by remember { mutableStateOf(false) }
    Surface(color = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground) {
        Column(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp)) {
            // The version comes from BuildConfig and appears on every screen that shows the bar.
            Text("BRITENO · ${BuildConfig.VERSION_NAME} · nur synthetische Daten", style = MaterialTheme.typography.labelMedium)
            // When canChange is false, the dialog can't be opened and only the current address is
            // shown.
            if (canChange) TextButton(onClick = { show = true }) { Text("Server") } else Text("Testserver: ${BetaEndpoint.current}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    // Any exception from BetaEndpoint.save sets error and keeps the dialog open. onChanged runs
    // only after a successful save.
    if (show) AlertDialog(onDismissRequest = { show = false }, title = { Text("Testserver wählen") }, text = {
        Column {
            Text("USB: http://127.0.0.1:18087 mit eingerichteter Weiterleitung. WLAN: private IP mit gültigem HTTPS-Zertifikat. Keine Produktionsadresse. Serverwechsel nur abgemeldet; Anmeldung danach neu erforderlich.")
            // Each edit clears error, so the warning only refers to the last rejected draft.
            OutlinedTextField(draft, { draft = it; error = false }, label = { Text("Adresse") }, isError = error)
            if (error) Text("Ungültige oder unsichere Adresse. Private IP mit Port oder freigegebener HTTPS-Host erforderlich; HTTP nur über lokale USB-Weiterleitung.")
        }
    }, confirmButton = { TextButton(onClick = { runCatching { BetaEndpoint.save(ctx, draft) }.onSuccess { show = false; onChanged() }.onFailure { error = true } }) { Text("Speichern und abmelden") } }, dismissButton = { TextButton(onClick = { show = false }) { Text("Abbrechen") } })
}

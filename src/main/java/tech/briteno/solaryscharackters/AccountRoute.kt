/*
 * Renders the account and security screen from AccountController's state and sends every form
 * action back into controller.submit as an operation path plus a fixed set of arguments.
 * AccountRoute collects both the account state and the admin state. When the admin state is
 * visible, it swaps the whole screen for AdminRoute. For as long as the screen is composed, it
 * sets FLAG_SECURE on the hosting activity's window and watches the lifecycle, so that ON_STOP
 * reaches the controller and its admin part. Each private form keeps its own typed inputs in
 * remembered state and passes them upward only on a button press.
 */
package tech.briteno.solaryscharackters

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import tech.briteno.solaryscharackters.ui.theme.background
import tech.briteno.solaryscharackters.ui.theme.muted

/**
 * The account and security screen. Signed in: password change, recovery codes, admin status,
 * the device sessions (the slot) and the deletion request. Signed out: reset with a recovery
 * code and the support case with its completion. While it is shown, FLAG_SECURE keeps codes out
 * of screenshots; going to the background hides them. The operator area opens in its place.
 */
@Composable
fun AccountRoute(
    controller: AccountController,
    passkeys: PasskeyBridge = AndroidPasskeys(LocalContext.current),
    sessions: @Composable () -> Unit,
) {
    // s drives AccountScreen, while adminState only decides which of the two screens is shown.
    val s by controller.state.collectAsState()
    val adminState by controller.admin.state.collectAsState()
    val owner = LocalLifecycleOwner.current
    // Null when no Activity sits under the context's wrapper chain; the window lookups below then
    // do nothing.
    val activity = LocalContext.current.activity()
    // Keyed on owner, controller and activity, so a change to any of them disposes the old
    // observer and window handling before the effect runs again.
    DisposableEffect(owner, controller, activity) {
        // A null window skips both the earlier-flag check and addFlags.
        val window = activity?.window
        // A flag that was already set stays set when the screen leaves.
        val alreadySecure = window != null && window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        // Added only after alreadySecure has been read, so that check sees the window as it was
        // before this screen.
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Only ON_STOP reacts, and it notifies both the account controller and its admin part, in
        // that order.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                controller.onBackground()
                controller.admin.background()
            }
        }
        // The DisposableEffect block must return its cleanup result; AccountRouteDisposable builds
        // it from this same observer instance and the earlier flag state.
        owner.lifecycle.addObserver(observer)
        AccountRouteDisposable(owner, observer, controller, alreadySecure, activity)
    }
    // The admin area replaces the account screen entirely, so the account forms leave the
    // composition and their remembered inputs are empty on return.
    if (adminState.visible) {
        AdminRoute(controller.admin, passkeys)
    } else {
        // The method references bind to the current controller; clear serves as the back action
        // and open as the way into the operator area.
        AccountScreen(s, controller::submit, controller::clear, controller.admin::open, controller.admin::openChanges, sessions)
    }
}

/**
 * tailrec walks baseContext iteratively: an Activity wrapped twice is found after two steps, and
 * an application context yields null.
 */
private tailrec fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/** The account forms; [submit] takes the operation and its inputs as AccountController.submit does. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AccountScreen(
    s: AccountState,
    submit: (String, String, String, String, String, String, Boolean) -> Unit,
    onBack: () -> Unit,
    onAdmin: () -> Unit,
    onChanges: () -> Unit,
    sessions: @Composable () -> Unit,
) {
    // A running request or an unclear result blocks every form until the screen is opened anew.
    val enabled = !s.busy && !s.uncertain
    // Back is always intercepted; while busy it is swallowed, so the screen cannot be left in the
    // middle of a request.
    BackHandler(true) { if (!s.busy) onBack() }
    Column(
        Modifier.fillMaxSize().background(background).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header shows progress and the last message, and its back arrow follows the same busy
        // rule as BackHandler.
        BritenoPanel(
            title = "Konto und Sicherheit",
            subtitle = if (s.signedIn) "Passwort, Wiederherstellung, Geräte und Betreiberstatus" else "Ohne Anmeldung: Wiederherstellung und Support",
            onBack = { if (!s.busy) onBack() },
        ) {
            if (s.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            s.message?.let { Text(it) }
            // The changes link is gated on busy alone, so unlike the forms it stays usable after
            // an uncertain result.
            if (s.signedIn) TextButton(onClick = onChanges, enabled = !s.busy) { Text("Inhaltsänderungen und Hinweise") }
        }
        if (s.signedIn) {
            // submit's seven arguments are: operation, current password, new password,
            // confirmation, user name, code or secret, and the deletion confirmation. Slots an
            // operation does not use get empty strings and false.
            PasswordChangeForm(enabled) { current, password, confirmation -> submit("password/change", current, password, confirmation, "", "", false) }
            // Only the current password goes up here; the generated codes come back later through
            // s.codes.
            RecoveryCodesForm(s, enabled) { current -> submit("recovery/codes", current, "", "", "", "", false) }
            BritenoPanel(title = "Betreiberstatus") {
                Text(s.adminInfo ?: "Status noch nicht abgefragt.", color = muted)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both status buttons carry no inputs and are blocked by an uncertain result
                    // like every form.
                    OutlinedButton(onClick = { submit("admin/status", "", "", "", "", "", false) }, enabled = enabled) { Text("Status prüfen") }
                    OutlinedButton(onClick = { submit("admin/deactivate", "", "", "", "", "", false) }, enabled = enabled) { Text("Admin-Modus beenden") }
                }
                // Opening the operator area checks only busy, so it is still possible after an
                // uncertain result.
                Button(onClick = onAdmin, enabled = !s.busy) { Text("Betreiberbereich öffnen") }
            }
            // The caller supplies the device session list, and it appears only while signed in.
            sessions()
            // The checkbox value travels as the last argument. This form sends it whether it is
            // ticked or not.
            DeletionForm(enabled) { current, confirmed -> submit("account/deletion-request", current, "", "", "", "", confirmed) }
        } else {
            // Signed out, the user name and the code fill the fifth and sixth slots, and the
            // current-password slot stays empty.
            RecoveryResetForm("Passwort mit Wiederherstellungscode zurücksetzen", null, "Wiederherstellungscode", "Passwort zurücksetzen", enabled) { username, code, password, confirmation ->
                submit("recovery/reset", "", password, confirmation, username, code, false)
            }
            // Opening a support case sends only the user name, in the fifth slot.
            SupportCaseForm(enabled) { username -> submit("support/cases", "", "", "", username, "", false) }
            // The same form completes support recovery: the operator's one-time secret takes the
            // code slot, and the operation becomes support/complete.
            RecoveryResetForm("Support-Wiederherstellung abschließen", "Mit dem einmaligen Geheimnis, das der Betreiber dir übermittelt hat.", "Einmaliges Geheimnis", "Wiederherstellung abschließen", enabled) { username, secret, password, confirmation ->
                submit("support/complete", "", password, confirmation, username, secret, false)
            }
        }
    }
}

/**
 * Masks the input and asks for a password keyboard; one-time codes and secrets use it as well as
 * passwords.
 */
@Composable
private fun SecretField(value: String, onChange: (String) -> Unit, label: String, enabled: Boolean) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}

@Composable
private fun PlainField(value: String, onChange: (String) -> Unit, label: String, enabled: Boolean) {
    OutlinedTextField(value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(), enabled = enabled, label = { Text(label) }, singleLine = true)
}

@Composable
private fun PasswordChangeForm(enabled: Boolean, onSubmit: (String, String, String) -> Unit) {
    // The inputs live only in this composable's remembered state. They are not cleared after
    // submit, and they are lost when the form leaves the composition.
    var current by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    BritenoPanel(title = "Passwort ändern", subtitle = "15–200 Zeichen. Danach sind alle Sitzungen beendet.") {
        SecretField(current, { current = it }, "Aktuelles Passwort", enabled)
        SecretField(password, { password = it }, "Neues Passwort", enabled)
        SecretField(confirmation, { confirmation = it }, "Neues Passwort bestätigen", enabled)
        // No local check of length or match happens here; the three values are passed up exactly
        // as typed.
        Button(onClick = { onSubmit(current, password, confirmation) }, enabled = enabled) { Text("Passwort ändern") }
    }
}

@Composable
private fun RecoveryCodesForm(s: AccountState, enabled: Boolean, onSubmit: (String) -> Unit) {
    var current by remember { mutableStateOf("") }
    BritenoPanel(title = "Wiederherstellungscodes", subtitle = "Neue Codes machen alle alten ungültig.") {
        SecretField(current, { current = it }, "Aktuelles Passwort", enabled)
        Button(onClick = { onSubmit(current) }, enabled = enabled) { Text("Neue Codes erzeugen") }
        // Codes are listed only once the controller has put them into state, and the expiry line
        // formats s.expires through SessionDate.display.
        if (s.codes.isNotEmpty()) {
            s.codes.forEach { Text(it, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium) }
            Text("Gültig bis ${SessionDate.display(s.expires)}", color = muted)
        }
    }
}

@Composable
private fun DeletionForm(enabled: Boolean, onSubmit: (String, Boolean) -> Unit) {
    var current by remember { mutableStateOf("") }
    // Starts unticked each time the form enters the composition.
    var confirmed by remember { mutableStateOf(false) }
    BritenoPanel(title = "Konto löschen", subtitle = "Das Konto wird sofort gesperrt; die Löschung folgt später.") {
        SecretField(current, { current = it }, "Aktuelles Passwort", enabled)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = confirmed, onCheckedChange = { confirmed = it }, enabled = enabled)
            Text("Ich bestätige die Kontosperre und die Löschanfrage.")
        }
        // The password and the checkbox value go up together on this outlined button.
        OutlinedButton(onClick = { onSubmit(current, confirmed) }, enabled = enabled) { Text("Löschung beantragen") }
    }
}

// A new password set while signed out: the user name and a one-time code, labelled [secretLabel],
// prove the account.
@Composable
private fun RecoveryResetForm(title: String, subtitle: String?, secretLabel: String, buttonLabel: String, enabled: Boolean, onSubmit: (String, String, String, String) -> Unit) {
    // remember is tied to each call site, so the two uses of this form in AccountScreen keep
    // separate inputs.
    var username by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    BritenoPanel(title = title, subtitle = subtitle) {
        PlainField(username, { username = it }, "Benutzername", enabled)
        SecretField(code, { code = it }, secretLabel, enabled)
        SecretField(password, { password = it }, "Neues Passwort", enabled)
        SecretField(confirmation, { confirmation = it }, "Neues Passwort bestätigen", enabled)
        // Values go up in the order user name, code, password, confirmation, and the caller
        // reorders them into submit's slots.
        Button(onClick = { onSubmit(username, code, password, confirmation) }, enabled = enabled) { Text(buttonLabel) }
    }
}

@Composable
private fun SupportCaseForm(enabled: Boolean, onSubmit: (String) -> Unit) {
    var username by remember { mutableStateOf("") }
    BritenoPanel(title = "Kein Zugang mehr?", subtitle = "Einen Supportfall eröffnen; der Betreiber prüft deine Identität persönlich.") {
        PlainField(username, { username = it }, "Benutzername", enabled)
        OutlinedButton(onClick = { onSubmit(username) }, enabled = enabled) { Text("Supportfall eröffnen") }
    }
}

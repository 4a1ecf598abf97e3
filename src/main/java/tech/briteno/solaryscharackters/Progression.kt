/*
 * Shows a character's progression and lets a DM change it through confirmed server calls.
 * call(null) fetches the current view as JSON. call(payload) posts a change and returns the new
 * view. progressionPayload builds that payload from the last loaded view. busy disables every
 * button while a call runs. action picks which confirm dialog is open, and discard opens a second
 * dialog before the input is thrown away.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import tech.briteno.solaryscharackters.ui.theme.muted
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * Accepts only whole numbers from 1 to Int.MAX_VALUE. For example, "0", "-5", "2147483648" and
 * "abc" all give null. The same check covers XP amounts and HP dice totals.
 */
fun validXp(text: String): Long? = text.toLongOrNull()?.takeIf { it in 1L..Int.MAX_VALUE.toLong() }

/**
 * Every field comes from the last loaded view, so version, rule_version and level are the values
 * the user saw. amount is 0 unless awarding XP, and target_level is 0 unless leveling up.
 */
fun progressionPayload(view: JSONObject, action: String, amount: Long, reason: String, key: String): String {
    // Throws IllegalArgumentException for a blank reason or one over 2000 trimmed characters. The
    // confirm button is enabled only under the same rule.
    require(reason.trim().length in 1..2000)
    // Example: with a view at level 3 and version 7, level_up sends expected_version 7,
    // target_level 4 and amount 0. award_xp with 500 sends amount 500 and target_level 0.
    return JSONObject()
        .put("request_id", key)
        .put("expected_version", view.getInt("version"))
        .put("rule_version", view.getString("rule_version"))
        .put("action", action)
        .put("amount", if (action == "award_xp") amount else 0L)
        .put("target_level", if (action == "level_up") view.getInt("level") + 1 else 0)
        .put("confirm", true)
        .put("reason", reason.trim())
        .also { payload ->
            if (action == "record_hp") {
                // Reads the first pending HP entry and throws if hp_pending is missing or empty.
                // The record_hp button is shown only when that array is non-empty.
                payload.put("hp_level", view.getJSONArray("hp_pending").getJSONObject(0).getInt("level"))
                // For record_hp the dice total travels here, while the amount field above stays 0.
                payload.put("hp_dice_total", amount)
            }
        }.toString()
}

/**
 * Shared by the version-keyed LaunchedEffect and the reload button.
 */
internal suspend fun progressionLoad(
    call: suspend (String?) -> String,
    busy: MutableState<Boolean>,
    view: MutableState<JSONObject?>,
    message: MutableState<String?>,
) {
    // Set before the request so every button is disabled while it runs.
    busy.value = true
    try {
        // A null argument asks for the current state without sending a change.
        view.value = JSONObject(call(null))
        // A successful load also removes an earlier save confirmation or failure text.
        message.value = null
    } catch (error: CancellationException) {
        // Rethrown so a load cancelled by a version change or by leaving composition stops there.
        // The finally block still clears busy.
        throw error
    } catch (_: Exception) {
        // Clearing the view hides every action button, and confirm returns early without a view.
        view.value = null
        message.value = "Fortschritt nicht verfügbar. Serverstand erneut laden."
    } finally {
        busy.value = false
    }
}

/**
 * dm decides whether the action buttons appear. version is the reload key. changed is called after
 * every attempted write.
 */
@Composable
fun Progression(dm: Boolean, version: Int, call: suspend (String?) -> String, changed: () -> Unit) {
    val view = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Holds "award_xp", "record_hp" or "level_up", or null when no dialog is open.
    val action = remember { mutableStateOf<String?>(null) }
    val amount = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val discard = remember { mutableStateOf(false) }
    // keyboard and focus are used only to hide input when a confirmation is sent.
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // Tied to this composition, so leaving it cancels reloads and sends in progress.
    val scope = rememberCoroutineScope()
    // Reloads whenever version changes, and any load still running is cancelled.
    LaunchedEffect(version) { progressionLoad(call, busy, view, message) }
    BritenoPanel {
        Text("Fortschritt", style = MaterialTheme.typography.titleLarge)
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        message.value?.let { Text(it) }
        view.value?.let { current ->
            val mode = current.getString("mode")
            // Any mode other than xp hides the XP lines and the award button.
            Text("Level ${current.getInt("level")} · ${when (mode) { "xp" -> "XP"; "milestone" -> "Meilenstein"; else -> "Modell nicht festgelegt" }}")
            if (mode == "xp") {
                Text("Gesamt-XP: ${current.getLong("total_xp")}")
                // A null next_threshold is treated as the level cap.
                Text(current.isNull("next_threshold").let { unavailable -> if (unavailable) "Maximallevel 12" else "Nächste Schwelle: ${current.getLong("next_threshold")} Gesamt-XP" })
                Text("Vorläufige Briteno-Hausregel · ${current.getString("rule_version")}", color = muted)
            }
            // optJSONArray makes a missing hp_pending list show nothing instead of throwing.
            val pending = current.optJSONArray("hp_pending")
            if (pending != null && pending.length() > 0) {
                // Only the first pending entry is shown, and it is the same entry
                // progressionPayload sends.
                val offered = pending.getJSONObject(0)
                Text("TP-Ergebnis offen für Level ${offered.getInt("level")}: ${offered.getJSONObject("reference").getString("formula")}. Außerhalb der App würfeln. Aktuelle TP werden nicht geheilt.")
                // Each action button clears amount and reason, so no earlier input carries over.
                if (dm) OutlinedButton({ action.value = "record_hp"; amount.value = ""; reason.value = "" }, enabled = !busy.value) { Text("Summe beider Würfel eintragen") }
            }
            Text("Kein automatischer Aufstieg. TP bleiben unverändert; der DM bestätigt den Aufstieg ausdrücklich.")
            if (dm) {
                if (mode == "xp") OutlinedButton({ action.value = "award_xp"; amount.value = ""; reason.value = "" }, enabled = !busy.value) { Text("XP vergeben") }
                // optBoolean gives false when can_level_up is absent, which hides the button. The
                // button does not depend on mode.
                if (current.optBoolean("can_level_up")) OutlinedButton({ action.value = "level_up"; amount.value = ""; reason.value = "" }, enabled = !busy.value) { Text("Aufstieg auf Level ${current.getInt("level") + 1} prüfen") }
            }
        }
        // This reload runs in the composition scope, so a version change does not cancel it.
        TextButton({ scope.launch { progressionLoad(call, busy, view, message) } }, enabled = !busy.value) { Text("Serverstand laden") }
    }
    // The dialog stays open while action is non-null. Confirming builds a payload with a fresh
    // UUID on every press, so a retry after a failure sends a new request_id. If the error message
    // carries JSON after "__BRITENO_ERROR__:", that JSON replaces the view. A record_hp dialog
    // closes only when that state has no pending HP entry. Success and failure both call
    // changed().
    action.value?.let { current ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) discard.value = true },
            title = { Text(when (current) { "award_xp" -> "XP-Vergabe bestätigen"; "record_hp" -> "TP-Ergebnis bestätigen"; else -> "Levelaufstieg bestätigen" }) },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(if (current == "record_hp") "Die eingegebene Würfelsumme plus der dokumentierte KON-Modifikator erhöht nur die maximalen TP. Keine Heilung oder Änderung des privaten Originals." else if (current != "award_xp") "Auf Level ${view.value?.getInt("level")?.plus(1)} aufsteigen. Bestehende TP und private Originale bleiben unverändert." else "Nur dieser Kampagnencharakter erhält die eingegebene XP-Menge. Kein automatischer Levelaufstieg.")
                // The number keyboard only suggests digits, and validXp decides what the confirm
                // button accepts.
                if (current in listOf("award_xp", "record_hp")) OutlinedTextField(amount.value, { amount.value = it }, enabled = !busy.value, label = { Text(if (current == "record_hp") "Summe beider Würfel, ohne KON" else "Zusätzliche XP") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                // Confirm stays disabled until the trimmed reason has 1 to 2000 characters.
                OutlinedTextField(reason.value, { reason.value = it }, enabled = !busy.value, label = { Text("Begründung") })
            } },
            confirmButton = { TextButton({ val immutableView = view.value ?: return@TextButton; val prepared = progressionPayload(immutableView, current, validXp(amount.value) ?: 0L, reason.value, UUID.randomUUID().toString()); busy.value = true; keyboard?.hide(); focus.clearFocus(); scope.launch { try { val response = JSONObject(call(prepared)); view.value = response; message.value = "Serverbestätigung gespeichert."; action.value = null; changed() } catch (error: CancellationException) { throw error } catch (error: Exception) { val serverState = error.message?.substringAfter("__BRITENO_ERROR__:", "")?.takeIf(String::isNotBlank)?.let(::JSONObject); if (serverState != null) { view.value = serverState; if (current == "record_hp" && serverState.optJSONArray("hp_pending")?.length() == 0) action.value = null }; message.value = "Fortschritt konnte nicht gespeichert werden."; changed() } finally { busy.value = false } } }, enabled = !busy.value && view.value != null && reason.value.trim().length in 1..2000 && (current !in listOf("award_xp", "record_hp") || validXp(amount.value) != null)) { Text("Serverbestätigung senden") } },
            dismissButton = { TextButton({ discard.value = true }, enabled = !busy.value) { Text("Eingabe verwerfen") } })
    }
    // Discarding only clears action. The inputs are reset when the next dialog is opened.
    if (discard.value) AlertDialog({ discard.value = false }, confirmButton = { TextButton({ discard.value = false; action.value = null }) { Text("Ja, verwerfen") } }, dismissButton = { TextButton({ discard.value = false }) { Text("Zurück") } }, title = { Text("Eingabe verwerfen?") }, text = { Text("Die Fortschrittsentscheidung wurde nicht an den Server gesendet.") })
}

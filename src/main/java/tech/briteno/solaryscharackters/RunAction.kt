/*
 * Sends one action body through call, then clears the pending action and reloads state through
 * progressionLoad, whether the call succeeds or fails.
 */
package tech.briteno.solaryscharackters

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun runAction(
    call: suspend (String?) -> String,
    body: String,
    changed: () -> Unit,
    action: MutableState<String?>,
    busy: MutableState<Boolean>,
    view: MutableState<JSONObject?>,
    message: MutableState<String?>
) {
    try {
        call(body)
        // changed runs only after a successful call, and only once the reload has finished.
        action.value = null; progressionLoad(call, busy, view, message); changed()
    } catch (error: CancellationException) {
        // Cancellation must keep propagating
        throw error
    } catch (failure: Exception) {
        // Reload the server state instead of retrying the call
        action.value = null; progressionLoad(call, busy, view, message)
        // This is set after the reload, so it replaces any message progressionLoad left.
        message.value = "Ergebnis prüfen: Serverstand neu geladen. Keine automatische Wiederholung."
    } finally {
        // This runs even on cancellation, so busy ends false whatever the reload did.
        busy.value = false
    }
}

/*
 * Sends the edited links with a PUT that carries the last loaded revision, then reloads the links,
 * closes the dialog and triggers refresh. A 422 status keeps the dialog and the edits open and
 * shows a validation message. Other failures are passed to npcLinkFailure, after which the server
 * state is reloaded and the dialog is closed.
 */
package tech.briteno.solaryscharackters

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

internal class QuestNpcSaveLinks(
    private val call: suspend (String, String?, String) -> String,
    private val refresh: () -> Unit,
    private val serverRevision: MutableIntState,
    private val edit: MutableState<String>,
    private val raw: MutableState<String>,
    private val dialog: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val lost: (Int) -> Unit,
    private val busy: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            // edit.value must be a JSON array text; if it does not parse, JSONArray throws and the
            // error branch runs without any PUT being sent.
            val payload = JSONObject().put("expected_revision", serverRevision.intValue)
                .put("confirm", true).put("links", JSONArray(edit.value)).toString()
            call("npc-links", payload, "PUT")
            loadNpcLinks(call, raw, serverRevision)
            dialog.value = false
            error.value = null
            refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (e is ApiException && e.status == 422) {
                error.value = "Ungültige Zuordnung: Anzeigename, doppelte Rolle und Kampagnenzugehörigkeit prüfen. Eingaben bleiben erhalten."
            } else {
                npcLinkFailure(lost, error, e)
                // Reload the server state; if that fails too, just close the dialog.
                try {
                    loadNpcLinks(call, raw, serverRevision)
                    // Here the edits are replaced with the server copy, unlike the 422 path, which
                    // leaves them untouched.
                    edit.value = raw.value
                    dialog.value = false
                    refresh()
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (reloadError: Exception) {
                    dialog.value = false
                }
            }
        } finally { busy.value = false }
    }
}

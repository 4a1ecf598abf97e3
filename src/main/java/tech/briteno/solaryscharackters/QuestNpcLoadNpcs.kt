/*
 * Loads the NPC list, then the links and revision through loadNpcLinks, and opens the edit dialog
 * with the links copied into edit. Any failure other than cancellation is passed to
 * npcLinkFailure, and busy is cleared on every path.
 */
package tech.briteno.solaryscharackters

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal class QuestNpcLoadNpcs(
    private val call: suspend (String, String?, String) -> String,
    private val npcs: MutableState<String>,
    private val raw: MutableState<String>,
    private val serverRevision: MutableIntState,
    private val edit: MutableState<String>,
    private val dialog: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val lost: (Int) -> Unit,
    private val busy: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            npcs.value = call("npcs", null, "GET")
            loadNpcLinks(call, raw, serverRevision)
            // Runs after loadNpcLinks so the editor starts from the freshly loaded raw text.
            edit.value = raw.value
            dialog.value = true
            error.value = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported through npcLinkFailure.
            throw e
        } catch (e: Exception) {
            npcLinkFailure(lost, error, e)
        } finally { busy.value = false }
    }
}

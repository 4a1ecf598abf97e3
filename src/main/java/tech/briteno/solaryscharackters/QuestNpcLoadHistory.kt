/*
 * Fetches the NPC link history with a GET call and stores the response text in history; other
 * failures go to npcLinkFailure, and busy is cleared on every path.
 */
package tech.briteno.solaryscharackters

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal class QuestNpcLoadHistory(
    private val call: suspend (String, String?, String) -> String,
    private val history: MutableState<String>,
    private val lost: (Int) -> Unit,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            history.value = call("npc-links/history", null, "GET")
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not treated as a load failure.
            throw e
        } catch (e: Exception) {
            npcLinkFailure(lost, error, e)
        } finally { busy.value = false }
    }
}

package tech.briteno.solaryscharackters

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class ItemUsage47Submit(
    private val call: suspend (String, String?) -> String,
    private val path: String,
    private val body: JSONObject,
    private val onChanged: () -> Unit,
    private val server: MutableState<JSONObject?>,
    private val uncertain: MutableState<Boolean>,
    private val requirements: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // The reply is ignored; server is refilled from "/item-usage" afterwards instead.
            call(path, body.toString())
            server.value = JSONObject(call("/item-usage", null))
            uncertain.value = false
            requirements.value = false
            onChanged()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            server.value = null
            message.value = "Ergebnis nicht sicher bestätigt. Serverstand prüfen; nicht blind wiederholen."
        } finally {
            busy.value = false
        }
    }
}

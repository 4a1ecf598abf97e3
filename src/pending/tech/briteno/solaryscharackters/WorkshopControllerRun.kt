package tech.briteno.solaryscharackters

import java.util.concurrent.CancellationException

internal suspend fun WorkshopController.runRequest(
    token: String,
    block: suspend (String) -> Unit
) {
    // Results are only applied while no newer generation has started.
    val started = generation
    try {
        block(token)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Failures from an older generation are dropped; a current 401 clears state and signals
        // expiry.
        if (started == generation) if (e is ApiException && e.status == 401) {
            clear()
            expired()
        } else {
            // These statuses mean the server refused the request, so the uncertain flag is reset;
            // other failures keep it.
            val rejected = e is ApiException && setOf(400, 403, 404, 409, 413, 422, 429).contains(e.status)
            mutable.value = state.value.copy(
                pendingAction = null,
                pendingTarget = null,
                uncertain = if (rejected) false else state.value.uncertain,
                message = if (e is ApiException && e.status == 429)
                    "Zu viele Anfragen. Bitte später erneut versuchen."
                else
                    "Serveranfrage fehlgeschlagen. Eingaben bleiben erhalten; Serverstand prüfen."
            )
        }
    }
    finally {
        // Only the generation that started clears busy; a newer request still owns it.
        if (started == generation) mutable.value = state.value.copy(busy = false)
    }
}

package tech.briteno.solaryscharackters

import java.util.concurrent.CancellationException

/** Runs one copy write and sequences a conflict refresh. */
suspend fun writeCopy(
    action: suspend (String, String) -> String,
    t: String,
    c: Campaign,
    g: Int,
    controller: CopyController
) {
    try {
        val id = action(t, c.id)
        // A newer generation means the controller moved on during the write, so this result is
        // dropped.
        if (g != controller.generation) return
        controller.load(t, c.id, id)
        controller.mutable.value = controller.state.value.copy(
            message = "Serverstand aktualisiert."
        )
    } catch (error: CancellationException) {
        // Rethrown so cancellation is never reported as a write failure.
        throw error
    } catch (error: Exception) {
        if (g != controller.generation) return
        // These statuses are passed with display false; any other error is displayed.
        val handled = error is ApiException && error.status in listOf(
            401, 403, 404, 409, 422, 429
        )
        controller.failure(error, c.id, display = !handled)
        // Only a 409 among these statuses, or an error outside them, triggers a reload, and only
        // while a campaign is loaded.
        if (controller.state.value.campaign == null ||
            handled && (error as? ApiException)?.status != 409
        ) return
        try {
            controller.load(t, c.id, controller.state.value.selected?.id)
            controller.mutable.value = controller.state.value.copy(
                proposals = emptyList(),
                busy = false,
                error = null,
                message = "Serverstand neu geladen. Prüfe Kopie, Anträge und " +
                    "Verlauf vor einer neuen Aktion."
            )
        } catch (reloadError: CancellationException) {
            throw reloadError
        } catch (reloadError: Exception) {
            // A failed reload is always displayed.
            controller.failure(reloadError, c.id, display = true)
        }
    }
}

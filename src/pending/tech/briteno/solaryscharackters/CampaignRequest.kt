package tech.briteno.solaryscharackters

import java.util.concurrent.CancellationException

private suspend fun CampaignController.runRequest(
    t: String,
    current: Int,
    write: Boolean,
    action: suspend (String) -> Unit,
) {
    try {
        action(t)
    } catch (e: CancellationException) {
        // Cancellation is rethrown and never shown as an error.
        throw e
    } catch (e: Exception) {
        // A newer generation has started, so this stale failure must not touch its state.
        if (current != generation) return
        if (e is ApiException && e.status == 401) {
            clear()
            sessionExpired()
            return
        }
        val denied = e is ApiException && e.status in listOf(403, 404)
        if (denied && mutable.value.selected != null) revoke(mutable.value.selected!!.id)
        else {
            // A write that failed without a definite rejection status may still have been applied.
            // An earlier uncertainty persists while a membership action is set.
            val uncertain = (mutable.value.uncertain && mutable.value.membershipAction != null) ||
                (write && (e !is ApiException || e.status !in listOf(403, 404, 409, 422, 429)))
            mutable.value = mutable.value.copy(
                uncertain = uncertain,
                selected = if (denied) null else mutable.value.selected,
                members = if (denied) emptyList() else mutable.value.members,
                inviteCode = null,
                error = when {
                    uncertain -> "Ergebnis unklar. Zur Übersicht zurückgehen und den Bestand " +
                        "prüfen. Nicht blind erneut anlegen. Ein verlorener Einladungscode kann " +
                        "anschließend bewusst erneuert werden."
                    denied -> "Kampagne, Einladung oder Berechtigung nicht verfügbar."
                    e is ApiException && e.status == 422 -> "Angaben abgelehnt. Bitte die Felder prüfen."
                    e is ApiException && e.status == 429 -> "Zu viele Anfragen. Bitte später erneut versuchen."
                    else -> "Nicht geladen. Verbindung prüfen und erneut versuchen."
                },
            )
        }
    } finally {
        // Only the current generation clears the busy flags, so a stale request cannot end a newer
        // one's loading.
        if (current == generation) mutable.value = mutable.value.copy(loading = false, writing = false)
    }
}

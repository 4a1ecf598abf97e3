package tech.briteno.solaryscharackters

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun AdminController.startOperation(
    block: suspend (String, Int) -> Unit,
): Job? {
    // Generation and session are captured before launch. Later checks compare against the captured
    // value, so results from a superseded operation are dropped.
    val sequence = generation
    val token = session
    credentialPrompt = false
    publishMutable {
        copy(
            busy = true,
            signal = null,
        )
    }
    return scope.launch {
        try {
            block(token, sequence)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not reported as a failure.
            throw error
        } catch (error: Exception) {
            if (sequence != generation) return@launch
            val status = (error as? ApiException)?.status
            if (status == 401) {
                clear()
                expired()
                return@launch
            }
            if (status == 403) {
                // A 403 triggers a status check to see whether admin eligibility itself was
                // withdrawn.
                dropElevation()
                // Re-check whether the account is still allowed to use admin access.
                try {
                    val admin =
                        JSONObject(
                            api.call("/auth/admin/status", token, null),
                        )
                    // If still eligible, state is kept and no message is set.
                    if (sequence == generation && !admin.optBoolean("eligible")) {
                        clear()
                        mutable.value = AdminState(
                            accessDenied = true,
                            signal = "Betreiberberechtigung entzogen.",
                        )
                    }
                } catch (_: Exception) {
                    // If eligibility cannot be checked, access is denied instead of assumed.
                    if (sequence == generation) {
                        clear()
                        mutable.value = AdminState(
                            accessDenied = true,
                            signal = "Berechtigung nicht pr\u00fcfbar. Erneut pr\u00fcfen.",
                        )
                    }
                }
                return@launch
            }
            val message =
                when (status) {
                    404 -> "Eintrag nicht mehr verf\u00fcgbar. Serverstand neu laden."
                    409 -> "Stand ge\u00e4ndert. Neu laden und Entscheidung erneut pr\u00fcfen."
                    422 -> "Angaben abgelehnt. Felder und Best\u00e4tigung pr\u00fcfen."
                    429 -> "Zu viele Versuche. Sp\u00e4ter erneut versuchen."
                    503 -> "Gesicherte Passkey-Konfiguration fehlt. Keine Ersatzfreischaltung."
                    else -> "Ergebnis unklar oder Passkey abgebrochen. Serverstand neu laden; nicht blind erneut absenden."
                }
            // Setting uncertain blocks publishing until a list reload clears it.
            mutable.value = mutable.value.copy(
                signal = message,
                uncertain = true,
            )
        } finally {
            credentialPrompt = false
            // Only the current operation may clear busy.
            if (sequence == generation) {
                mutable.value =
                    mutable.value.copy(
                        busy = false,
                    )
            }
        }
    }
}

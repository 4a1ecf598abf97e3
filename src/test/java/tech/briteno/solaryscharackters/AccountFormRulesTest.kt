/*
 * Checks AccountController.submit against a fake AccountRepository that records each operation
 * with its fields and can fail every call with one fixed HTTP status. The first test gives each
 * form bad input and reads the controller's message, then shows that nothing reached the fake. The
 * second sets the fake to 429, 500 or 401 and checks which failure allows a retry, which blocks,
 * and which ends the session. Requests launch on backgroundScope, so runCurrent must run before
 * the fake's list or a server outcome can be read.
 */
package tech.briteno.solaryscharackters

import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account forms' checks in AccountController.submit: a refused input sends nothing. */
// runTest sets up the coroutine Main dispatcher, which reaches Android classes: run in Robolectric's
// sandbox, or the JVM's copy of android.os.Build breaks every Robolectric test after this class.
@RunWith(RobolectricTestRunner::class)
class AccountFormRulesTest {
    /**
     * Records the call before it may throw, so a failed request still counts as sent. With a
     * status set, every call throws ApiException with it; otherwise it answers an empty JSON
     * object.
     */
    private class Server(val status: Int? = null) : AccountRepository {
        val sent = mutableListOf<Pair<String, Map<String, Any?>>>()
        override suspend fun submit(operation: String, token: String?, fields: Map<String, Any?>): String {
            sent += operation to fields
            status?.let { throw ApiException(it) }
            return "{}"
        }
    }

    /**
     * The controller runs on the test's backgroundScope, so its requests run only at runCurrent
     * and are cancelled when runTest ends. The token is read through a lambda, so null models a
     * signed-out user, and ended counts session ends.
     */
    private fun TestScope.account(server: Server, token: String? = "token", ended: () -> Unit = {}) =
        AccountController(backgroundScope, server, { token }, ended).also { it.open() }

    @Test fun formsRefuseIncompleteInputBeforeSending() = runTest {
        val server = Server()
        val account = account(server)
        val good = "correct horse battery"
        // Returns the message right after submit, with no runCurrent in between, so only a check
        // made before sending can have set it.
        fun message(operation: String, current: String = "", password: String = "", confirmation: String = "", username: String = "", code: String = "", confirmed: Boolean = false): String? {
            account.submit(operation, current, password, confirmation, username, code, confirmed)
            return account.state.value.message
        }
        assertEquals("Bitte bestätige dein aktuelles Passwort.", message("password/change", password = good, confirmation = good))
        assertEquals("Neues Passwort: 15–200 Zeichen.", message("password/change", "old", "short", "short"))
        assertEquals("Die Passwörter stimmen nicht überein.", message("recovery/reset", password = good, confirmation = "$good!", username = "anna", code = "c"))
        assertEquals("Benutzername und gültiger Wiederherstellungsnachweis erforderlich.", message("support/complete", password = good, confirmation = good, username = "anna"))
        assertEquals("Benutzername und gültiger Wiederherstellungsnachweis erforderlich.", message("support/cases", username = " "))
        assertEquals("Bitte die Kontosperre ausdrücklich bestätigen.", message("account/deletion-request", "old"))
        // Every refusal above happened on the device, so the fake received no call.
        assertTrue(server.sent.isEmpty())
        // Trimmed username and code, untrimmed passwords, sent as the reset's fields.
        message("recovery/reset", password = " $good", confirmation = " $good", username = " anna ", code = " c1 "); runCurrent()
        // single() also proves that the earlier refused forms stayed unsent.
        assertEquals("recovery/reset" to mapOf("username" to "anna", "code" to "c1", "new_password" to " $good", "confirmation" to " $good"), server.sent.single())
    }

    @Test fun definiteRejectionsAllowRetryOtherFailuresBlockAnd401EndsTheSession() = runTest {
        val rejected = account(Server(429))
        // A 429 is a definite answer, and its message tells the user to wait.
        rejected.submit("recovery/codes", "old"); runCurrent()
        assertEquals("Zu viele Versuche. Bitte später erneut versuchen.", rejected.state.value.message)
        // uncertain stays false, so the form may be sent again.
        assertFalse(rejected.state.value.uncertain)
        val unclear = Server(500)
        val blocked = account(unclear)
        blocked.submit("recovery/codes", "old"); runCurrent()
        // A 500 leaves the outcome unknown, so the controller marks the state uncertain.
        assertTrue(blocked.state.value.uncertain)
        blocked.submit("recovery/codes", "old"); runCurrent()
        // While the state is uncertain the second submit is held back, and the fake counts only
        // the first call.
        assertEquals(1, unclear.sent.size)
        var ended = 0
        val expired = account(Server(401)) { ended++ }
        expired.submit("admin/status"); runCurrent()
        // A 401 calls the ended callback exactly once and leaves the session message in place.
        assertEquals(1, ended)
        assertEquals("Sitzung ungültig. Bitte erneut anmelden.", expired.state.value.message)
        // Without a session only recovery and support run; anything else closes the screen.
        val signedOut = account(Server(), token = null)
        signedOut.submit("recovery/codes", "old")
        assertFalse(signedOut.state.value.visible)
    }
}

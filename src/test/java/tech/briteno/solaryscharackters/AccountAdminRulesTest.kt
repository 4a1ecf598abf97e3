/*
 * Tests RuleForm's parsing and editing functions directly, then AdminController against a small
 * in-memory repository and a passkey bridge that always succeeds. The controller's clock is the
 * test scheduler's virtual time, so elevation expiry is reached by advancing time. Each controller
 * test calls open and activate first, running pending coroutines after each step.
 */
package tech.briteno.solaryscharackters

import java.io.IOException
import java.math.BigDecimal
import java.time.Instant
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the account and admin part: RuleForm's values and the admin area's elevation. */
@OptIn(ExperimentalCoroutinesApi::class)
// runTest sets up the coroutine Main dispatcher, which reaches Android classes: run in Robolectric's
// sandbox, or the JVM's copy of android.os.Build breaks every Robolectric test after this class.
@RunWith(RobolectricTestRunner::class)
class AccountAdminRulesTest {
    /**
     * Numbers must match JSON number syntax: a minus sign and an exponent are allowed, but a
     * leading zero, a plus sign, a bare leading dot and a comma are not. Anything else throws
     * IllegalArgumentException.
     */
    @Test fun ruleNumbersFollowJsonSyntaxOnly() {
        assertEquals(BigDecimal("-1.5e3"), RuleForm.number("-1.5e3"))
        assertEquals(BigDecimal("0.1"), RuleForm.number("0.1"))
        listOf("01", "+1", ".5", "", "1,5", "zwei").forEach { text ->
            assertThrows(text, IllegalArgumentException::class.java) { RuleForm.number(text) }
        }
    }

    @Test fun ruleDocumentsGrowOnlyAlongExistingPathsAndListedFields() {
        val blank = RuleForm.blank()
        val withDamage = RuleForm.addField(blank, "damage")
        assertTrue(JSONObject(withDamage).getJSONObject("fields").has("damage"))
        // A key outside the fixed set and a key that is already there are both refused.
        assertThrows(IllegalArgumentException::class.java) { RuleForm.addField(blank, "flavour") }
        assertThrows(IllegalArgumentException::class.java) { RuleForm.addField(withDamage, "damage") }
        // The last segment is set; an array index past the end pads with null; a missing parent throws.
        val renamed = RuleForm.replace(blank, listOf("specializations", "2"), "Feuer")
        // blank's specializations starts as [""], so writing index 2 fills index 1 with null: ["",
        // null, "Feuer"].
        assertEquals(JSONArray().put("").put(JSONObject.NULL).put("Feuer").toString(), JSONObject(renamed).getJSONArray("specializations").toString())
        assertThrows(Exception::class.java) { RuleForm.replace(blank, listOf("missing", "text"), "x") }
    }

    // A stand-in for the admin endpoints: answers by path and records what was sent.
    private class Server(val answer: (String) -> String) : AdminRepository {
        /**
         * Records each call's path with the elevation it carried, so tests can check which calls
         * used the admin session.
         */
        val calls = mutableListOf<Pair<String, String?>>()
        override suspend fun call(path: String, token: String, elevation: String?, body: JSONObject?, method: String): String {
            calls += path to elevation
            return answer(path)
        }
    }

    private object Passkey : PasskeyBridge {
        override suspend fun register(options: String) = "{}"
        override suspend fun authenticate(options: String) = "{}"
    }

    private fun adminAnswers(expiresAt: Long): (String) -> String = { path ->
        when {
            path == "/auth/admin/status" -> """{"eligible":true,"active":false,"activation_available":true,"identity":"ops"}"""
            path.endsWith("/authentication/options") -> """{"options":{},"challenge_id":"c1"}"""
            // The expiry is sent as an ISO instant built from epoch milliseconds on the same scale
            // as the virtual clock.
            path.endsWith("/authentication/verify") -> JSONObject().put("session", "elevated").put("expires_at", Instant.ofEpochMilli(expiresAt).toString()).toString()
            path.startsWith("/admin/support/cases") -> """{"items":[{"id":"case"}]}"""
            else -> """{"items":[]}"""
        }
    }

    private fun TestScope.admin(server: Server, expired: () -> Unit = {}) =
        AdminController(backgroundScope, server, { "token" }, expired, { testScheduler.currentTime })

    @Test fun elevationCountsDownToTheServerExpiryAndOnlyElevatedPathsCarryIt() = runTest {
        val server = Server(adminAnswers(expiresAt = 90_000))
        val admin = admin(server)
        admin.open(); runCurrent()
        admin.activate(Passkey); runCurrent()
        assertTrue(admin.state.value.active)
        // With the expiry at 90_000 ms and the clock at 0, 90 seconds remain.
        assertEquals(90L, admin.state.value.remaining)
        // Public pages go without the admin session, support cases with it.
        admin.list("sources"); runCurrent()
        admin.list("support"); runCurrent()
        assertEquals(listOf<String?>(null, "elevated"), server.calls.takeLast(2).map { it.second })
        advanceTimeBy(60_500)
        // After 60_500 ms, 29.5 seconds are left and the state shows 30.
        assertEquals(30L, admin.state.value.remaining)
        advanceTimeBy(30_000)
        // At 90_500 ms the expiry has passed, so elevation is over.
        assertFalse(admin.state.value.active)
        // Elevation has ended: the support page is emptied and a privileged call is not sent.
        assertTrue(admin.state.value.items.isEmpty())
        val sent = server.calls.size
        admin.list("support"); runCurrent()
        // The call count is unchanged, so no request went out without elevation.
        assertEquals(sent, server.calls.size)
        assertEquals("Passkey-Bestätigung erforderlich. Dein Arbeitsbereich bleibt geöffnet.", admin.state.value.status)
    }

    @Test fun backgroundEndsElevationOnceThePasskeyPromptIsOver() = runTest {
        val admin = admin(Server(adminAnswers(expiresAt = 900_000)))
        admin.open(); runCurrent()
        admin.activate(Passkey); runCurrent()
        admin.background()
        assertFalse(admin.state.value.active)
    }

    /**
     * Only paths starting with /admin/ fail. The /auth/admin/ calls of open and activate still
     * succeed, so activate can re-elevate before each list. A 409 gives a conflict message without
     * uncertainty, a transport IOException leaves the outcome uncertain, and a 401 calls the
     * expired callback once, hides the area and clears the status.
     */
    @Test fun privilegedFailuresAreUncertainOnlyInTransportAnd401EndsTheSession() = runTest {
        var failure: Exception = ApiException(409)
        val server = Server { path -> if (path.startsWith("/admin/")) throw failure else adminAnswers(900_000)(path) }
        var ended = 0
        val admin = admin(server) { ended++ }
        admin.open(); runCurrent()
        admin.activate(Passkey); runCurrent()
        admin.list("support"); runCurrent()
        assertEquals("Stand geändert. Neu laden und Entscheidung erneut prüfen.", admin.state.value.status)
        assertFalse(admin.state.value.uncertain)
        admin.activate(Passkey); runCurrent()
        failure = IOException("timeout")
        admin.list("support"); runCurrent()
        assertTrue(admin.state.value.uncertain)
        failure = ApiException(401)
        admin.activate(Passkey); runCurrent()
        admin.list("support"); runCurrent()
        assertEquals(1, ended)
        assertFalse(admin.state.value.visible)
        assertNull(admin.state.value.status)
    }
}

package tech.briteno.solaryscharackters

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import stubs.AdminRoutes
import stubs.PasskeyProviderStandIn
import stubs.StubServer

/** Jobs U1-U10 and D1-D4 through MainActivity against the stand-in and the device's stand-in passkey provider. */
@RunWith(RobolectricTestRunner::class)
class AccountAdminJobsTest {
    /**
     * Initialised before the rule field, so the server and provider exist before the activity
     * launches. JUnit makes a new instance, and so a new server, for each test.
     */
    private val server: StubServer = StandIn.start().also { PasskeyProviderStandIn.install() }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * The stored session is cleared as well as the server stopped, so no sign-in carries into the
     * next test.
     */
    @After fun stop() { Session.clear(); server.stop() }

    private val newPassword = "a much longer new passphrase"

    /** Types into the [index]th field labelled [label] (the account screen repeats some labels). */
    private fun type(label: String, value: String, index: Int) =
        app.onAllNodes(hasSetTextAction() and hasText(label))[index].performScrollTo().performTextInput(value)

    /** The dialog's confirm button (a dialog does not scroll). */
    private fun confirm() = app.onNode(hasText("Abmelden") and hasClickAction()).performClick()

    /**
     * Assumes that the confirmation box guarding the next button is the first toggleable node on
     * screen.
     */
    private fun tick() = app.onAllNodes(isToggleable())[0].performScrollTo().performClick()

    /**
     * Each see confirms a screen before the next tap, so a failed sign-in fails here and not at a
     * later tap.
     */
    private fun openAccount(name: String) {
        app.signIn(name)
        app.see("Meine Charaktere")
        app.tap("Konto & Sicherheit")
        app.see("Konto und Sicherheit")
    }

    /** An operator with a passkey on this device, set up through the app's own API classes. */
    private fun operator(name: String): String = runBlocking {
        // The user's ordinary token. The registration calls pass it with a null elevation, because
        // there is no admin session yet.
        val token = StandIn.user(name)
        val (permit, secret) = AdminRoutes.eligible(server, name)
        val api = AdminApi()
        // Requesting options needs the current password and the permit pair. The reply holds the
        // options for the provider and a challenge_id that verify must send back.
        val options = JSONObject(api.call("/auth/admin/passkeys/registration/options", token, null, JSONObject().put("current_password", StandIn.PASSWORD).put("permit_id", permit).put("permit_secret", secret), "POST"))
        val credential = AndroidPasskeys(RuntimeEnvironment.getApplication()).register(options.getJSONObject("options").toString())
        api.call("/auth/admin/passkeys/registration/verify", token, null, JSONObject().put("challenge_id", options.getString("challenge_id")).put("credential", JSONObject(credential)), "POST")
        // Returns the plain user token, not an admin session, so callers still elevate on their
        // own.
        token
    }

    /** Activates admin mode through the app's API classes; returns the elevated admin session. */
    private fun elevation(token: String): String = runBlocking {
        val api = AdminApi()
        val options = JSONObject(api.call("/auth/admin/passkeys/authentication/options", token, null, JSONObject(), "POST"))
        val credential = AndroidPasskeys(RuntimeEnvironment.getApplication()).authenticate(options.getJSONObject("options").toString())
        // The verify reply's session is the elevated admin session. U8 ignores it and relies on
        // the elevation the server records, while D2 passes it as the elevation argument of
        // AdminApi.call.
        JSONObject(api.call("/auth/admin/passkeys/authentication/verify", token, null, JSONObject().put("challenge_id", options.getString("challenge_id")).put("credential", JSONObject(credential)), "POST")).getString("session")
    }

    /** Opens the operator area and activates admin mode with the passkey. */
    private fun elevate(name: String) {
        // Needs a passkey registered through operator first, or the activation button this waits
        // for is not offered.
        openAccount(name)
        app.tap("Betreiberbereich öffnen")
        app.see("Mit Passkey aktivieren")
        app.tap("Mit Passkey aktivieren")
        app.see("Zusätzlich authentifiziert. Serverrechte gelten bei jeder Aktion.")
    }

    // U1
    @Test fun openTheAccountScreen() {
        // Only the account must exist; the UI does the sign-in.
        StandIn.user("ulla")
        openAccount("ulla")
        app.see("Passwort, Wiederherstellung, Geräte und Betreiberstatus")
        app.see("Wiederherstellungscodes")
    }

    // U2
    @Test fun changePassword() {
        StandIn.user("uwe")
        openAccount("uwe")
        // Index 0 is the account screen's first current-password field, the one for the password
        // change. U3 uses index 1 and U5 uses index 2.
        type("Aktuelles Passwort", StandIn.PASSWORD, 0)
        app.type("Neues Passwort", newPassword)
        app.type("Neues Passwort bestätigen", newPassword)
        app.tap("Passwort ändern")
        app.see("Passwort geändert. Alle bisherigen Sitzungen sind beendet. Bitte erneut anmelden.")
        // The server holds the new password and no sessions, as the message claims.
        assertEquals(newPassword, server.userNamed("uwe")!!.password)
        assertTrue(server.sessions.isEmpty())
    }

    // U3
    @Test fun recoveryCodes() {
        StandIn.user("ute")
        openAccount("ute")
        type("Aktuelles Passwort", StandIn.PASSWORD, 1)
        app.tap("Neue Codes erzeugen")
        app.see("Nur jetzt sichtbar. Sicher außerhalb der App aufbewahren. Alte Codes sind ungültig.")
        // The server keeps the codes as a set under recovery.codes: eight distinct codes, each
        // checked on screen.
        @Suppress("UNCHECKED_CAST") val codes = server.userNamed("ute")!!.data["recovery.codes"] as Set<String>
        assertEquals(8, codes.size)
        codes.forEach { app.see(it) }
    }

    // U4
    @Test fun resetWithARecoveryCode() {
        val token = StandIn.user("udo")
        // The code comes through AccountApi with the token while the app stays signed out, so the
        // reset starts from the signed-out screen.
        val code = runBlocking { JSONObject(AccountApi().submit("recovery/codes", token, mapOf("current_password" to StandIn.PASSWORD))).getJSONArray("codes").getString(0) }
        app.tap("Konto wiederherstellen oder Support")
        // The recovery screen repeats the username field. Index 0 belongs to the recovery-code
        // reset, 1 to opening a support case and 2 to finishing a support recovery, as U6 and U7
        // show.
        type("Benutzername", "udo", 0)
        app.type("Wiederherstellungscode", code)
        type("Neues Passwort", newPassword, 0)
        type("Neues Passwort bestätigen", newPassword, 0)
        app.tap("Passwort zurücksetzen")
        app.see("Passwort geändert. Alle bisherigen Sitzungen sind beendet. Bitte erneut anmelden.")
        assertEquals(newPassword, server.userNamed("udo")!!.password)
    }

    // U5
    @Test fun requestAccountDeletion() {
        StandIn.user("ulf")
        openAccount("ulf")
        type("Aktuelles Passwort", StandIn.PASSWORD, 2)
        // The deletion request needs its confirmation box ticked.
        tick()
        app.tap("Löschung beantragen")
        app.see("Löschanfrage erfasst. Das Konto ist gesperrt. Die endgültige Datenlöschung ist noch nicht abgeschlossen.")
        // The server marks the account locked, and the app falls back to the signed-out screen.
        assertTrue(server.userNamed("ulf")!!.data.containsKey("account.locked"))
        app.see("Ohne Anmeldung: Wiederherstellung und Support")
        // The locked account signs in no more.
        assertEquals(401, (runCatching { runBlocking { BritenoApi().login("ulf", StandIn.PASSWORD, false) } }.exceptionOrNull() as ApiException).status)
    }

    // U6
    @Test fun openASupportCase() {
        StandIn.user("uma")
        app.tap("Konto wiederherstellen oder Support")
        type("Benutzername", "uma", 1)
        app.tap("Supportfall eröffnen")
        app.see("Supportfall aufgenommen", substring = true)
        // Exactly one case exists, filed under this username.
        assertEquals("uma", AdminRoutes.store(server).cases.single().getString("username"))
    }

    // U7
    @Test fun finishSupportRecovery() {
        StandIn.user("urs")
        // The case is filed without a token, as a signed-out user would.
        runBlocking { AccountApi().submit("support/cases", null, mapOf("username" to "urs")) }
        // AdminRoutes.authorize stands in for an operator's approval and gives the one-time secret
        // the user then enters.
        val secret = AdminRoutes.authorize(AdminRoutes.store(server).cases.single()).getString("secret")
        app.tap("Konto wiederherstellen oder Support")
        type("Benutzername", "urs", 2)
        app.type("Einmaliges Geheimnis", secret)
        // Index 1 is the new-password field of the support form, the second form with this label.
        type("Neues Passwort", newPassword, 1)
        type("Neues Passwort bestätigen", newPassword, 1)
        app.tap("Wiederherstellung abschließen")
        app.see("Passwort geändert. Alle bisherigen Sitzungen sind beendet. Bitte erneut anmelden.")
        assertEquals(newPassword, server.userNamed("urs")!!.password)
    }

    // U8: an operator whose admin mode is active (elevated through the API) sees it and ends it.
    @Test fun adminStatusAndEndAdminMode() {
        // Elevation happens through the API before the UI sign-in, so Status prüfen finds admin
        // mode already active.
        elevation(operator("uli"))
        openAccount("uli")
        app.tap("Status prüfen")
        app.see("Admin-Modus aktiv bis", substring = true)
        app.tap("Admin-Modus beenden")
        app.see("Admin-Modus beendet.")
        app.tap("Status prüfen")
        // After ending admin mode, the status still reports server-side eligibility.
        app.see("Serverseitig berechtigt.", substring = true)
    }

    // U9 and U10: list the devices, sign out another one, then all of them.
    @Test fun listAndSignOutDevices() {
        // This token is a second session for uta. The UI sign-in adds this device's own, so the
        // list shows two.
        val other = StandIn.user("uta")
        openAccount("uta")
        app.tap("Sitzungen laden")
        app.see(" · dieses Gerät", substring = true)
        app.tap("Gerät abmelden")
        // confirm matches only the exact text Abmelden, not the Gerät abmelden button behind the
        // dialog.
        confirm()
        app.see("Abmeldung bestätigt. Übersicht neu laden.")
        // The other token's session is gone, and only this device's session is left.
        assertFalse(server.sessions.containsKey(other))
        assertEquals(1, server.sessions.size)
        app.tap("Alle deine Sitzungen abmelden")
        confirm()
        // Signing out all sessions, including this device's, returns the app to the signed-out
        // screen.
        app.see("Konto wiederherstellen oder Support")
        assertTrue(server.sessions.isEmpty())
    }

    // D1: register a passkey with the permit, activate admin mode with it, deactivate.
    @Test fun registerAPasskeyActivateAndDeactivate() {
        StandIn.user("dana")
        // The permit pair is made before the screen opens, and the user enters it during
        // registration.
        val (permit, secret) = AdminRoutes.eligible(server, "dana")
        openAccount("dana")
        app.tap("Betreiberbereich öffnen")
        app.see("dana")
        app.tap("Passkey registrieren")
        app.type("Aktuelles Passwort", StandIn.PASSWORD)
        app.type("Freigabe-ID", permit)
        app.type("Freigabe-Geheimnis", secret)
        app.tap("Passkey anlegen")
        app.see("Passkey registriert. Admin-Modus anschließend ausdrücklich aktivieren.")
        // Reopened, the area reads the server's status anew: activation is now available.
        app.tap("Zurück")
        app.tap("Betreiberbereich öffnen")
        app.see("Mit Passkey aktivieren")
        app.tap("Mit Passkey aktivieren")
        app.see("Zusätzlich authentifiziert. Serverrechte gelten bei jeder Aktion.")
        app.see("Aktiv, noch", substring = true)
        app.tap("Admin-Modus beenden")
        app.see("Passkey-Bestätigung erforderlich. Dein Arbeitsbereich bleibt geöffnet.")
        // Ending admin mode removes the server's elevation record, not only the app's countdown.
        assertTrue(AdminRoutes.store(server).elevations.isEmpty())
    }

    // D2: content search, the content and rule changes with their notices, and acknowledging one.
    @Test fun searchContentSeeChangesAndAcknowledgeANotice() {
        val token = operator("dirk")
        // Seeds one source entry for the content search to find.
        AdminRoutes.content(server, "source", "Feuerball, Grundregelwerk S. 12")
        // A published rule, through the app's API classes, makes a change and a notice.
        runBlocking {
            val api = AdminApi()
            val session = elevation(token)
            val payload = JSONObject(RuleForm.blank()).put("name", "Eislanze")
            val draft = JSONObject(api.call("/admin/rules/drafts", token, session, JSONObject().put("payload", payload).put("ability_id", "eislanze"), "POST"))
            // Expected versions 1 and 0 mean a first draft version and no published rule yet.
            // Publishing creates the change and the notice checked below.
            api.call("/admin/rules/drafts/${draft.getString("id")}/publication-command", token, session, JSONObject().put("expected_draft_version", 1).put("expected_rule_version", 0).put("reason", "Quelle geprüft").put("confirm", true), "POST")
        }
        val store = AdminRoutes.store(server)
        openAccount("dirk")
        app.tap("Betreiberbereich öffnen")
        app.see("Quellen")
        app.tap("Quellen")
        app.see("Feuerball, Grundregelwerk S. 12")
        app.tap("Regeln")
        app.see("Eislanze")
        app.tap("Zurück")
        app.tap("Inhaltsänderungen und Hinweise")
        app.see("Regel geändert: Eislanze")
        app.see("Eislanze: Version 1")
        // Acknowledged from the rule-change feed (a POST: the host JVM's HttpURLConnection refuses
        // the content notices' PATCH).
        app.tap("Regeländerungen")
        // The feed loads after the tap, so this waits up to ten seconds for an enabled button
        // before tapping.
        app.waitUntil(10_000) { app.onAllNodes(hasText("Als gelesen markieren") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.tap("Als gelesen markieren")
        app.see("Gelesen")
        // Only one read entry exists, holding exactly one acknowledged item.
        assertEquals(1, store.read.values.single().size)
    }

    // D3: list support cases, open one, authorize it; the one-time secret is shown.
    @Test fun listOpenAndAuthorizeASupportCase() {
        operator("doro")
        StandIn.user("sven")
        // The support case comes from a signed-out user, with no token, before the operator opens
        // the queue.
        runBlocking { AccountApi().submit("support/cases", null, mapOf("username" to "sven")) }
        elevate("doro")
        app.tap("Support")
        app.see("sven")
        app.tap("Öffnen")
        app.see("Supportfall freischalten")
        // Authorizing needs its confirmation box ticked first.
        tick()
        app.tap("Freischalten")
        app.see("Nur einmal sichtbar, gültig bis", substring = true)
        // The secret on screen is the one the server stored for the case.
        app.see(AdminRoutes.store(server).cases.single().getString("secret"))
    }

    // D4: a rule draft saved through RuleFields, compared, discarded; a second one published.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun saveCompareDiscardAndPublishARuleDraft() {
        operator("dieter")
        elevate("dieter")
        app.tap("Regeln")
        // Each draft uses the same ability ID. The comparison output shows changed_fields once the
        // draft differs from the published rule.
        fun draft(name: String) {
            app.type("Fähigkeit (ID)", "feuerball")
            app.type("Name", name)
            app.tap("Entwurf speichern")
            app.see("Privater Regelentwurf gespeichert.")
            app.tap("Mit veröffentlichter Regel vergleichen")
            app.see("changed_fields", substring = true)
        }
        // The first, misspelt draft is discarded, and the second is published under the same ID.
        draft("Feuerbal")
        app.tap("Entwurf verwerfen")
        app.see("Privater Entwurf verworfen. Historische Publikationen bleiben erhalten.")
        draft("Feuerball")
        app.type("Begründung der Veröffentlichung", "Quelle geprüft")
        tick()
        app.tap("Veröffentlichen")
        app.see("Historische Publikation wurde durch ein eigenes Ereignis gesperrt.")
        val rule = AdminRoutes.store(server).rules.getValue("feuerball")
        // The published payload carries the second draft's name, and no drafts remain.
        assertEquals("Feuerball", rule.getJSONObject("payload").getString("name"))
        assertTrue(AdminRoutes.store(server).drafts.isEmpty())
    }
}

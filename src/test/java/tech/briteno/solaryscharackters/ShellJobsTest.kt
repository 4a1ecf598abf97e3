/*
 * Drives MainActivity under Robolectric through Compose test nodes, the way a user would, against
 * a StubServer started for each test. It then checks both the screen and the server's recorded
 * sessions, users and stored characters. Some setup goes straight through BritenoApi or
 * CampaignApi in runBlocking, so a test starts with users, characters or campaigns already in
 * place. The update gate and the session are shared by the whole process, and the gate and last
 * manifest are kept in files, so all of them are reset around every test.
 */
package tech.briteno.solaryscharackters

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.lifecycle.Lifecycle
import org.json.JSONObject
import stubs.AuthRoutes
import stubs.CampaignRoutes
import stubs.CharacterRoutes
import stubs.StubServer
import stubs.UpdateRoutes

// Jobs S3-S15 of the shell part, through MainActivity against the stand-in, as a user would.
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own freshly started
     * server, stopped again in stop().
     */
    private val server: StubServer = StandIn.start()

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    // The gate only ever rises inside one process and is kept in a file, as is the last manifest;
    // each test starts from an app that is current.
    @Before @After fun current() {
        // The flow is found by its field name through getDeclaredField and isAccessible, so
        // renaming that field in UpdateGate breaks this reset when the test runs, not when it
        // compiles.
        @Suppress("UNCHECKED_CAST")
        (UpdateGate::class.java.getDeclaredField("mutable").apply { isAccessible = true }.get(UpdateGate) as MutableStateFlow<Int>).value = 0
        // Deleting both files keeps a raised minimum or a cached manifest from one test away from
        // the next start of the app.
        listOf("minimum-version.txt", "update-manifest.json").forEach { java.io.File(RuntimeEnvironment.getApplication().noBackupFilesDir, it).delete() }
    }

    @After fun stop() { Session.clear(); server.stop() }

    /**
     * Creates the user and a character through the API before any sign-in, so the list already
     * holds it when the screen loads; the three scores of 15 spend the full 27 points the draft
     * needs to be valid.
     */
    private fun character(name: String, user: String) = runBlocking {
        val token = StandIn.user(user)
        val draft = listOf("name" to name, "hp_current" to "9", "hp_max" to "9", "class_name" to "Krieger", "specialization" to "Hüter",
            "strength" to "15", "dexterity" to "15", "constitution" to "15").fold(CharacterDraft.create()) { d, (k, v) -> d.change(k, v) }
        BritenoApi().createCharacter(token, draft.payload())
    }

    /**
     * Finds the text field by its label. The scroll is wrapped in runCatching because
     * performScrollTo throws when the node has no scrollable parent, and a field already in view
     * needs no scroll.
     */
    private fun replace(label: String, value: String) = app.onNode(hasSetTextAction() and hasText(label)).also { runCatching { it.performScrollTo() } }.performTextReplacement(value)

    private fun choose(dropdown: Int, choice: String) {
        // Dropdowns are told apart only by their position among clickable nodes showing the arrow,
        // so a new dropdown above one of them shifts every index the editor test uses.
        app.onAllNodes(hasText("▾") and hasClickAction())[dropdown].also { runCatching { it.performScrollTo() } }.performClick()
        app.press(choice)
    }

    private fun section(name: String) {
        // Opens the section picker by its label prefix, then picks the named section.
        app.click(hasText("Bereich:", substring = true) and hasClickAction())
        app.press(name)
    }

    private fun signInRemembered(name: String) {
        app.write("Benutzername", name)
        app.write("Passwort", StandIn.PASSWORD)
        // Turns on staying signed in through the toggleable node of the sign-in form, which makes
        // the server hand out a refresh token.
        app.click(isToggleable())
        app.press("Anmelden")
        app.see("Angemeldet als $name")
    }

    // S3 and S4: "Angemeldet bleiben" keeps the session on the device; the next start restores it.
    @Test fun stayingSignedInRestoresTheSessionAtStart() {
        StandIn.user("hanna")
        signInRemembered("hanna")
        // Only a remembered login carries a refresh token, so exactly one such session shows this
        // sign-in was kept.
        assertEquals(1, server.sessions.values.count { it.refresh != null })
        // The next start: a fresh view model (the old one dropped) and a new MainActivity, which restores the session.
        app.runOnUiThread { app.activity.viewModelStore.clear() }
        // Without clearing the store first, the recreated activity would get the old view model
        // back with its session still in memory, and the check below would pass without any
        // restore.
        app.activityRule.scenario.recreate()
        app.see("Angemeldet als hanna")
        app.onNodeWithText("Anmelden").assertDoesNotExist()
    }

    // S5: an access token about to expire is renewed through the refresh token without the user noticing.
    @Test fun anExpiringTokenIsRenewedSilently() {
        StandIn.user("ida")
        // A twenty-second access lifetime forces renewals during this short run; at least two
        // refreshes must be recorded while the user stays signed in.
        server.data[AuthRoutes.ACCESS_SECONDS] = 20
        signInRemembered("ida")
        app.press("Liste aktualisieren")
        app.see("Noch keine Charaktere. Lege deinen ersten Charakter an.")
        app.see("Angemeldet als ida")
        assertTrue((server.data[AuthRoutes.REFRESHES] as Int) >= 2)
    }

    // S6: a 426 raises the update gate; normal calls stay blocked, but the session can still be ended.
    @Test fun aForcedUpdateBlocksCallsButNotTheLogout() {
        StandIn.user("jan")
        // The session count before sign-in is the baseline the logout must return to.
        val others = server.sessions.size
        app.signIn("jan")
        app.see("Angemeldet als jan")
        // From now on the server answers normal calls with 426, which raises the process-wide
        // update gate.
        server.data[AuthRoutes.MINIMUM_VERSION] = 59
        app.press("Liste aktualisieren")
        app.see("Briteno-Update erforderlich")
        app.see("Diese Version wird nicht mehr unterstützt. Normale Serveraktionen bleiben bis zum Update gesperrt.")
        // No "Später": the dialog stays. The gate now stops normal calls before they leave the app,
        // even though the server would answer again, while this device's session can still be ended.
        app.onNodeWithText("Später").assertDoesNotExist()
        server.data.remove(AuthRoutes.MINIMUM_VERSION)
        val model = ViewModelProvider(app.activity)[CharactersViewModel::class.java]
        // A fresh BritenoApi still gets 426 after the server's minimum is gone, so the block comes
        // from the gate inside the app, not from the server.
        val blocked = runCatching { runBlocking { BritenoApi().characters(model.sessionToken()!!) } }.exceptionOrNull()
        assertEquals(426, (blocked as ApiException).status)
        // logoutDevice runs on the UI thread, and waitUntil polls until the server has dropped
        // this device's session.
        app.runOnUiThread { model.logoutDevice() }
        app.waitUntil(10_000) { server.sessions.size == others }
        app.see("Neues Konto erstellen")
    }

    // S8: open a character's detail and close it again.
    @Test fun openAndCloseACharacter() {
        character("Mira", "kai")
        app.signIn("kai")
        app.see("Mira")
        app.press("Mira")
        // HP 9 of 9 and strength 15 come from the draft built in character(); the modifier is (15
        // − 10) / 2 rounded down, so +2.
        app.see("TP: 9 / 9 · XP: 0")
        app.see("Stärke: 15 (+2)")
        app.press("Zurück")
        app.see("Meine Charaktere")
        app.onNodeWithText("TP: 9 / 9 · XP: 0").assertDoesNotExist()
    }

    // S9: a new character through the editor: profile, class and specialization, species, HP, point buy 27, training.
    @Test fun createACharacterThroughTheEditor() {
        StandIn.user("lena")
        app.signIn("lena")
        app.press("Neuer Charakter")
        app.see("Charakter erstellen")
        app.write("Name", "Talia")
        // The indices follow the dropdowns' screen order. The class is picked before its
        // specialization because picking a class clears the specialization.
        choose(3, canonicalSpecies.first())
        app.press("Volksmerkmale")
        app.press("Schließen")
        choose(4, "Schmied")
        choose(5, "Krieger")
        choose(6, "Waffenmeister")
        section("Werte")
        app.write("Aktuelle HP", "11")
        app.write("Maximale HP", "11")
        section("Attribute")
        // Seven raises on each of three attributes take them from 8 to 15. Three 15s cost the
        // whole 27 points, so the remainder reads 0 and wisdom can no longer be raised.
        repeat(7) { listOf("Stärke", "Geschicklichkeit", "Konstitution").forEach { app.click(hasContentDescription("$it erhöhen")) } }
        app.see("Verbleibend: 0", substring = true)
        app.onNodeWithContentDescription("Weisheit erhöhen").assertIsNotEnabled()
        section("Eigenheiten & Ausbildung")
        app.press("Eigenheiten & Ausbildung starten")
        // Starting training shows its budget of 12 points with nothing spent.
        app.see("Ausgegeben: 0 / 12 · Verbleibend: 12")
        app.press("Speichern")
        app.see("Charakter gespeichert.")
        app.see("Talia")
        app.see("Stärke: 15 (+2)")
        // The server's stored copy confirms that specialization, species and a training entry were
        // sent, not only shown.
        val stored = CharacterRoutes.characters(server.userNamed("lena")!!).values.single()
        assertEquals("Waffenmeister", stored.getString("specialization"))
        assertEquals(canonicalSpecies.first(), stored.getString("species"))
        assertTrue(stored.has("training"))
    }

    // S10: edit a character (name and a point buy of 27 with a score above 15); the change goes to the server.
    @Test fun editACharacter() {
        character("Mira", "mats")
        app.signIn("mats")
        app.press("Mira")
        app.see("TP: 9 / 9 · XP: 0")
        app.press("Bearbeiten")
        app.see("Charakter bearbeiten")
        replace("Name", "Mira Sturmfeder")
        section("Attribute")
        // Seven, two and four steps down take the three 15s to 8, 13 and 11, and ten raises take
        // intelligence from 8 to 18. The remainder of 0 shows this spread spends exactly 27
        // points, and 18 shows as +4.
        listOf("Stärke" to 7, "Geschicklichkeit" to 2, "Konstitution" to 4).forEach { (name, steps) -> repeat(steps) { app.click(hasContentDescription("$name verringern")) } }
        repeat(10) { app.click(hasContentDescription("Intelligenz erhöhen")) }
        app.see("Verbleibend: 0", substring = true)
        app.press("Speichern")
        app.see("Charakter gespeichert.")
        app.see("Mira Sturmfeder")
        app.see("Intelligenz: 18 (+4)")
        assertEquals("Mira Sturmfeder", CharacterRoutes.characters(server.userNamed("mats")!!).values.single().getString("name"))
    }

    // S11: leaving an editor with unsaved input asks first; "Zurück" keeps the draft, "Verwerfen" drops it.
    @Test fun closingTheEditorAsksBeforeDiscarding() {
        StandIn.user("nora")
        app.signIn("nora")
        app.press("Neuer Charakter")
        app.write("Name", "Entwurf")
        app.press("Abbrechen")
        app.see("Änderungen verwerfen?")
        // In the dialog, Zurück returns to the editor with the draft kept and marked as unsaved;
        // only Verwerfen leaves it.
        app.press("Zurück")
        app.see("Nicht gespeicherte Änderungen")
        app.press("Abbrechen")
        app.press("Verwerfen")
        app.see("Meine Charaktere")
        app.onNodeWithText("Charakter erstellen").assertDoesNotExist()
        // The server holds no character, so the discarded draft never left the device.
        assertTrue(CharacterRoutes.characters(server.userNamed("nora")!!).isEmpty())
    }

    // S12: logging out revokes this device at the server; without the server it logs out locally and says so.
    @Test fun logOutRevokesThisDeviceOrSaysItWasLocalOnly() {
        StandIn.user("otto")
        val others = server.sessions.size
        app.signIn("otto")
        app.see("Angemeldet als otto")
        app.press("Abmelden")
        app.see("Neues Konto erstellen")
        // The count back at its baseline shows the server revoked this device's session.
        assertEquals(others, server.sessions.size)
        app.signIn("otto")
        app.see("Angemeldet als otto")
        // With the server gone, the logout cannot be confirmed; the app still signs out and says
        // the revocation was local only.
        server.stop()
        app.press("Abmelden")
        app.see("Lokal abgemeldet. Serverwiderruf nicht bestätigt; bei Bedarf über ein anderes Gerät widerrufen.")
        app.see("Neues Konto erstellen")
    }

    // S13: back in the foreground, the app asks again whether the open campaign is still open to the user.
    @Test fun campaignAccessIsCheckedAgainOnResume() {
        val dm = StandIn.user("sven")
        // One user creates the campaign and a second joins it by invitation, both through the API,
        // so the UI only has to open it.
        runBlocking { CampaignApi(BritenoApi()).create(dm, JSONObject().put("name", "Nebelküste").put("description", "").put("progression_mode", "milestone").toString()) }
        val campaign = CampaignRoutes.campaigns(server).values.single()
        runBlocking { CampaignApi(BritenoApi()).join(StandIn.user("rosa"), campaign.invitation) }
        app.signIn("rosa")
        app.see("Angemeldet als rosa")
        app.press("Kampagnen")
        app.press("Nebelküste")
        app.see("Kampagnenbereiche")
        // While the app is in the background, the DM removes rosa from the campaign.
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Membership is switched off directly in the server's data while the activity is only
        // CREATED, so the app learns of it only by checking again on resume.
        campaign.members.getValue(server.userNamed("rosa")!!.id).active = false
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.see("Kampagnenzugriff nicht mehr verfügbar. Geschützte Inhalte wurden geschlossen.")
        app.onNodeWithText("Kampagnenbereiche").assertDoesNotExist()
    }

    // S14: the test server can be chosen only while signed out; the app then talks to the new one.
    @Test fun chooseTheTestServerWhileSignedOut() {
        // A second server lets the test tell which one the app talks to after the switch.
        val other = StubServer()
        val address = other.start()
        try {
            runBlocking { BritenoApi(address).register("paula", StandIn.PASSWORD) }
            app.press("Server")
            app.see("Testserver wählen")
            // An address outside the allowed ranges is refused with an error, and the dialog stays
            // open.
            replace("Adresse", "https://8.8.8.8:443")
            app.press("Speichern und abmelden")
            app.see("Ungültige oder unsichere Adresse.", substring = true)
            // The trailing slash is accepted and dropped, so the stored endpoint equals the plain
            // address checked below.
            replace("Adresse", "$address/")
            // The old activity is kept so the wait can tell when a new instance has replaced it.
            val before = app.activity
            app.press("Speichern und abmelden")
            // The app signs out and starts its screen anew (Activity.recreate runs from the main loop).
            app.waitUntil(10_000) { app.onAllNodes(hasText("Neues Konto erstellen")).fetchSemanticsNodes().isNotEmpty() && app.activity !== before }
            assertEquals(address, BetaEndpoint.current)
            app.signIn("paula")
            app.see("Angemeldet als paula")
            app.see("Testserver: $address")
            // Choosing a server is offered only while signed out, so the button is gone now.
            app.onNode(hasText("Server") and hasClickAction()).assertDoesNotExist()
            // The user exists only on the new server, which shows the sign-in went there.
            assertTrue(other.userNamed("paula") != null && server.userNamed("paula") == null)
        } finally {
            other.stop()
        }
    }

    // S15: check for an update, download it; the stand-in's APK carries no key of the maker's, so it
    // is refused and nothing is installable; open the download page; dismiss.
    @Test fun checkDownloadRefuseOpenPageAndDismiss() {
        val updater = ViewModelProvider(app.activity)[AppUpdater::class.java]
        // Offers an update whose download is 2048 raw bytes rather than a signed APK, while the
        // offer itself names AndroidRelease.SIGNER as its signer.
        UpdateRoutes.offer(server, app.activity.packageName, AndroidRelease.SIGNER, ByteArray(2048) { it.toByte() })
        // Set before the wait, so the updater's later connections go through UpdateRoutes.connect
        // for the current endpoint.
        updater.openConnectionForTest = UpdateRoutes.connect(BetaEndpoint.current)
        // The updater may still be busy with a check; the dialog is opened only after it is idle.
        app.waitUntil(10_000) { !updater.state.value.busy }
        app.press("Updates")
        app.see("Briteno-Update verfügbar")
        app.see("Verfügbar: Alpha 60 (60)", substring = true)
        app.press("Update herunterladen")
        app.see("Download oder Prüfung fehlgeschlagen. Keine Installation. Erneut versuchen.")
        app.onNodeWithText("Installation starten").assertDoesNotExist()
        // A refused download leaves no APK file behind.
        assertTrue(!updater.apk.exists())
        app.press("Sichere Download-Seite öffnen")
        // Robolectric records the started intent instead of opening a browser; its data is the
        // download page's address.
        assertEquals("https://downloads.updates.example/", shadowOf(app.activity).nextStartedActivity.dataString)
        app.press("Später")
        app.waitUntil(5_000) { app.onAllNodes(hasText("Briteno-Update verfügbar")).fetchSemanticsNodes().isEmpty() }
    }
}

package tech.briteno.solaryscharackters

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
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
import stubs.StubServer
import stubs.UpdateRoutes

// Jobs S3-S15 of the shell part, through MainActivity against the stand-in, as a user would.
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    private val server: StubServer = StandIn.start()

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    // The gate only ever rises inside one process and is kept in a file, as is the last manifest;
    // each test starts from an app that is current.
    @Before @After fun current() {
        @Suppress("UNCHECKED_CAST")
        (UpdateGate::class.java.getDeclaredField("mutable").apply { isAccessible = true }.get(UpdateGate) as MutableStateFlow<Int>).value = 0
        listOf("minimum-version.txt", "update-manifest.json").forEach { java.io.File(RuntimeEnvironment.getApplication().noBackupFilesDir, it).delete() }
    }

    @After fun stop() { Session52.clear(); server.stop() }

    private fun character(name: String, user: String) = runBlocking {
        val token = StandIn.user(user)
        val draft = listOf("name" to name, "hp_current" to "9", "hp_max" to "9", "class_name" to "Krieger", "specialization" to "Hüter",
            "strength" to "15", "dexterity" to "15", "constitution" to "15").fold(CharacterDraft.create()) { d, (k, v) -> d.change(k, v) }
        BritenoApi().createCharacter(token, draft.payload())
    }

    // Like tap and type of StandIn.kt, for nodes that may sit outside any scrolling list (dialogs, menus).
    private fun SemanticsNodeInteraction.reach() = apply { runCatching { performScrollTo() } }
    private fun press(label: String) = app.onNode(hasText(label) and hasClickAction()).also { app.waitUntil(10_000) { app.onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() } }.reach().performClick()
    private fun replace(label: String, value: String) = app.onNode(hasSetTextAction() and hasText(label)).reach().performTextReplacement(value)

    private fun choose(dropdown: Int, choice: String) {
        app.onAllNodes(hasText("▾") and hasClickAction())[dropdown].reach().performClick()
        app.onNode(hasText(choice) and hasClickAction()).performClick()
    }

    private fun type(label: String, value: String) = app.onNode(hasSetTextAction() and hasText(label)).also { app.waitUntil(10_000) { app.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() } }.reach().performTextInput(value)

    private fun section(name: String) {
        app.onNode(hasText("Bereich:", substring = true) and hasClickAction()).performClick()
        app.onNode(hasText(name) and hasClickAction()).performClick()
    }

    private fun signIn(name: String) {
        type("Benutzername", name)
        type("Passwort", StandIn.PASSWORD)
        press("Anmelden")
    }

    private fun signInRemembered(name: String) {
        type("Benutzername", name)
        type("Passwort", StandIn.PASSWORD)
        app.onNode(isToggleable()).performClick()
        press("Anmelden")
        app.see("Angemeldet als $name")
    }

    // S8: open a character's detail and close it again.
    @Test fun openAndCloseACharacter() {
        character("Mira", "kai")
        signIn("kai")
        app.see("Mira")
        press("Mira")
        app.see("TP: 9 / 9 · XP: 0")
        app.see("Stärke: 15 (+2)")
        press("Zurück")
        app.see("Meine Charaktere")
        app.onNodeWithText("TP: 9 / 9 · XP: 0").assertDoesNotExist()
    }

    // S13: back in the foreground, the app asks again whether the open campaign is still open to the user.
    @Test fun campaignAccessIsCheckedAgainOnResume() {
        val dm = StandIn.user("sven")
        runBlocking { CampaignApi(BritenoApi()).create(dm, JSONObject().put("name", "Nebelküste").put("description", "").put("progression_mode", "milestone").toString()) }
        val campaign = CampaignRoutes.campaigns(server).values.single()
        runBlocking { CampaignApi(BritenoApi()).join(StandIn.user("rosa"), campaign.invitation) }
        signIn("rosa")
        app.see("Angemeldet als rosa")
        press("Kampagnen")
        press("Nebelküste")
        app.see("Kampagnenbereiche")
        // While the app is in the background, the DM removes rosa from the campaign.
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        campaign.members.getValue(server.userNamed("rosa")!!.id).active = false
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.see("Kampagnenzugriff nicht mehr verfügbar. Geschützte Inhalte wurden geschlossen.")
        app.onNodeWithText("Kampagnenbereiche").assertDoesNotExist()
    }

    // S15: check for an update, download it; the stand-in's APK carries no key of the maker's, so it
    // is refused and nothing is installable; open the download page; dismiss.
    @Test fun checkDownloadRefuseOpenPageAndDismiss() {
        val updater = ViewModelProvider(app.activity)[AppUpdater::class.java]
        UpdateRoutes.offer(server, app.activity.packageName, AndroidRelease.SIGNER, ByteArray(2048) { it.toByte() })
        updater.openConnectionForTest = UpdateRoutes.connect(BetaEndpoint43.current)
        app.waitUntil(10_000) { !updater.state.value.busy }
        press("Updates")
        app.see("Briteno-Update verfügbar")
        app.see("Verfügbar: Alpha 60 (60)", substring = true)
        press("Update herunterladen")
        app.see("Download oder Prüfung fehlgeschlagen. Keine Installation. Erneut versuchen.")
        app.onNodeWithText("Installation starten").assertDoesNotExist()
        assertTrue(!updater.apk.exists())
        press("Sichere Download-Seite öffnen")
        assertEquals("https://downloads.updates.example/", shadowOf(app.activity).nextStartedActivity.dataString)
        press("Später")
        app.waitUntil(5_000) { app.onAllNodes(hasText("Briteno-Update verfügbar")).fetchSemanticsNodes().isEmpty() }
    }
}

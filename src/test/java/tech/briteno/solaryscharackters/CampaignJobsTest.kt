/*
 * Runs the campaign jobs C1 to C12 and the item jobs I1 and I5 on MainActivity under Robolectric,
 * each test against its own StubServer. Setup that is not the job under test goes straight through
 * CampaignApi or SuccessionApi as the right user. The job itself is then driven on screen after
 * openCampaigns() or open() sign the user in and navigate there. Every wait goes through look(),
 * so a text that never appears leaves the whole node tree in the output before the test fails.
 */
package tech.briteno.solaryscharackters

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.printToString
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

// Jobs C1-C12: a DM and a player; the other user is set up through CampaignApi, the job runs on the screen.
@RunWith(RobolectricTestRunner::class)
class CampaignJobsTest {
    /**
     * Each test instance starts its own server, which stop() shuts down after Session is cleared.
     */
    private val server: StubServer = StandIn.start()

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @After fun stop() { Session.clear(); server.stop() }

    private val api = CampaignApi()

    /**
     * Creates the campaign as the DM through the API with a fixed description, which C2 later
     * looks for on the detail page.
     */
    private fun created(dm: String, name: String) = runBlocking { api.create(StandIn.user(dm), CampaignDraft(name, "Am Rand der Eiswüste").payload()) }

    /**
     * Joins with the invitation code from the creation answer, so the player is already an active
     * member when the screen opens.
     */
    private fun joined(player: String, created: CreatedCampaign) = runBlocking { api.join(StandIn.user(player), created.invitation.code) }

    /** Waits for [text]; on a timeout the screen's tree goes to the test output. */
    private fun look(text: String): Unit = try { app.see(text) } catch (error: Throwable) { app.onRoot().printToLog("CampaignJobsTest"); println(app.onRoot().printToString()); throw error }

    private fun openCampaigns(user: String) {
        StandIn.user(user)
        app.signIn(user)
        // Each look waits for a landmark text of the next screen, so the following tap acts on a
        // screen that has finished loading.
        look("Meine Charaktere")
        app.tap("Kampagnen")
        look("Mit Einladungscode beitreten")
    }

    private fun open(user: String, name: String) {
        openCampaigns(user)
        look(name)
        app.tap(name)
        look("Kampagnenbereiche")
    }

    // C1: the list shows the campaigns of the signed-in user and reloads.
    @Test fun browseMyCampaigns() {
        created("alva", "Nordwacht")
        created("alva", "Südhafen")
        openCampaigns("alva")
        look("Nordwacht")
        look("Südhafen")
        // After the reload the second campaign is still listed.
        app.tap("Aktualisieren")
        look("Südhafen")
    }

    // C2: a campaign opens with its detail.
    @Test fun openACampaign() {
        created("alva", "Nordwacht")
        open("alva", "Nordwacht")
        look("Am Rand der Eiswüste")
        look("Spielleitung · aktiv")
    }

    // C3: a new campaign with the XP model, its invitation code shown once.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun createACampaign() {
        openCampaigns("alva")
        look("Noch keine Kampagnen. Lege eine an oder tritt mit einem Einladungscode bei.")
        app.tap("Neue Kampagne")
        look("Kampagne anlegen")
        app.type("Name (höchstens 150 Zeichen)", "Nordwacht")
        app.tap("XP")
        // The check mark confirms that XP is the chosen model before the campaign is created.
        look("✓ XP")
        app.tap("Kampagne anlegen")
        look("Kampagne erstellt. Bewahre den Einladungscode sicher auf.")
        look("Einladungscode")
        look("Fortschrittsmodell: XP")
    }

    // C4: the DM renames the campaign.
    @Test fun editACampaign() {
        created("alva", "Nordwacht")
        open("alva", "Nordwacht")
        app.tap("Kampagne bearbeiten")
        look("Änderungen speichern")
        // performTextReplacement replaces the field's current name instead of adding to it.
        app.onNode(hasSetTextAction() and hasText("Name (höchstens 150 Zeichen)")).performTextReplacement("Nordwacht Süd")
        app.tap("Änderungen speichern")
        look("Kampagne gespeichert.")
        look("Nordwacht Süd")
    }

    // C5: a player joins with the DM's code.
    @Test fun joinWithAnInviteCode() {
        val campaign = created("alva", "Nordwacht")
        openCampaigns("bruno")
        look("Noch keine Kampagnen. Lege eine an oder tritt mit einem Einladungscode bei.")
        app.tap("Mit Einladungscode beitreten")
        look("Beitreten")
        // The code comes from the API's creation answer and is typed in as bruno.
        app.type("Einladungscode", campaign.invitation.code)
        app.tap("Beitreten")
        look("Mitgliedschaft bestätigt.")
        look("Mitspieler · aktiv")
    }

    // C6: the DM renews the code; the old one no longer admits anyone.
    @Test fun renewTheInviteCode() {
        val campaign = created("alva", "Nordwacht")
        open("alva", "Nordwacht")
        app.tap("Einladungscode erneuern")
        look("Alter Code widerrufen. Bestehende Mitgliedschaften bleiben erhalten.")
        // The old code must now fail as an ApiException with status 404. Any other outcome,
        // including a successful join, fails the assertion.
        assertTrue(runCatching { joined("bruno", campaign) }.exceptionOrNull().let { it is ApiException && it.status == 404 })
    }

    // C7: the DM sees the members.
    @Test fun seeTheMembers() {
        // bruno joins before alva opens the campaign, so the member list loads with him.
        joined("bruno", created("alva", "Nordwacht"))
        open("alva", "Nordwacht")
        app.tap("Mitglieder verwalten")
        look("bruno")
    }

    // C8: a player leaves; the campaign closes and is gone from the list.
    @Test fun leaveACampaign() {
        joined("bruno", created("alva", "Nordwacht"))
        open("bruno", "Nordwacht")
        app.tap("Kampagne verlassen")
        look("Verlassen")
        app.press("Verlassen")
        look("Kampagnenzugriff nicht mehr verfügbar. Geschützte Inhalte wurden geschlossen.")
        look("Noch keine Kampagnen. Lege eine an oder tritt mit einem Einladungscode bei.")
    }

    // C9: the DM excludes a player; the server check confirms it.
    @Test fun excludeAMember() {
        joined("bruno", created("alva", "Nordwacht"))
        open("alva", "Nordwacht")
        app.tap("Mitglieder verwalten")
        look("Aus der Kampagne ausschließen")
        app.tap("Aus der Kampagne ausschließen")
        app.press("Ausschließen")
        look("Serverprüfung: Mitglied nicht mehr aktiv.")
    }

    // C10: the DM names a player as successor.
    @Test fun nameASuccessor() {
        joined("bruno", created("alva", "Nordwacht"))
        open("alva", "Nordwacht")
        // bruno is listed on the detail page, and tapping him asks to confirm him as successor.
        look("bruno")
        app.tap("bruno")
        app.press("Bestätigen")
        look("Benannte Nachfolge: bruno")
    }

    // C11: the named player accepts and leads the campaign.
    @Test fun acceptTheDmRole() {
        val campaign = created("alva", "Nordwacht")
        val joined = joined("bruno", campaign)
        runBlocking {
            val dm = StandIn.user("alva")
            // Offset 0 reads the first page of members; bruno's id and epoch are sent with the
            // nomination.
            val successor = api.members(dm, joined.id, 0).first { it.username == "bruno" }
            // The current offer's version is sent as expected_version in the nomination below.
            val offer = SuccessionApi().load(dm, joined.id)
            // The nomination is made through the API, so the test's screen work begins with bruno
            // accepting.
            SuccessionApi().nominate(dm, joined.id, org.json.JSONObject().put("expected_version", offer.version).put("successor_id", successor.id)
                .put("successor_epoch", successor.epoch).put("survives_account_lock", false).put("confirm", true).toString())
        }
        open("bruno", "Nordwacht")
        look("Spielleitung annehmen")
        app.tap("Spielleitung annehmen")
        app.press("Bestätigen")
        look("Mitglieder verwalten")
    }

    // C12: the campaign's quests, copies, items and life each open from its page, and back leads to the campaign again.
    @Test fun openTheCampaignsAreas() {
        created("alva", "Nordwacht")
        open("alva", "Nordwacht")
        mapOf("Quests" to "Quests verwalten", "Kampagnencharaktere" to "Kampagnenkopien neu laden", "Kampagnengegenstände" to "Der Katalog ist leer.",
            "Kampagnenleben" to "Sitzungen · Notizen · NPCs · Nachrichten").forEach { (button, screen) ->
            app.press(button)
            look(screen)
            // Back is pressed through the activity's dispatcher on the UI thread. The campaign
            // page's heading must return before the next area is tried.
            app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
            look("Kampagnenbereiche")
        }
    }

    // A global item version that "wido" publishes in his workshop: every campaign is offered it.
    private fun offered() = StandIn.workshopItem(StandIn.user("wido"), "Eislaterne", "Leuchtet kalt", "Werkzeug")

    // I1: the DM browses the catalog, the wish lists and the version updates (of an item published before the campaign was made).
    @Test fun browseTheCampaignItems() {
        // Published before the campaign is created, so the listing under Versionsfreigaben also
        // covers older versions.
        offered()
        created("alva", "Nordwacht")
        open("alva", "Nordwacht")
        app.tap("Kampagnengegenstände")
        // The offered version is not adopted yet, so the catalog starts empty.
        look("Der Katalog ist leer.")
        look("Versionsfreigaben")
        app.tap("Wunschlisten")
        look("Keine Anträge vorhanden.")
        app.tap("Versionsfreigaben")
        look("Eislaterne")
        look("Noch nicht freigegeben")
    }

    // I5: the DM adopts a new item version into the catalog.
    @Test fun adoptANewItemVersion() {
        created("alva", "Nordwacht")
        offered()
        open("alva", "Nordwacht")
        app.tap("Kampagnengegenstände")
        look("Versionsfreigaben")
        app.tap("Versionsfreigaben")
        look("Eislaterne")
        app.type("Begründung für die Entscheidung", "Passt in die Eiswüste")
        app.tap("Diese Version übernehmen")
        look("Aktion bestätigen")
        app.press("Bestätigen")
        look("Gespeichert. Aktueller Serverstand geladen.")
        // After adoption the same version shows as already decided, with no automatic change.
        look("Dieser Stand ist bereits entschieden oder übernommen. Keine automatische Änderung.")
        app.tap("Katalog")
        // The adopted item now shows in the catalog.
        look("Eislaterne")
    }
}

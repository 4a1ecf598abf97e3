/*
 * Drives MainActivity end to end under Robolectric. Each test first sets up server state directly
 * through the API wrappers, acting as the DM or as the player, then taps through the quest screens
 * and checks the German texts they show. The helpers build on one another: campaign, draft,
 * released, confirmed and confirmedWithCopy each assume the earlier calls succeeded. The server
 * starts in a field initializer and is stopped in stop(), and JUnit makes a new instance for every
 * test, so each test gets a fresh server.
 */
package tech.briteno.solaryscharackters

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

// Quest jobs Q1-Q14, R1-R4 and M1-M4 through MainActivity against the stand-in, as the DM "dana" and the player "piet".
@RunWith(RobolectricTestRunner::class)
class QuestJobsTest {
    /**
     * This runs when the instance is built, so the server is up before the compose rule launches
     * the activity.
     */
    private val server: StubServer = StandIn.start()

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * The Session and the server are both reset after every test, so no login or data carries over
     * into the next one.
     */
    @After fun stop() { Session.clear(); server.stop() }

    /**
     * The result is passed as the token argument of every API call made for the DM. It is resolved
     * lazily, on first use.
     */
    private val dm by lazy { StandIn.user("dana") }
    private val player by lazy { StandIn.user("piet") }
    /**
     * One BritenoApi is shared by every wrapper built below: QuestApi, CampaignApi, CompletionApi,
     * LifeApi, RewardApi and ItemApi.
     */
    private val api = BritenoApi()

    // A campaign "Nordmark" of dana that piet joined; returns its id.
    private fun campaign(): String = StandIn.campaign(dm, player, CampaignDraft("Nordmark", "Am Rand der Welt").payload())

    /**
     * Every quest label key gets an empty string, and then title and dm_notes override it, because
     * later map entries win. The payload therefore carries every field the form knows. The draft
     * is created as the DM.
     */
    private fun draft(campaign: String, title: String = "Der verlorene Turm"): QuestDraft = runBlocking {
        QuestApi(api).create(dm, campaign, QuestForm(questLabels.keys.associateWith { "" } + ("title" to title) + ("dm_notes" to "Geheim")).payload())
    }

    /**
     * Only the first page of members (offset 0) is read. single throws unless the player appears
     * exactly once, so a broken join fails here.
     */
    private fun playerId(campaign: String) = runBlocking { CampaignApi(api).members(dm, campaign, 0).single { it.username == "piet" }.id }

    /**
     * Publishes the draft's current revision to the player alone. The returned QuestDraft is the
     * one from creation and still carries that revision.
     */
    private fun released(campaign: String): QuestDraft {
        val quest = draft(campaign)
        runBlocking { QuestApi(api).publish(dm, campaign, quest.id, quest.revision, setOf(playerId(campaign))) }
        return quest
    }

    private fun openQuests(name: String) = app.openCampaign(name, "Quests")

    // Q1, Q2, Q4, Q7: the DM's empty list, a new draft with its title check, the discard check, reload.
    @Test fun dmCreatesADraft() {
        // The campaign id is not needed here; only the server state matters.
        campaign()
        openQuests("dana")
        app.see("Quests verwalten")
        app.see("Noch keine Entwürfe")
        app.press("Neue Quest")
        // Saving while the title is still empty must trigger the title check.
        app.press("Entwurf speichern")
        app.see("Bitte einen Titel eintragen.")
        app.write("Titel", "Der verlorene Turm")
        // Going back with unsaved text opens the discard question. Cancelling keeps the form, so
        // the next save still holds the typed title.
        app.click(hasContentDescription("Zurück"))
        app.see("Ungespeicherte Änderungen verwerfen?")
        app.press("Abbrechen")
        app.press("Entwurf speichern")
        app.see("Entwurf gespeichert. Bestehende Freigaben bleiben unverändert.")
        app.see("Privater DM-Entwurf")
        app.click(hasContentDescription("Zurück"))
        // After refreshing, the list row shows revision 1, the first saved revision.
        app.press("Aktualisieren")
        app.see("Privater Entwurf · Revision 1")
    }

    // Q5: the DM edits the draft (PATCH, revision 2); a save over a draft changed meanwhile gets 409 and is blocked.
    @Test fun dmEditsADraft() {
        val campaign = campaign()
        val quest = draft(campaign)
        openQuests("dana")
        app.press("Der verlorene Turm")
        app.press("Privaten Entwurf bearbeiten")
        app.see("Entwurf bearbeiten")
        // The text is replaced through the field's test tag because the field already holds the
        // old title.
        app.onNode(hasTestTag("quest-field-title")).performTextReplacement("Der wiedergefundene Turm")
        app.press("Entwurf speichern")
        app.see("Entwurf gespeichert. Bestehende Freigaben bleiben unverändert.")
        // The PATCH raises the revision from 1 to 2.
        app.see("Revision 2")
        app.see("Der wiedergefundene Turm")
        // Another device of dana saves revision 3 meanwhile.
        runBlocking { QuestApi(api).update(dm, campaign, quest.id, JSONObject().put("expected_revision", 2).put("objectives", "Den Turm finden").toString()) }
        // The form opened here still rests on revision 2, so its save is the one expected to be
        // refused.
        app.press("Privaten Entwurf bearbeiten")
        app.onNode(hasTestTag("quest-field-quest_giver")).performTextReplacement("Die Wirtin")
        app.press("Entwurf speichern")
        app.see("Der Entwurf wurde inzwischen geändert. Zur Liste zurückgehen, neu öffnen und Änderungen bewusst abgleichen.")
    }

    // Q3, Q6, Q8: open a draft, link a campaign NPC, release it to the chosen player.
    @Test fun dmLinksNpcsAndReleasesADraft() {
        val campaign = campaign()
        draft(campaign)
        // The NPC record is created with a raw POST through LifeApi. Only its id is kept, for the
        // label check and the link JSON.
        val npc = runBlocking {
            LifeApi(api).request(dm, "/campaigns/$campaign/records/npc", JSONObject().put("data", JSONObject().put("name", "Alte Wirtin")).toString(), "POST")
        }.let { JSONObject(it).getString("id") }
        openQuests("dana")
        app.press("Der verlorene Turm")
        app.see("Privater DM-Entwurf")
        app.press("NPCs zuordnen")
        // The picker lists each campaign NPC as its name, a dot and its record id.
        app.see("Alte Wirtin · $npc")
        // Links are typed as a JSON array of objects with record_id, display_name and role. This
        // replaces whatever the field held.
        app.onNode(hasTestTag("quest-npc-links")).performTextReplacement(JSONArray().put(JSONObject().put("record_id", npc).put("display_name", "Wirtin").put("role", "Auftraggeberin")).toString())
        app.press("Zuordnung speichern")
        // Waits up to 10 seconds for the link editor title to disappear, which marks the save as
        // finished.
        app.waitUntil(10_000) { app.onAllNodes(hasText("NPC-Zuordnung bearbeiten")).fetchSemanticsNodes().isEmpty() }
        app.press("Zuordnungsverlauf anzeigen")
        app.see("Wirtin", substring = true)
        app.press("Auf dem aktuellen Stand freigeben")
        app.see("Gezielt freigeben")
        app.see("Noch nicht freigegeben")
        // The player is selected through the content description on that member's release toggle.
        app.click(hasContentDescription("Freigabe für piet"))
        app.press("Ausgewählte freigeben")
        // The confirmation names revision 1, the only revision draft() produced.
        app.see("Revision 1 freigeben?")
        app.press("Freigeben")
        app.see("Freigabe bestätigt. Nur ausgewählte Mitglieder wurden aktualisiert.")
        app.see("Zuletzt freigegeben: Revision 1")
    }

    // Q1, Q3, Q9, Q10, Q11: the player opens the released stand, sees who takes part and reports completion.
    @Test fun playerReportsCompletion() {
        // The release is made through the API as the DM, so the player's list already holds the
        // quest on opening.
        released(campaign())
        openQuests("piet")
        app.see("Freigegebene Quests")
        app.press("Der verlorene Turm")
        app.see("Dein freigegebener Stand")
        app.see("Beteiligt: piet")
        app.see("Dein Queststatus")
        app.press("Abschluss melden")
        // The first press opens a confirmation and this one sends the report.
        app.press("Melden")
        app.see("Abschluss gemeldet")
        app.see("Die Bestätigung durch deine Spielleitung steht aus.")
    }

    // Q12, Q13, Q14: the DM confirms the reported completion, corrects it with a reason and reads the history.
    @Test fun dmConfirmsCorrectsAndReadsHistory() {
        val campaign = campaign()
        val quest = released(campaign)
        // The report is made through the API as the player. own fetches the player's completion
        // row and reportState sends it back, so the DM's screen starts in the reported state.
        runBlocking {
            val row = CompletionApi(api).own(player, campaign, quest.id)
            CompletionApi(api).reportState(player, campaign, quest.id, row)
        }
        openQuests("dana")
        // The DM's list shows one release row per recipient and revision.
        app.press("Freigegeben für piet · Revision 1")
        app.see("Freigegebener Mitgliedsstand")
        app.see("Abschluss gemeldet")
        app.press("Abschluss bestätigen")
        app.press("Bestätigen")
        app.see("Vom DM bestätigt")
        // The correction goes back to the released state. A reason is required, and the
        // consequences are checked before the binding step.
        app.press("Korrigieren")
        app.press("Erneut freigeben")
        app.write("Verpflichtende Begründung", "Turm noch nicht betreten")
        app.press("Folgen prüfen")
        app.press("Jetzt verbindlich korrigieren")
        app.see("Freigegeben")
        app.press("Verlauf anzeigen")
        // The history shows the reason exactly as it was typed.
        app.see("Begründung: Turm noch nicht betreten")
    }

    // A released quest whose completion piet reported and dana confirmed.
    private fun confirmed(campaign: String): QuestDraft {
        // The completion is reported as the player and then confirmed as the DM.
        val quest = released(campaign)
        runBlocking {
            val completions = CompletionApi(api)
            completions.reportState(player, campaign, quest.id, completions.own(player, campaign, quest.id))
            // members at offset 0 must hold exactly one row, the player's. That row is passed to
            // confirmStateas it was read.
            completions.confirmState(dm, campaign, quest.id, completions.members(dm, campaign, quest.id, 0).single())
        }
        return quest
    }

    // The confirmed quest, and piet's campaign copy of his character "Mira", made through the app's CopyApi.
    private fun confirmedWithCopy(campaign: String): QuestDraft {
        val quest = confirmed(campaign)
        // The copy is made after the confirmation, from the player's freshly created private
        // character.
        StandIn.copy(player, campaign, character())
        return quest
    }

    // dana's private template "Heiltrank": a workshop item with her unpublished picture, finished as a private item.
    private fun template(): PrivateItem = runBlocking {
        // Creates and finishes the workshop item with the DM's picture. After this, the DM's first
        // item page must hold exactly this one private item.
        StandIn.workshopItem(dm, "Heiltrank", "Heilt 2W4.", "Trank", "finish", StandIn.picture(dm))
        ItemApi(api).items(dm, 0).single()
    }

    // piet's private character "Mira"; returns its id.
    private fun character(): String = ownCharacter(player, "Mira")

    /**
     * Waits up to 10 seconds until at least one node carries the offered item's picture
     * description, then returns as soon as one appears.
     */
    private fun picture() = app.waitUntil(10_000) { app.onAllNodes(hasContentDescription("Bild des angebotenen Gegenstands")).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Fires system back on the activity's dispatcher inside the scenario, the same route a device
     * back button takes.
     */
    private fun back() = app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    // R1: the DM offers 3 of an own template, its definition shown, to the member whose completion is confirmed.
    @Test fun dmOffersAnItemReward() {
        confirmed(campaign())
        template()
        openQuests("dana")
        app.press("Freigegeben für piet · Revision 1")
        app.press("Belohnung verwalten")
        app.see("Item-Belohnung anbieten")
        app.see("Für piet · bestätigte Revision 1")
        app.press("Heiltrank")
        app.see("Kategorie: Trank", substring = true)
        // The quantity field is found by its test tag and set to 3.
        app.onNode(hasTestTag("reward-quantity")).performTextReplacement("3")
        // Offering takes two steps: prepare shows a summary line with name and quantity, and only
        // the second press saves the offer.
        app.press("Angebot vorbereiten")
        app.see("Heiltrank · Menge 3")
        app.press("Angebot bestätigen")
        app.see("Angebot gespeichert. Das Spielerinventar bleibt bis zur Annahme unverändert.")
        app.see("Menge: 3")
        app.see("Offenes Angebot")
    }

    // R2, R3, R4: piet sees the offer with its picture and definition, accepts it into Mira, lands on Mira's inventory, and goes back twice.
    @Test fun playerAcceptsAnItemReward() {
        val campaign = campaign()
        val quest = confirmed(campaign)
        val item = template()
        val mira = character()
        runBlocking {
            // The offer pins the item's definition version, the confirmed completion revision and
            // cycle (both 1 after confirmed()), a quantity of 3 and a fresh request_id.
            val body = JSONObject().put("definition_id", item.id).put("expected_definition_version", item.version).put("expected_completion_revision", 1)
                .put("expected_completion_cycle", 1).put("quantity", 3).put("request_id", StubServer.newId())
            // The offer is addressed to the player's member id from the campaign member list.
            RewardApi(api).offer(dm, campaign, quest.id, playerId(campaign), body.toString())
        }
        openQuests("piet")
        app.press("Der verlorene Turm")
        app.press("Meine gutgeschriebenen Belohnungen")
        app.see("Deine Questbelohnungen")
        app.see("Offenes Angebot")
        picture()
        app.see("Kategorie: Trank", substring = true)
        app.press("Charakter auswählen")
        // Character entries show the name and the first 8 characters of the character id.
        app.press("Mira · ${mira.take(8)}")
        app.press("Angebot annehmen")
        app.see("Übernahme bestätigen?")
        app.press("Jetzt übernehmen")
        app.see("Inventar")
        app.see("Heiltrank")
        app.see("Menge 3")
        // The first back leaves the inventory for the reward screen, which now shows the accept
        // notice. The second back returns to the player's quest view.
        back()
        app.see("Annahme bestätigt. Dein Inventar wird vom Server geladen.")
        app.see("Angenommen")
        back()
        app.see("Dein freigegebener Stand")
        // The entry names the private template copy that the acceptance made for piet.
        runBlocking { assertEquals(ItemApi(api).items(player, 0).single { it.name == "Heiltrank" }.id, ItemApi(api).inventory(player, mira, 0).single().itemId) }
    }

    // M1, M2, M4: the DM splits 120 copper among the confirmed member's characters, then leaves the money screen by system back.
    @Test fun dmDistributesMoney() {
        // The campaign copy of the player's character is needed because money goes to copies. The
        // recipient row reads member name · character name.
        confirmedWithCopy(campaign())
        openQuests("dana")
        app.press("Freigegeben für piet · Revision 1")
        app.press("Geld anfordern oder zurückgeben")
        app.see("Quest-Geldbelohnungen")
        app.see("piet · Mira")
        app.write("Kupfer", "120")
        // A share typed and cleared again leaves the whole amount to distribute.
        app.write("Teilbetrag in Kupfer für Mira", "50")
        // An empty string replaces the 50, so that share counts as unset again.
        app.onNode(hasText("Teilbetrag in Kupfer für Mira")).performTextReplacement("")
        app.see("Noch zu verteilen: 120 Kupfer")
        // Clicks the only toggleable node on the screen. After it, the even split leaves 0 to
        // distribute, so all 120 copper go to that single recipient.
        app.click(isToggleable())
        app.press("GLEICHMÄSSIG")
        app.see("Noch zu verteilen: 0 Kupfer")
        app.press("ANGEBOTE ERSTELLEN")
        // The offers are created first and then the money is put into the campaign. The status
        // shows offered, with nothing paid out yet.
        app.press("GELD IN KAMPAGNE LEGEN")
        app.see("Angeboten – noch nicht ausgezahlt")
        app.press("AKTUALISIEREN")
        // Waits for the refresh to settle before sending back, so the leave question is asked on
        // the refreshed screen.
        app.waitForIdle()
        // Back goes through the activity's dispatcher on the UI thread. Leaving asks for
        // confirmation, and discarding returns to the member view.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.see("Kampagnengeld verlassen?")
        app.press("VERWERFEN")
        app.see("Freigegebener Mitgliedsstand")
    }

    // M1, M3: the player takes a money offer into Mira's campaign wallet.
    @Test fun playerAcceptsMoney() {
        val campaign = campaign()
        val quest = confirmedWithCopy(campaign)
        runBlocking {
            val life = LifeApi(api)
            // Takes the first entry of the quest's money recipients. Its copy_id, revision and
            // cycle are sent back as expectations.
            val copy = JSONArray(life.request(dm, "/campaigns/$campaign/quests/${quest.id}/money/recipients")).getJSONObject(0)
            val share = JSONObject().put("copy_id", copy.getString("copy_id")).put("amount", 120).put("expected_revision", copy.getInt("revision")).put("expected_cycle", copy.getInt("cycle"))
            // A confirmed distribution of 120 copper whose single allocation is the whole total,
            // so the player's wallet holds one open offer.
            life.request(dm, "/campaigns/$campaign/quests/${quest.id}/money/distributions", JSONObject().put("request_id", StubServer.newId()).put("confirm", true).put("total", 120).put("allocations", JSONArray().put(share)).toString(), "POST")
        }
        openQuests("piet")
        app.press("Der verlorene Turm")
        app.press("Geld anfordern oder zurückgeben")
        // The player opens the wallet first; taking the money then shows the offer as accepted.
        app.press("MEINEN GELDBEUTEL ÖFFNEN")
        app.press("GELD ÜBERNEHMEN")
        app.see("Angenommen")
    }
}

package tech.briteno.solaryscharackters

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

// Quest jobs Q1-Q14 through MainActivity against the stand-in, as the DM "dana" and the player "piet".
@RunWith(RobolectricTestRunner::class)
class QuestJobsTest {
    private val server: StubServer = StandIn.start()

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @After fun stop() { Session52.clear(); server.stop() }

    private val dm by lazy { StandIn.user("dana") }
    private val player by lazy { StandIn.user("piet") }
    private val api = BritenoApi()

    // A campaign "Nordmark" of dana that piet joined; returns its id.
    private fun campaign(): String = runBlocking {
        val created = CampaignApi(api).create(dm, CampaignDraft("Nordmark", "Am Rand der Welt").payload())
        CampaignApi(api).join(player, created.invitation.code)
        created.campaign.id
    }

    private fun draft(campaign: String, title: String = "Der verlorene Turm"): QuestDraft = runBlocking {
        QuestApi(api).create(dm, campaign, QuestForm(questLabels.keys.associateWith { "" } + ("title" to title) + ("dm_notes" to "Geheim")).payload())
    }

    private fun playerId(campaign: String) = runBlocking { CampaignApi(api).members(dm, campaign, 0).single { it.username == "piet" }.id }

    private fun released(campaign: String): QuestDraft {
        val quest = draft(campaign)
        runBlocking { QuestApi(api).publish(dm, campaign, quest.id, quest.revision, setOf(playerId(campaign))) }
        return quest
    }

    private fun openQuests(name: String) {
        app.signIn(name)
        app.press("Kampagnen")
        app.see("Nordmark")
        app.press("Nordmark")
        app.press("Quests")
    }

    // Q1, Q2, Q4, Q7: the DM's empty list, a new draft with its title check, the discard check, reload.
    @Test fun dmCreatesADraft() {
        campaign()
        openQuests("dana")
        app.see("Quests verwalten")
        app.see("Noch keine Entwürfe")
        app.press("Neue Quest")
        app.press("Entwurf speichern")
        app.see("Bitte einen Titel eintragen.")
        app.write("Titel", "Der verlorene Turm")
        app.click(hasContentDescription("Zurück"))
        app.see("Ungespeicherte Änderungen verwerfen?")
        app.press("Abbrechen")
        app.press("Entwurf speichern")
        app.see("Entwurf gespeichert. Bestehende Freigaben bleiben unverändert.")
        app.see("Privater DM-Entwurf")
        app.click(hasContentDescription("Zurück"))
        app.press("Aktualisieren")
        app.see("Privater Entwurf · Revision 1")
    }

    // Q3, Q6, Q8: open a draft, link a campaign NPC, release it to the chosen player.
    @Test fun dmLinksNpcsAndReleasesADraft() {
        val campaign = campaign()
        draft(campaign)
        val npc = runBlocking {
            LifeApi(api).request(dm, "/campaigns/$campaign/records/npc", JSONObject().put("data", JSONObject().put("name", "Alte Wirtin")).toString(), "POST")
        }.let { JSONObject(it).getString("id") }
        openQuests("dana")
        app.press("Der verlorene Turm")
        app.see("Privater DM-Entwurf")
        app.press("NPCs zuordnen")
        app.see("Alte Wirtin · $npc")
        app.onNode(hasTestTag("quest-npc-links")).performTextReplacement(JSONArray().put(JSONObject().put("record_id", npc).put("display_name", "Wirtin").put("role", "Auftraggeberin")).toString())
        app.press("Zuordnung speichern")
        app.waitUntil(10_000) { app.onAllNodes(hasText("NPC-Zuordnung bearbeiten")).fetchSemanticsNodes().isEmpty() }
        app.press("Zuordnungsverlauf anzeigen")
        app.see("Wirtin", substring = true)
        app.press("Auf dem aktuellen Stand freigeben")
        app.see("Gezielt freigeben")
        app.see("Noch nicht freigegeben")
        app.click(hasContentDescription("Freigabe für piet"))
        app.press("Ausgewählte freigeben")
        app.see("Revision 1 freigeben?")
        app.press("Freigeben")
        app.see("Freigabe bestätigt. Nur ausgewählte Mitglieder wurden aktualisiert.")
        app.see("Zuletzt freigegeben: Revision 1")
    }

    // Q1, Q3, Q9, Q10, Q11: the player opens the released stand, sees who takes part and reports completion.
    @Test fun playerReportsCompletion() {
        released(campaign())
        openQuests("piet")
        app.see("Freigegebene Quests")
        app.press("Der verlorene Turm")
        app.see("Dein freigegebener Stand")
        app.see("Beteiligt: piet")
        app.see("Dein Queststatus")
        app.press("Abschluss melden")
        app.press("Melden")
        app.see("Abschluss gemeldet")
        app.see("Die Bestätigung durch deine Spielleitung steht aus.")
    }

    // Q12, Q13, Q14: the DM confirms the reported completion, corrects it with a reason and reads the history.
    @Test fun dmConfirmsCorrectsAndReadsHistory() {
        val campaign = campaign()
        val quest = released(campaign)
        runBlocking {
            val row = CompletionApi(api).own(player, campaign, quest.id)
            CompletionApi(api).reportState(player, campaign, quest.id, row)
        }
        openQuests("dana")
        app.press("Freigegeben für piet · Revision 1")
        app.see("Freigegebener Mitgliedsstand")
        app.see("Abschluss gemeldet")
        app.press("Abschluss bestätigen")
        app.press("Bestätigen")
        app.see("Vom DM bestätigt")
        app.press("Korrigieren")
        app.press("Erneut freigeben")
        app.write("Verpflichtende Begründung", "Turm noch nicht betreten")
        app.press("Folgen prüfen")
        app.press("Jetzt verbindlich korrigieren")
        app.see("Freigegeben")
        app.press("Verlauf anzeigen")
        app.see("Begründung: Turm noch nicht betreten")
    }

    // A released quest whose completion piet reported and dana confirmed, and piet's campaign character "Mira"
    // in the stand-in's copy store (the copies part owns how it gets there).
    private fun confirmedWithCopy(campaign: String): QuestDraft {
        val quest = released(campaign)
        runBlocking {
            val completions = CompletionApi(api)
            completions.reportState(player, campaign, quest.id, completions.own(player, campaign, quest.id))
            completions.confirmState(dm, campaign, quest.id, completions.members(dm, campaign, quest.id, 0).single())
        }
        @Suppress("UNCHECKED_CAST")
        val copies = stubs.CampaignRoutes.campaign(server, campaign).data.getOrPut("copies") { java.util.concurrent.ConcurrentHashMap<String, JSONObject>() } as MutableMap<String, JSONObject>
        val id = StubServer.newId()
        copies[id] = JSONObject().put("id", id).put("owner_id", playerId(campaign)).put("status", "living").put("active_assignment", true)
            .put("version", 1).put("wallet_copper", 0).put("data", JSONObject().put("name", "Mira"))
        return quest
    }

    // M1, M2, M4: the DM splits 120 copper among the confirmed member's characters, then leaves the money screen.
    @Test fun dmDistributesMoney() {
        confirmedWithCopy(campaign())
        openQuests("dana")
        app.press("Freigegeben für piet · Revision 1")
        app.press("Geld anfordern oder zurückgeben")
        app.see("Quest-Geldbelohnungen")
        app.see("piet · Mira")
        app.write("Kupfer", "120")
        app.click(isToggleable())
        app.press("GLEICHMÄSSIG")
        app.see("Noch zu verteilen: 0 Kupfer")
        app.press("ANGEBOTE ERSTELLEN")
        app.press("GELD IN KAMPAGNE LEGEN")
        app.see("Angeboten – noch nicht ausgezahlt")
        app.press("AKTUALISIEREN")
        app.press("ZURÜCK")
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
            val copy = JSONArray(life.request(dm, "/campaigns/$campaign/quests/${quest.id}/money/recipients")).getJSONObject(0)
            val share = JSONObject().put("copy_id", copy.getString("copy_id")).put("amount", 120).put("expected_revision", copy.getInt("revision")).put("expected_cycle", copy.getInt("cycle"))
            life.request(dm, "/campaigns/$campaign/quests/${quest.id}/money/distributions", JSONObject().put("request_id", StubServer.newId()).put("confirm", true).put("total", 120).put("allocations", JSONArray().put(share)).toString(), "POST")
        }
        openQuests("piet")
        app.press("Der verlorene Turm")
        app.press("Geld anfordern oder zurückgeben")
        app.press("MEINEN GELDBEUTEL ÖFFNEN")
        app.press("GELD ÜBERNEHMEN")
        app.see("Angenommen")
    }
}

package tech.briteno.solaryscharackters

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LifeRoutes
import stubs.StubServer

// Campaign life jobs L1-L13 through MainActivity against the stand-in, as the DM "dana" and the player "piet".
@RunWith(RobolectricTestRunner::class)
class LifeJobsTest {
    private val server: StubServer = StandIn.start()

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @After fun stop() { Session52.clear(); server.stop() }

    // Types into the field labelled [label] once it is there, in a scrolling list or a dialog.
    private fun write(label: String, value: String) {
        app.waitUntil(10_000) { app.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(hasSetTextAction() and hasText(label)).also { runCatching { it.performScrollTo() } }.performTextInput(value)
    }

    // Waits until [label] can be tapped (the app talks to the stand-in meanwhile), then taps it; pinned
    // buttons and dialog buttons sit outside any scroll container.
    private fun press(label: String) = click(hasText(label) and hasClickAction())

    private fun click(matcher: SemanticsMatcher) {
        app.waitUntil(10_000) { app.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(matcher and isEnabled()).also { runCatching { it.performScrollTo() } }.performClick()
    }

    private val dm by lazy { StandIn.user("dana") }
    private val player by lazy { StandIn.user("piet") }
    private val api = BritenoApi()

    private fun campaign(): String = runBlocking {
        val created = CampaignApi(api).create(dm, CampaignDraft("Nordmark", "").payload())
        CampaignApi(api).join(player, created.invitation.code)
        created.campaign.id
    }

    private fun openLife(name: String) {
        app.signIn(name)
        press("Kampagnen")
        app.see("Nordmark")
        press("Nordmark")
        press("Kampagnenleben")
        app.see("Sitzungen · Notizen · NPCs · Nachrichten")
    }

    // The confirm button of the dialog on top, where the panel below carries the same label.
    private fun confirm(label: String) = app.onAllNodes(hasText(label) and hasClickAction()).onLast().performClick()

    // L1, L3, L4, L5, L6, L11: the DM writes a session, opens it, adds a shared note and archives it.
    @Test fun dmWritesASessionWithANoteAndArchivesIt() {
        campaign()
        openLife("dana")
        app.see("Noch keine Einträge.")
        press("Neu")
        write("Titel", "Erste Sitzung")
        press("Speichern")
        app.see("Eintrag speichern?")
        confirm("Speichern")
        app.see("Erste Sitzung")
        press("Vom Server aktualisieren")
        press("Öffnen und bearbeiten")
        app.see("Details · Erste Sitzung")
        press("Schließen")
        write("Text", "Die Brücke ist eingestürzt.")
        click(isToggleable())
        press("Speichern")
        confirm("Speichern")
        app.see("Freigegebener Stand vorhanden")
        press("Sitzung abschließen")
        app.see("Unveränderlich archivieren?")
        press("Bestätigen und schreiben")
        app.see("Noch keine Einträge.")
    }

    // L2, L12, L13, L11: the DM imports a catalog NPC, sets a relation stage for piet and declares the NPC dead.
    @Test fun dmImportsAnNpcSetsARelationAndDeclaresItsDeath() {
        campaign()
        LifeRoutes.catalog(server) += JSONObject().put("id", StubServer.newId()).put("kind", "npc").put("status", "published")
            .put("data", JSONObject().put("name", "Alte Wirtin").put("description", "Kennt jeden Reisenden."))
        openLife("dana")
        press("Globales NPC-Archiv")
        app.see("Alte Wirtin")
        press("Öffnen und bearbeiten")
        press("Freiwillig als Spielleitung übernehmen")
        app.see("Unabhängige Kopie übernehmen?")
        press("Bestätigen und schreiben")
        press("Kampagnen-NPCs")
        app.see("Alte Wirtin")
        press("Öffnen und bearbeiten")
        app.see("piet: gespeichert Nicht festgelegt")
        write("piet: Stufe −5 bis +5", "3")
        press("Beziehung speichern")
        app.see("piet: gespeichert 3")
        press("NSC töten / gehen lassen")
        write("Grund", "Im Feuer umgekommen")
        press("Bestätigen und schreiben")
        app.see("Endgültig verstorben")
    }

    // L2, L7, L8, L9: the player writes dana privately, drops a second draft and writes the whole group.
    @Test fun playerSendsPrivateAndGroupMessages() {
        campaign()
        openLife("piet")
        press("Private Nachrichten")
        press("Private Nachricht senden")
        press("dana")
        app.see("Empfänger: dana")
        write("Text", "Treffen am Tor?")
        press("Speichern")
        confirm("Speichern")
        app.see("piet → dana")
        app.see("Auf dem Server gespeichert")
        press("Private Nachricht senden")
        write("Text", "Doch nicht")
        press("Verwerfen")
        app.see("Änderungen verwerfen?")
        confirm("Verwerfen")
        app.see("Gespeicherten Entwurf verwerfen")
        press("Kampagnengruppe")
        press("Gruppennachricht senden")
        write("Text", "Alle zum Turm!")
        press("Speichern")
        app.see("Diese Rundnachricht wird für alle jetzt aktiven Mitglieder dieser Kampagne einschließlich DM sichtbar. Keine private Nachricht.")
        confirm("Speichern")
        app.see("Kampagnengruppe · piet")
    }

    // L10: the DM marks piet's message as read.
    @Test fun dmMarksAMessageRead() {
        val campaign = campaign()
        runBlocking {
            val dana = CampaignApi(api).members(dm, campaign, 0).single { it.username == "dana" }.id
            LifeApi(api).request(player, "/campaigns/$campaign/messages", JSONObject().put("request_id", StubServer.newId()).put("recipient_id", dana).put("body", "Treffen am Tor?").toString(), "POST")
        }
        openLife("dana")
        press("Private Nachrichten")
        app.see("Ungelesen")
        press("Als gelesen markieren")
        app.see("Gelesen")
    }
}

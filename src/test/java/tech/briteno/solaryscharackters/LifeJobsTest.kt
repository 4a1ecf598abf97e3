/*
 * Drives MainActivity end to end under Robolectric against a StubServer, playing through
 * campaign-life features as a DM account and as a player account. Each test calls campaign() for
 * the shared campaign and may seed records or messages through the app's own LifeApi with post().
 * It then opens the life area as one of the two users and operates the Compose UI by its visible
 * labels. Seeding through the API lets a test check what the UI shows of writes made elsewhere.
 * stop() runs after every test, so each one starts with an empty Session and a server of its own.
 */
package tech.briteno.solaryscharackters

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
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
    /**
     * Set when the class is instantiated, and JUnit builds a fresh instance for each test method,
     * so every test gets its own server. It is up before the rule below launches the activity.
     */
    private val server: StubServer = StandIn.start()

    /**
     * Launches MainActivity for each test; tests reach the activity, its back dispatcher, the main
     * clock and the semantics tree through this rule.
     */
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @After fun stop() { Session.clear(); server.stop() }

    /**
     * Resolved on first use. The value is passed as the token to post and to the direct API calls.
     */
    private val dm by lazy { StandIn.user("dana") }
    private val player by lazy { StandIn.user("piet") }
    /**
     * One client is shared by every direct request of a test; LifeApi and CampaignApi are wrapped
     * around it per call.
     */
    private val api = BritenoApi()

    /**
     * Returns the campaign id, which tests splice into request paths; tests that drive only the UI
     * ignore it.
     */
    private fun campaign(): String = StandIn.campaign(dm, player)

    private fun openLife(name: String) {
        // The name passed in picks which user's view is opened; the second argument is the label
        // of the life area's entry.
        app.openCampaign(name, "Kampagnenleben")
        // Waiting for the area's section line makes every later step start only once the life area
        // is on screen.
        app.see("Sitzungen · Notizen · NPCs · Nachrichten")
    }

    // The confirm button of the dialog on top, where the panel below carries the same label.
    private fun confirm(label: String) = app.onAllNodes(hasText(label) and hasClickAction()).onLast().performClick()

    /**
     * Reads the text from the running activity's resources, so assertions follow the app's own
     * strings instead of copies of them.
     */
    private fun text(id: Int) = app.activity.getString(id)

    // Writes [body] to [path] as [token] through the app's own API, as another device would.
    private fun post(token: String, path: String, body: JSONObject) = runBlocking { LifeApi(api).request(token, path, body.put("request_id", StubServer.newId()).toString(), "POST") }

    // L1, L3, L4, L5, L6, L11: the DM writes a session, opens it, adds a shared note and archives it.
    @Test fun dmWritesASessionWithANoteAndArchivesIt() {
        campaign()
        openLife("dana")
        // The empty list is checked first, so the entry seen later can only be the one written
        // here.
        app.see("Noch keine Einträge.")
        app.press("Neu")
        app.write("Titel", "Erste Sitzung")
        app.press("Speichern")
        app.see("Eintrag speichern?")
        // The form's own button carries the same label, so the dialog's button is taken as the
        // last match.
        confirm("Speichern")
        app.see("Erste Sitzung")
        // The entry is opened only after a reload, so its details come from what the server
        // stored.
        app.press("Vom Server aktualisieren")
        app.press("Öffnen und bearbeiten")
        app.see("Details · Erste Sitzung")
        app.press("Schließen")
        app.write("Text", "Die Brücke ist eingestürzt.")
        // The only toggleable node on screen is switched before saving; the check after the second
        // save expects a released note.
        app.click(isToggleable())
        app.press("Speichern")
        confirm("Speichern")
        app.see("Freigegebener Stand vorhanden")
        app.press("Sitzung abschließen")
        app.see("Unveränderlich archivieren?")
        // Both resource strings must appear in the dialog, so it uses the app's own title and
        // archive text.
        app.see(text(R.string.life_confirm_title))
        app.see(text(R.string.life_archive_confirm))
        app.press("Bestätigen und schreiben")
        // The list is empty again after archiving, so an archived session no longer appears among
        // the entries.
        app.see("Noch keine Einträge.")
    }

    // L2, L12, L13, L11, K8: the DM imports a catalog NPC, sets a relation stage for piet, declares the NPC dead
    // and finds its death with the reason in the campaign's death archive.
    @Test fun dmImportsAnNpcSetsARelationAndDeclaresItsDeath() {
        campaign()
        // The entry goes straight into the server's catalog list, so the NPC exists only globally
        // and must be imported before the campaign has it.
        LifeRoutes.catalog(server) += JSONObject().put("id", StubServer.newId()).put("kind", "npc").put("status", "published")
            .put("data", JSONObject().put("name", "Alte Wirtin").put("description", "Kennt jeden Reisenden."))
        openLife("dana")
        app.press("Globales NPC-Archiv")
        app.see("Alte Wirtin")
        app.press("Öffnen und bearbeiten")
        app.press("Freiwillig als Spielleitung übernehmen")
        app.see("Unabhängige Kopie übernehmen?")
        app.see(text(R.string.life_import_confirm))
        app.press("Bestätigen und schreiben")
        app.press("Kampagnen-NPCs")
        app.see("Alte Wirtin")
        app.press("Öffnen und bearbeiten")
        // Before any write the relation of the player has no stage yet.
        app.see("piet: gespeichert Nicht festgelegt")
        // The field is found by its exact label, which uses a typographic minus sign; a plain
        // hyphen would not match.
        app.write("piet: Stufe −5 bis +5", "3")
        app.press("Beziehung speichern")
        app.see("piet: gespeichert 3")
        app.press("NSC töten / gehen lassen")
        app.see(text(R.string.life_death_confirm))
        app.write("Grund", "Im Feuer umgekommen")
        app.press("Bestätigen und schreiben")
        app.see("Endgültig verstorben")
        // Back leaves the life area once its write and reload are over.
        app.waitUntil(10_000) { app.onAllNodes(hasText("WIRD GE", substring = true)).fetchSemanticsNodes().isEmpty() }
        // Back is sent through the activity's dispatcher inside onActivity, so it runs on the
        // activity's thread.
        app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.press("Kampagnencharaktere")
        app.press("Verstorbene Kopien verwalten")
        app.see("NPC · Todesfall")
        app.press("Archiv öffnen")
        app.see("Im Feuer umgekommen")
        // Both the death reason and the catalog description reach the archive, so the archived
        // copy keeps the NPC's data.
        app.see("Kennt jeden Reisenden.")
    }

    // L6: a note the DM shares on a campaign NPC reaches piet's shared NPC notes; the DM's later private edit
    // (without a new release) leaves piet the released text.
    @Test fun playerReadsASharedNpcNote() {
        val campaign = campaign()
        // The new NPC's id is read from the JSON answer and used in the note path below.
        val npc = JSONObject(post(dm, "/campaigns/$campaign/records/npc", JSONObject().put("data", JSONObject().put("name", "Brom")))).getString("id")
        val note = JSONObject(post(dm, "/campaigns/$campaign/records/$npc/notes", JSONObject().put("body", "Brom schuldet uns Geld.").put("publish", true).put("confirm", true))).getString("id")
        // Sent with request directly because post always uses POST. The expected_version of 1 is
        // the note's first version, and publish is false, so the change stays private.
        runBlocking { LifeApi(api).request(dm, "/campaigns/$campaign/records/$npc/notes/$note", JSONObject().put("body", "Brom ist ein Spion.").put("publish", false).put("confirm", false).put("expected_version", 1).toString(), "PATCH") }
        openLife("piet")
        app.press("Freigegebene NPC-Notizen")
        app.see("Brom")
        app.see("Brom schuldet uns Geld.")
        // Counts every node with that text, so the private wording must not appear anywhere on the
        // player's screen.
        app.onAllNodes(hasText("Brom ist ein Spion.")).assertCountEquals(0)
    }

    // L2, L7, L8, L9: the player writes dana privately, drops a second draft and writes the whole group.
    @Test fun playerSendsPrivateAndGroupMessages() {
        // Only the setup matters here; every step of this test goes through the UI.
        campaign()
        openLife("piet")
        app.press("Private Nachrichten")
        app.press("Private Nachricht senden")
        app.press("dana")
        app.see("Empfänger: dana")
        app.write("Text", "Treffen am Tor?")
        app.press("Speichern")
        confirm("Speichern")
        // The sent message shows sender and recipient, confirming the recipient picked above.
        app.see("piet → dana")
        app.see("Auf dem Server gespeichert")
        app.press("Private Nachricht senden")
        app.write("Text", "Doch nicht")
        app.press("Verwerfen")
        app.see("Änderungen verwerfen?")
        // The discard dialog's button has the same label as the form's button, hence confirm
        // instead of press.
        confirm("Verwerfen")
        app.see("Gespeicherten Entwurf verwerfen")
        app.press("Kampagnengruppe")
        app.press("Gruppennachricht senden")
        app.write("Text", "Alle zum Turm!")
        app.press("Speichern")
        // The visibility notice must be shown before the group message can be confirmed.
        app.see("Diese Rundnachricht wird für alle jetzt aktiven Mitglieder dieser Kampagne einschließlich DM sichtbar. Keine private Nachricht.")
        confirm("Speichern")
        app.see("Kampagnengruppe · piet")
    }

    // L10: the DM marks piet's message as read.
    @Test fun dmMarksAMessageRead() {
        val campaign = campaign()
        // Looks up the DM's member id on the first page (offset 0) of the member list; single
        // fails the test unless exactly one member has that name.
        val dana = runBlocking { CampaignApi(api).members(dm, campaign, 0).single { it.username == "dana" }.id }
        // The player's message is sent through the API, so the DM sees it arriving unread.
        post(player, "/campaigns/$campaign/messages", JSONObject().put("recipient_id", dana).put("body", "Treffen am Tor?"))
        openLife("dana")
        app.press("Private Nachrichten")
        app.see("Ungelesen")
        app.press("Als gelesen markieren")
        app.see("Gelesen")
    }

    // L5, L11: the DM edits a campaign NPC, then publishes it into the global archive after its confirmation.
    @Test fun dmEditsAndPublishesAnNpcIntoTheCatalog() {
        val campaign = campaign()
        // The seeded NPC starts at its first version, so one saved edit below must show version 2.
        post(dm, "/campaigns/$campaign/records/npc", JSONObject().put("data", JSONObject().put("name", "Brom").put("description", "Schmied am Tor")))
        openLife("dana")
        app.press("Kampagnen-NPCs")
        app.press("Öffnen und bearbeiten")
        // The record is activated before its fields are edited.
        app.press("Aktivieren")
        app.write("Persönlichkeit", "Brummig")
        app.press("Speichern")
        confirm("Speichern")
        app.see("Version 2")
        app.press("Nebencharakter erwecken")
        app.see("Global veröffentlichen?")
        app.see(text(R.string.life_confirm_title))
        app.see(text(R.string.life_publish_confirm))
        app.see("Nur die gezeigten Werte werden global unveränderlich veröffentlicht. Prüfe Beschreibung auf private Angaben. Keine Notizen oder Beziehungswerte.")
        app.see("personality: Brummig")
        app.press("Bestätigen und schreiben")
        // Publishing raises the campaign NPC to version 3, while the catalog copy starts its own
        // count at version 1.
        app.see("Version 3")
        app.press("Globales NPC-Archiv")
        app.see("Version 1")
        app.see("Brom")
    }

    // L3: a list longer than one page of 50 offers "Mehr", which appends the next page.
    @Test fun dmLoadsTheNextPageOfSessions() {
        // 51 sessions are written, one more than a page of 50, so exactly one is left for the
        // second page.
        val campaign = campaign()
        (1..51).forEach { post(dm, "/campaigns/$campaign/records/session", JSONObject().put("data", JSONObject().put("title", "Abend $it").put("date", "2026-03-01T18:30:00+01:00"))) }
        openLife("dana")
        app.see("Abend 50")
        // The 51st session must be missing before "Mehr" is pressed, which proves the first load
        // stopped at 50.
        app.onAllNodes(hasText("Abend 51")).assertCountEquals(0)
        app.press("Mehr")
        app.see("Abend 51")
    }

    // L3: an open chat reloads itself every 15 s and shows what another member sent meanwhile.
    @Test fun openGroupChatShowsAMessageSentMeanwhile() {
        val campaign = campaign()
        openLife("dana")
        app.press("Kampagnengruppe")
        // Waits until the send button is enabled, so the chat has finished loading before the
        // other member writes.
        app.waitUntil(10_000) { app.onAllNodes(hasText("Gruppennachricht senden") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        post(player, "/campaigns/$campaign/group-messages", JSONObject().put("body", "Alle zum Turm!").put("confirm_campaign_visible", true))
        app.waitForIdle()
        // After waitForIdle the new message is still absent; nothing reloads the chat before its
        // timer runs.
        app.onAllNodes(hasText("Alle zum Turm!")).assertCountEquals(0)
        // Advancing the test clock by 15 000 ms fires the chat's periodic reload, which brings in
        // the player's message.
        app.mainClock.advanceTimeBy(15_000)
        app.see("Alle zum Turm!")
    }
}

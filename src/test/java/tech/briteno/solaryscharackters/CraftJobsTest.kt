/*
 * Drives MainActivity through the Compose test rule on Robolectric, job by job, as a user would.
 * Each test first builds its server-side starting state through the app's own API classes and
 * StandIn, then signs in and steps through screens by their visible German labels, and some tests
 * then read the server's state back to check the effect. The fields token, character, output,
 * copyCrafting, copy and dm are filled by setUp or campaignCopy and then read by crafting(),
 * write(), plannedProject(), bookAllWork() and request(), so one of those two setups must run
 * first. Every test gets its own server, which stop() shuts down afterwards.
 */
package tech.briteno.solaryscharackters

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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

// Jobs F1-F10 (crafting of an own character), P10 (ability uses of a private character and of a
// campaign copy) and P11 (action summary on the character detail), through MainActivity against
// the stand-in, as a user would.
@RunWith(RobolectricTestRunner::class)
class CraftJobsTest {
    /**
     * Started in a field initializer, so the server already runs when the rule launches
     * MainActivity; JUnit builds a new instance, and so a new server, for every test.
     */
    private val server: StubServer = StandIn.start()

    /**
     * The activity rule used for every screen interaction; tests reach it only after their data
     * has been written through the APIs.
     */
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Runs after every test, including failed ones, so Session is cleared and this test's server
     * stopped before the next test starts.
     */
    @After fun stop() { Session.clear(); server.stop() }

    /**
     * The user whose requests crafting(), write() and addBars() send. campaignCopy sets it to
     * paul, and finishAProjectOfACopy switches it to the DM.
     */
    private lateinit var token: String
    /**
     * Id of the private "Mira" created by setUp. campaignCopy never sets it, so campaign tests
     * must not read it.
     */
    private lateinit var character: String
    /**
     * One LifeApi shared by crafting(), write() and the copy-binding poll.
     */
    private val life = LifeApi()

    /**
     * Item id that plannedProject sends as output_item_id. setUp fills it with the
     * "Beschlagvorlage" template, and finishAProjectOfACopy replaces it with a workshop item
     * before booking.
     */
    private lateinit var output: String

    // A user with the character "Mira", an output template and, if asked, 5 iron bars added to
    // Mira's inventory as the inventory screen adds them.
    private fun setUp(name: String, bars: Boolean = false, profession: Boolean = false): String = runBlocking {
        // The token must be set first, because every later step in setUp sends its requests with
        // it.
        token = StandIn.user(name)
        character = ownCharacter(token, "Mira")
        // The template's id becomes the output of every project planned later. Its category
        // "Werkzeug" is what finishAProject checks in the snapshot of the finished item.
        output = ItemApi().saveItem(token, null, JSONObject().put("name", "Beschlagvorlage").put("category", "Werkzeug").put("description", "Ein Beschlag.").toString()).id
        // Bars are added only after the character exists, because the entry needs its id.
        if (bars) addBars(character)
        // The profession is written through the API so that the bar and planning tests skip the
        // UI's confirmation step. Unlike the copy variant, no expected_version is sent here.
        if (profession) write("/characters/$character/profession", JSONObject().put("profession", "Schmied").put("confirm", true))
        character
    }

    /**
     * Takes the character as a parameter rather than reading the field, because campaignCopy calls
     * it for a Mira whose id is never stored in character.
     */
    private fun addBars(character: String) = runBlocking {
        // A fresh "Material" template is made for each call; its id links the inventory entry to
        // it.
        val template = ItemApi().saveItem(token, null, JSONObject().put("name", "Eisenbarren").put("category", "Material").put("description", "").toString()).id
        // Adds 5 bars. Each call draws a new request_id from StubServer.newId, so two writes never
        // share one.
        ItemApi().saveEntry(token, character, null, JSONObject().put("item_id", template).put("quantity", 5).put("origin", "").put("condition", "")
            .put("notes", "").put("request_id", StubServer.newId()).toString())
    }

    // The crafting of Mira, or of her campaign copy once a test points [copyCrafting] there.
    private var copyCrafting: String? = null
    /**
     * Re-read before every write, so each expected_version sent is the copy_version current at
     * that moment rather than a stale one.
     */
    private fun crafting() = JSONObject(runBlocking { life.request(token, base()) })
    /**
     * Always a POST of the body as a string; the JSON the server returns is passed back but
     * ignored by all callers here.
     */
    private fun write(path: String, body: JSONObject) = runBlocking { life.request(token, path, body.toString(), "POST") }
    /**
     * Private characters use their own crafting path unless a test has pointed copyCrafting at a
     * campaign copy.
     */
    private fun base() = copyCrafting ?: "/characters/$character/crafting"

    // Binds the bars as processed iron and plans one iron fitting; returns the project id.
    private fun plannedProject(): String {
        // The first inventory entry is the 5 bars, because setUp and campaignCopy with bars add
        // only that one entry.
        val bars = crafting().getJSONArray("inventory").getJSONObject(0).getString("id")
        // Binds the bars as processed material with confirm_unit_per_piece. The version is read
        // just before the write.
        write("${base()}/materials", JSONObject().put("entry_id", bars).put("material_id", "6f1e2d3c-4b5a-4968-8776-a5b4c3d2e101").put("condition", "processed")
            .put("expected_version", crafting().getInt("copy_version")).put("confirm_unit_per_piece", true))
        // copy_version is read again after the binding rather than reused, so the project write
        // carries the version that holds after the binding. It plans 2 bars for the "Klinge"
        // component, in workshop 0, with the output item at quantity 1.
        write("${base()}/projects", JSONObject().put("request_id", StubServer.newId()).put("expected_version", crafting().getInt("copy_version"))
            .put("recipe_id", "0b7d6a8e-3c1f-4a52-9e64-2f1d8c7b5a01").put("materials", JSONArray().put(JSONObject().put("entry_id", bars).put("quantity", 2).put("component", "Klinge")))
            .put("workshop", 0).put("output_item_id", output).put("output_version", 1).put("output_quantity", 1)
            .put("confirm_requirements", true).put("justification", "Auftrag der Zunft"))
        // Only one project exists at this point, so index 0 is the one just planned.
        return crafting().getJSONArray("projects").getJSONObject(0).getString("id")
    }

    /**
     * Waits for both the heading and "Grundprojekt", so the next step acts on a crafting screen
     * that has loaded.
     */
    private fun openCrafting(name: String) {
        app.signIn(name)
        app.press("Mira")
        app.tap("Handwerk")
        app.see("Handwerk · Mira")
        app.see("Grundprojekt")
    }

    /**
     * Fails with the rule's timeout if a matching node is still present after 10 seconds. With
     * substring set, any node containing the text counts.
     */
    private fun gone(text: String, substring: Boolean = false) =
        app.waitUntil(10_000) { app.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isEmpty() }

    // F1: crafting opens from the character's detail and reloads.
    @Test fun openAndReloadCrafting() {
        // No bars and no profession, so the screen shows its empty starting state.
        setUp("fiona")
        openCrafting("fiona")
        app.see("Beruf: Noch nicht gewählt")
        app.see("Eisenbeschlag", substring = true)
        // After tapping "Probe würfeln" the profession line must still read the same, so the
        // reloaded state matches the first load.
        app.tap("Probe würfeln")
        app.see("Beruf: Noch nicht gewählt")
    }

    // F2: the profession is chosen once, after the confirmation.
    @Test fun chooseAProfession() {
        setUp("greta")
        openCrafting("greta")
        // Choosing "Schmied" alone writes nothing; the write happens only after the final button
        // and the confirmation.
        app.tap("Schmied")
        app.tap("Beruf endgültig festlegen")
        app.press("Bestätigen")
        app.see("Beruf: Schmied")
        // The fixing button disappears once the profession is set, so a second choice is not
        // offered.
        gone("Beruf endgültig festlegen")
    }

    // F3: an inventory piece is bound to a processed material and offered for planning.
    @Test fun bindAnInventoryPieceToAMaterial() {
        setUp("hanna", bars = true, profession = true)
        openCrafting("hanna")
        app.tap("Eisenbarren × 5")
        // Materials appear only after a filter is typed (see CraftRulesTest), so "Eis" is needed
        // before "Eisen" can be tapped.
        app.type("Filter", "Eis")
        app.tap("Eisen")
        app.tap("Quelle verbindlich zuordnen …")
        app.press("Bestätigen")
        app.tap("Eisenbeschlag")
        // The bound bars now show up as a source inside the "Eisenbeschlag" recipe, with the
        // processed unit "Barren".
        app.see("Eisenbarren · Barren", substring = true)
    }

    // F4: a project is planned from an allocation, an output template and a reason.
    @Test fun planAProject() {
        setUp("ida", bars = true, profession = true)
        val bars = crafting().getJSONArray("inventory").getJSONObject(0).getString("id")
        // The binding is made through the API, so this test covers only planning on screen.
        write("${base()}/materials", JSONObject().put("entry_id", bars).put("material_id", "6f1e2d3c-4b5a-4968-8776-a5b4c3d2e101").put("condition", "processed")
            .put("expected_version", crafting().getInt("copy_version")).put("confirm_unit_per_piece", true))
        openCrafting("ida")
        app.tap("Eisenbeschlag")
        app.tap("Eisenbarren · Barren")
        app.type("Herkunfts-Komponente", "Klinge")
        app.tap("Zuordnen")
        app.tap("Beschlagvorlage")
        app.type("Rollenbegründung", "Auftrag der Zunft")
        app.tap("Speichern")
        app.press("Bestätigen")
        // The planned project shows its check line and the status "Geplant".
        app.see("1W20 + 2 + 0 gegen DC 10 · Geplant")
        app.see("Eisenbarren: 1 Einheiten")
    }

    // F5: work time is booked in hours on a game day.
    @Test fun bookWorkTime() {
        setUp("jana", bars = true, profession = true)
        plannedProject()
        openCrafting("jana")
        // bookWork needs 120 minutes in total, the same amount bookAllWork later books through the
        // API.
        app.see("Bestätigte Arbeit: 0 / 120 Minuten")
        app.type("Kampagnen-App-Tag", "1")
        // "1,5" hours is read as 90 minutes (1.5 × 60), as workMinutes in CraftRulesTest shows, so
        // after confirming, 90 of 120 minutes are booked.
        app.type("Arbeitszeit in Stunden", "1,5")
        app.tap("Sitzungsplanung speichern")
        app.see("1,5 tatsächlich geleistete Stunden an Spieltag 1", substring = true)
        app.press("Bestätigen")
        app.see("Bestätigte Arbeit: 90 / 120 Minuten")
    }

    // F6: giving up keeps the project as given up and releases its reservation.
    @Test fun giveUpAProject() {
        setUp("kira", bars = true, profession = true)
        plannedProject()
        openCrafting("kira")
        // After giving up, the project is still listed as given up, and the reservation line
        // disappears.
        app.tap("Planung aufgeben, unverbrauchte Reservierung freigeben")
        app.press("Bestätigen")
        app.see("Aufgegeben (unverbrauchte Reservierung freigegeben)", substring = true)
        gone("Reserviert für offene Projekte")
    }

    // F7: resetting deletes the project's inputs, so recipe and materials are chosen again.
    @Test fun resetAProject() {
        setUp("lena", bars = true, profession = true)
        plannedProject()
        openCrafting("lena")
        // Resetting shows a deletion prompt first; only after it is confirmed does the project
        // vanish.
        app.tap("Angaben löschen und neu auswählen")
        app.see("Angaben des Projekts löschen", substring = true)
        app.press("Bestätigen")
        gone("Geplant", substring = true)
        // Checked on the server too: after the reset no project remains in the crafting document.
        assertEquals(0, crafting().getJSONArray("projects").length())
    }

    // F8: a project with all work booked is finished with the external d20; the new entry is the output template, with its definition.
    @Test fun finishAProject() {
        setUp("mona", bars = true, profession = true)
        // Books all 120 minutes through the API, so finishing is offered as soon as the screen
        // opens.
        bookAllWork()
        openCrafting("mona")
        finish()
        // single fails if no entry, or more than one, is named after the output template. Its
        // definitionSnapshot must be present for the category check.
        val made = runBlocking { ItemApi().inventory(token, character, 0) }.single { it.name == "Beschlagvorlage" }
        assertEquals("Werkzeug", JSONObject(made.definitionSnapshot!!).getString("category"))
    }

    // Plans the project and books all its work time.
    private fun bookAllWork() = write("${base()}/projects/${plannedProject()}/work", JSONObject().put("request_id", StubServer.newId())
        .put("expected_version", crafting().getInt("copy_version")).put("game_day", 1).put("minutes", 120).put("confirm", true))

    // Finishes the project on the open crafting screen with a 15.
    private fun finish() {
        // With the F4 line "1W20 + 2 + 0", a raw 15 gives the total 17 = 15 + 2 + 0 that is
        // checked below.
        app.type("Externer roher W20 (1–20)", "15")
        app.type("Würfelbegründung verpflichtend", "Am Tisch gewürfelt")
        app.tap("Abschluss bestätigen")
        app.press("Bestätigen")
        app.see("Externer Wurf 15 · Gesamtergebnis 17")
        // The 2 bars planned by plannedProject are used in full, leaving 0.
        app.see("Eingesetzt 2 · Verbraucht 2 · Verbleibend 0 (Barren)")
    }

    // F9: raw material is gathered on a game day, then its processing is prepared.
    @Test fun gatherAndProcessRawMaterial() {
        // No bars are needed, because the raw material is gathered on screen.
        setUp("nora", profession = true)
        openCrafting("nora")
        app.tap("Region, Rohstoffsuche und Verarbeitung")
        app.type("Kampagnen-App-Tag", "1")
        app.tap("Region auswählen")
        // The region list opens as a dialog, hence press rather than tap.
        app.press("Aurelith")
        app.type("Entschlossene Arbeitszeit in Stunden", "2")
        app.tap("Vorgang entschlossen planen …")
        app.press("Zustimmung festschreiben")
        app.see("Status: In Arbeit")
        // The horse box is not ticked, so 2 hours of work plus 4 hours of travel on foot book 6 of
        // the 8 hours on day 1, following the travel rule checked in CraftRulesTest.
        app.see("An diesem Spieltag: 6 von 8 Stunden gebucht · 2 Stunden frei")
        // The raw 12 makes Eisenerz with DC 10 selectable as a candidate.
        app.type("Nachweisbares rohes 1W20", "12")
        app.tap("Eisenerz · DC 10")
        app.type("Tatsächliche rohe Ausbeute", "3")
        app.tap("Ergebnis entschlossen übernehmen …")
        app.press("Zustimmung festschreiben")
        app.see("Status: Abgeschlossen")
        app.tap("Verarbeitung")
        // The processing source is labelled with the material id and its raw unit.
        app.tap("6f1e2d3c-4b5a-4968-8776-a5b4c3d2e101 · Roh-Einheit")
        app.tap("Vorgang entschlossen vorbereiten …")
        app.press("Zustimmung festschreiben")
        // One raw unit is reserved for one batch, which yields one processed unit on success.
        app.see("Reserviert: 1 Roh-Einheiten → 1 verarbeitete Einheiten bei Erfolg")
    }

    // F10: leaving with unsaved input asks first, by system back too; keeping stays, discarding returns to the character.
    @Test fun leaveWithTheDiscardCheck() {
        setUp("olga")
        openCrafting("olga")
        // Selecting a profession without saving leaves unsaved input behind.
        app.tap("Schmied")
        // Waiting for idle lets the selection settle before the system back press checks for
        // unsaved input.
        app.waitForIdle()
        // The back dispatcher is driven on the UI thread, as it has to be, just as a system back
        // gesture would drive it.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.see("Ungespeicherte Angaben verwerfen?")
        // "Behalten" keeps the user on the crafting screen; the second exit, through "Zurück",
        // then discards.
        app.press("Behalten")
        app.see("Handwerk · Mira")
        app.tap("Zurück")
        app.press("Verwerfen")
        gone("Handwerk · Mira")
        // The character detail's "Zauberbuch" entry shows that navigation returned to Mira.
        app.see("Zauberbuch")
    }

    // P11: the character's detail shows the confirmed action economy.
    @Test fun actionSummaryOnTheCharacter() {
        setUp("paula")
        app.signIn("paula")
        app.press("Mira")
        // The action summary reads the last loaded server state and is collapsed at first.
        app.see("Aktionen · letzter geladener Serverstand")
        app.tap("Details anzeigen")
        app.see("Details einklappen")
        app.see("Stand aktualisieren")
    }

    // P10 for a campaign copy: "dora" is the DM of Nordmark, "paul" a player with the copy "Mira".
    private lateinit var copy: SpellTarget
    /**
     * Token of the DM "dora", used by the DM-side API calls and the copy's crafting path.
     */
    private lateinit var dm: String

    // With [bars], Mira's private inventory holds 5 iron bars, and the copy takes its inventory along.
    private fun campaignCopy(bars: Boolean = false) = runBlocking {
        // Both users are made before the campaign, because StandIn.campaign takes the DM's and the
        // player's tokens.
        dm = StandIn.user("dora")
        // token becomes paul's, so addBars and request() act as the player.
        token = StandIn.user("paul")
        val campaign = StandIn.campaign(dm, token, JSONObject().put("name", "Nordmark").put("description", "").put("progression_mode", "milestone").toString())
        // With bars, they go into the private Mira before the copy is made, so inventory = bars
        // takes them along.
        val mira = ownCharacter(token, "Mira").also { if (bars) addBars(it) }
        val assigned = StandIn.copy(token, campaign, mira, inventory = bars)
        // The copy is addressed as a SpellTarget carrying the campaign id; request() and the
        // DM-side API calls use it.
        copy = SpellTarget(assigned.id, "Mira", campaign)
    }

    // The copy "Mira" selected in Nordmark's campaign characters.
    private fun openCopy(name: String) {
        app.signIn(name)
        app.press("Kampagnen")
        app.press("Nordmark")
        // The campaign's own loads may still be settling; a tap they swallow is repeated.
        for (attempt in 1..3) { app.press("Kampagnencharaktere"); if (runCatching { app.see("Auswählen") }.isSuccess) break }
        app.press("Auswählen")
    }

    // The ability panel of the spellbook, reached from the character's detail or the copy's row.
    private fun openAbilityUses(name: String, campaign: Boolean) {
        // A campaign copy's spellbook is reached through its campaign row, and a private
        // character's through its detail.
        if (campaign) {
            openCopy(name)
            app.press("Zauberbuch öffnen")
        } else {
            app.signIn(name)
            app.press("Mira")
            app.press("Zauberbuch")
        }
        // Waiting for the spellbook's grade line makes sure it has loaded before the actions tab
        // is opened and loaded.
        app.see("Grad 1 · 0/4 festgelegt")
        app.press("Aktionen")
        app.press("Laden")
    }

    // Ticks the dialog's box, types the note and confirms.
    private fun confirmDialog(label: String, note: String) {
        app.write(label, note)
        // Only a toggle inside the open dialog is matched, so a toggle elsewhere on the screen
        // cannot be clicked by mistake.
        app.click(isToggleable() and hasAnyAncestor(isDialog()))
        app.press("Bestätigen")
    }

    /**
     * heal is the option whose approval books an action and a grade-1 slot; rune, on the next
     * line, starts a formula that holds a grade-4 slot. The tests use both ids in test tags and in
     * request().
     */
    private val heal = "9e8d7c6b-5a4f-4e3d-8c2b-1a0f9e8d7c01"
    private val rune = "9e8d7c6b-5a4f-4e3d-8c2b-1a0f9e8d7c02"

    // P10 for a private character: ability uses belong to campaign copies, so the panel says so.
    @Test fun abilityUsesOfAPrivateCharacter() {
        // A private character has no campaign copy, so loading ability uses fails and the panel
        // shows the load error.
        setUp("ines")
        openAbilityUses("ines", campaign = false)
        app.see("Einsätze konnten nicht geladen werden.")
    }

    // P10: the player requests a use of an ability for the copy; it waits for the DM.
    @Test fun playerRequestsAnAbilityUse() {
        campaignCopy()
        openAbilityUses("paul", campaign = true)
        app.see("Zulässige Einsätze beantragen")
        // Each option's request button carries the test tag "ability-request-" plus the option id.
        app.click(hasTestTag("ability-request-$heal"))
        app.see("Einsatzantrag prüfen")
        confirmDialog("Ziel / Einsatzbeschreibung", "Heilung nach dem Kampf")
        app.see("Serverstand aktualisiert. Ressourcen und Charakterbogen bei Bedarf neu laden.")
        app.see("Antrag: Heilung nach dem Kampf")
        // After the confirmation the entry is listed as pending, waiting for the DM.
        app.see("Ausstehender Antrag")
    }

    // P10, P9, P11: the DM pages through 31 requests; the newest healing is approved and books its action and grade-1 slot.
    @Test fun dmPagesAndDecidesAbilityUses() {
        campaignCopy()
        // 31 requests are made. request() returns ids newest first, so first() is "Antrag 31".
        val newest = request(List(31) { heal }).first()
        openAbilityUses("dora", campaign = true)
        // "Antrag 1" appears only after paging to older requests, so the 31 entries do not fit on
        // one page.
        app.see("Antrag: Antrag 31")
        app.press("Ältere Anträge")
        app.see("Antrag: Antrag 1")
        app.press("Neuere Anträge")
        // Approves by test tag, so the newest entry is chosen whatever its position on the page.
        app.click(hasTestTag("ability-approve-$newest"))
        app.see("DM-Entscheidung bestätigen")
        confirmDialog("Begründung / Situationsprüfung", "Am Tisch bestätigt")
        app.see("Bestätigt und verarbeitet")
        app.see("Kosten bestätigt; keine TP geändert.", substring = true)
        app.press("Details anzeigen")
        app.press("Stand aktualisieren")
        // After the approval, the action summary shows the action as used.
        app.see("Aktionen: 0 / 1")
        app.press("Ressourcen")
        app.press("Serverstand neu laden")
        app.see("Grad 1: 1 / 2 Slots")
    }

    // paul requests uses of [abilities] ("Antrag 1", ...) through the app's API; returns their ids, newest first.
    private fun request(abilities: List<String>) = runBlocking {
        val api = AbilityActionsApi()
        // A fresh view is loaded before each request, so AbilityActionsParser.request builds from
        // current versions. first throws if the option is not offered. The path is "", the same
        // path a request writes in the controller test.
        abilities.forEachIndexed { n, id -> val view = api.load(token, copy, 0); api.write(token, copy, "", AbilityActionsParser.request(view, view.options.first { it.id == id }, "Antrag ${n + 1}")) }
        // Only the entries on the page at offset 0 are returned; the tests use just the first one
        // or two.
        api.load(token, copy, 0).entries.map { it.id }
    }

    // Confirms the ledger's command [label] and waits for the reloaded ledger.
    private fun ledger(label: String) {
        app.press("Ressourcen")
        // The ledger is reloaded before the command, so the command works on the current server
        // state.
        app.press("Serverstand neu laden")
        app.tap(label)
        app.press("Bestätigen")
        // Waits for the reloaded state, so the next step sees the ledger's effect.
        app.see("Serverstand aktualisiert.")
    }

    // Decides the use [id] with [decision] and a reason, on the freshly loaded uses tab.
    private fun decide(decision: String, id: String) {
        // The uses tab is reloaded, so the entry shows its current status and matching buttons
        // before the decision is clicked.
        app.press("Aktionen")
        app.press("Laden")
        app.click(hasTestTag("ability-$decision-$id"))
        confirmDialog("Begründung / Situationsprüfung", "Am Tisch geprüft")
    }

    // P10, P9, P11: a formula takes the grade-IV slot at its start and runs in the ledger; it is completed in the
    // second own turn, not before. After a long rest a second one is interrupted from the ledger; no slot comes back.
    @Test fun dmRunsFormulas() {
        campaignCopy()
        // Ids come back newest first, so the first request made is bound to first and the second
        // to second.
        val (second, first) = request(listOf(rune, rune))
        openAbilityUses("dora", campaign = true)
        app.click(hasTestTag("ability-approve-$first"))
        confirmDialog("Begründung / Situationsprüfung", "Rune vorbereitet")
        app.see("Bestätigt – Formel läuft")
        app.press("Details anzeigen")
        app.press("Stand aktualisieren")
        app.see("Formelmagie: Vorbereitung läuft. Kein automatischer Abschluss oder Zielschaden.")
        // Completing in the same turn as the start is refused, and the panel reports an unclear
        // result.
        decide("complete", first)
        app.see("Ergebnis unklar oder Konflikt. Zuerst Serverstand und Verlauf prüfen, nicht blind wiederholen.")
        // After a new own turn is confirmed, the same completion succeeds.
        ledger("Neuen eigenen Zug bestätigen")
        decide("complete", first)
        app.see("Bestätigt und verarbeitet")
        // The long rest restores the grade-4 slot to 1 / 1 before the second formula takes it.
        ledger("Lange Rast bestätigen")
        app.see("Grad 4: 1 / 1 Slot")
        decide("approve", second)
        app.see("Bestätigt – Formel läuft")
        // Interrupting from the ledger leaves the slot used: 0 / 1.
        ledger("Formelunterbrechung bestätigen")
        app.see("Grad 4: 0 / 1 Slot")
        app.press("Aktionen")
        app.press("Laden")
        // The uses tab then lists the second entry as interrupted.
        app.see("Formel unterbrochen")
    }

    // P9 on a campaign copy: a long rest the DM confirms restores the HP the DM lowered, as a change of the copy.
    @Test fun longRestRestoresACopysHp() {
        campaignCopy()
        val campaign = copy.campaign!!
        // The edit sends the version read just before, so it applies on top of the current state.
        // Its result's version is the baseline for the check at the end.
        val lowered = runBlocking { CopyApi().edit(dm, campaign, copy.id, JSONObject().put("expected_version", CopyApi().detail(dm, campaign, copy.id).version)
            .put("reason", "Treffer").put("changes", JSONObject().put("hp_current", 4)).toString()) }
        openAbilityUses("dora", campaign = true)
        app.press("Ressourcen")
        app.press("Serverstand neu laden")
        // The lowered 4 of 9 HP is visible before the rest.
        app.see("4 / 9 TP")
        ledger("Lange Rast bestätigen")
        app.see("9 / 9 TP")
        val restored = runBlocking { CopyApi().detail(dm, campaign, copy.id) }
        // The rest must restore hp_current to 9 and raise the version by exactly one, so it is
        // stored as a single change of the copy.
        assertEquals("9" to lowered.version + 1, restored.fields["hp_current"] to restored.version)
    }

    // F3 for a campaign copy: the DM binds a piece of the copy's own inventory, copied from the original.
    @Test fun bindAPieceOfACopysInventory() {
        // The copy carries the 5 bars from the original, as campaignCopy(bars = true) makes it.
        campaignCopy(bars = true)
        openCopy("dora")
        app.press("Inventar verwalten")
        app.see("DM-Materialzuordnung")
        app.tap("Eisenbarren × 5")
        app.type("Filter", "Eis")
        app.tap("Eisen")
        app.tap("Quelle verbindlich zuordnen …")
        app.press("Bestätigen")
        // The binding is confirmed by polling the copy's crafting as the DM for up to 10 seconds,
        // because token belongs to paul.
        app.waitUntil(10_000) {
            // Read with the DM's token, because the copy's crafting path lies under the campaign.
            val data = JSONObject(runBlocking { life.request(dm, "/campaigns/${copy.campaign}/character-copies/${copy.id}/crafting") })
            data.getJSONArray("materials").length() == 1
        }
    }

    // F8 on a campaign copy: the DM finishes the copy's project; the new entry is the chosen catalog item, as a grant of it would be.
    @Test fun finishAProjectOfACopy() {
        campaignCopy(bars = true)
        val campaign = copy.campaign!!
        // The output becomes a workshop item adopted into the campaign, replacing the template
        // from setUp.
        output = StandIn.workshopItem(dm, "Beschlagener Sternenschild", "Ein Schild mit Eisenbeschlag.", "Rüstung").getString("item_id")
        StandIn.adopt(dm, campaign, output)
        // From here on write(), crafting() and bookAllWork() act as the DM.
        token = dm
        // Redirects base() to the copy's crafting path, so plannedProject binds the copy's first
        // inventory entry, the copied bars.
        copyCrafting = "/campaigns/${campaign}/character-copies/${copy.id}/crafting"
        // Unlike setUp, this profession write sends expected_version, read from the copy's
        // crafting.
        write("${base()}/profession", JSONObject().put("profession", "Schmied").put("confirm", true).put("expected_version", crafting().getInt("copy_version")))
        bookAllWork()
        openCopy("dora")
        app.press("Inventar verwalten")
        // finish() runs here on the DM's inventory screen of the copy, with the same 15 and
        // expected total.
        finish()
        val made = runBlocking { CopyApi().detail(dm, campaign, copy.id) }.inventory.single { it.name == "Beschlagener Sternenschild" }
        // The new entry takes its description and category from the catalog item, with quantity
        // "1".
        assertEquals(listOf("Ein Schild mit Eisenbeschlag.", "Rüstung", "1"), listOf(made.description, made.category, made.quantity))
    }
}

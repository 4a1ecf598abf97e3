/*
 * Drives the campaign-copy screens end to end under Robolectric. Each test first sets up users, a
 * campaign, characters, items, deaths or proposals directly through StandIn and the API classes.
 * It then signs in through MainActivity and walks the UI by its visible German labels. The setup
 * helpers fill the lateinit fields dm, player and campaign, so campaign() must run before any
 * other helper. Every UI helper waits for its target, because the app loads asynchronously and
 * disables controls meanwhile; step and choose also repeat taps that a redraw swallowed.
 */
package tech.briteno.solaryscharackters

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SpellRoutes
import stubs.StubServer

// Jobs K1-K15: a DM and a player set up through the app's API classes; the job itself goes
// through MainActivity → Kampagnen → the campaign → Kampagnencharaktere.
@RunWith(RobolectricTestRunner::class)
class CopyJobsTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts its own server here
     * and stop() ends it.
     */
    private val server: StubServer = StandIn.start()

    /**
     * Launches MainActivity for each test; every tap, wait and text entry below goes through this
     * rule.
     */
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Runs after every test, failed ones included: Session is cleared before the server this
     * instance started is stopped.
     */
    @After fun stop() { Session.clear(); server.stop() }

    private val copies = CopyApi()
    private val items = ItemApi()
    /**
     * Set only by campaign(); reading dm, player or campaign before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dm: String
    private lateinit var player: String
    private lateinit var campaign: String

    // A campaign of "dora" (DM) that "paul" joined, and paul's private character [name].
    private fun campaign() = runBlocking {
        dm = StandIn.user("dora")
        player = StandIn.user("paul")
        // The campaign has dm as owner and player as member; open() later finds it on screen by
        // its name "Nordmark".
        campaign = StandIn.campaign(dm, player, JSONObject().put("name", "Nordmark").put("description", "").put("progression_mode", "xp").toString())
    }

    /**
     * copy() uses original("Mira") as its default source, so a bare copy() call also sets up that
     * original.
     */
    private fun original(name: String) = ownCharacter(player, name)

    // The copy of the original [source]; with [inventory] its inventory and equipment go along.
    private fun copy(source: String = original("Mira"), inventory: Boolean = false): CampaignCopy = StandIn.copy(player, campaign, source, inventory, inventory)

    // Puts into the private inventory of the original [character]: a "Heiltrank" with a usage rule and a
    // picture, finished in the workshop, and a plain "Eisenhut" worn on the head; returns [character].
    private fun stock(character: String): String = runBlocking {
        // Capacity 3 is the maximum that itemChargesAndUsage later reads as "/ 3"; the rule text
        // and unit are sent as given.
        val usage = JSONObject().put("capacity", 3).put("refill", "manual_rule").put("unit", "Ladungen").put("rule", "Heilt nach Regel.")
        // The potion goes through the workshop with a picture attached, and that picture is what
        // itemPicture() looks for on the copy's inventory tab.
        StandIn.workshopItem(player, "Heiltrank", "Rot", "Trank", "finish", StandIn.picture(player), usage)
        // single() throws if player owns no item or several, so stock must run before any other
        // item of player is saved.
        add(character, items.items(player, 0).single().id)
        // The hat is saved as a plain item with no workshop step; add returns the inventory
        // entry's id, and the equipment call takes that id.
        val hat = add(character, items.saveItem(player, null, JSONObject().put("name", "Eisenhut").put("category", "Kopfschutz").put("description", "").toString()).id)
        // The entry goes into the helmet slot, which createACopyFromAPrivateCharacter reads back
        // as "Helm: Eisenhut".
        EquipmentApi().put(player, character, "helmet", hat, null)
        // Returning the id lets calls nest, as in copy(stock(original("Mira")), inventory = true).
        character
    }

    /**
     * Each entry has quantity 1 and condition "gut", plus a new random request_id per call, so no
     * two entries share one.
     */
    private fun add(character: String, item: String) = runBlocking {
        items.saveEntry(player, character, null, JSONObject().put("item_id", item).put("quantity", 1).put("origin", "").put("condition", "gut")
            .put("notes", "").put("request_id", UUID.randomUUID().toString()).toString()).id
    }

    /**
     * Sends the copy's current version with the reason; the returned record is resurrected in
     * returnARevivedCopy, and its reason is what the archive test looks for.
     */
    private fun death(copy: CampaignCopy) = runBlocking { copies.declareDeath(dm, campaign, copy.id, copy.version, "Im Kampf gefallen") }

    // The DM declares a campaign NPC dead in the campaign's life, as its screen does; the archive keeps that for the DM.
    private fun npcDeath() = runBlocking {
        val life = LifeApi()
        val npc = JSONObject(life.request(dm, "/campaigns/$campaign/records/npc", JSONObject().put("data", JSONObject().put("name", "Brom")).toString(), "POST")).getString("id")
        // expected_version 1 is sent right after the NPC record is created, with no reload in
        // between, and confirm is true.
        life.request(dm, "/campaigns/$campaign/records/$npc/death", JSONObject().put("expected_version", 1).put("confirm", true).put("reason", "Im Feuer umgekommen").toString(), "POST")
    }

    // Waits until [matcher] finds a node (the app talks to the stand-in meanwhile); on a timeout
    // the failure shows what is on the screen.
    private fun await(matcher: SemanticsMatcher, what: String) = try {
        // Polls the semantics tree for up to 10 000 ms; several matches also end the wait.
        app.waitUntil(10_000) { app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (error: ComposeTimeoutException) {
        // Prints the whole tree with no depth limit, so the failure lists every label that was on
        // screen.
        throw AssertionError("'$what' not found on:\n" + app.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    }

    // Taps [label] once it is enabled, again if the redrawn list swallowed the tap. The tab row
    // scrolls sideways inside the screen's column: the column is scrolled to it first, else the
    // tap lands below the screen's edge.
    private fun tap(label: String) {
        // Requiring a click action and the enabled state keeps the tap off plain text that has the
        // same label and off buttons disabled during a load.
        val matcher = hasText(label) and hasClickAction() and isEnabled()
        await(matcher, label)
        // Scrolling fails when no node is tagged copy-content or the target is not inside it;
        // runCatching lets the tap go ahead either way.
        runCatching { app.onNodeWithTag("copy-content").performScrollToNode(matcher) }
        app.press(label)
    }

    // Types into the enabled field [label]; fields stay disabled while the app loads or saves.
    private fun type(label: String, value: String) {
        // Waiting for isEnabled keeps text from going into a field that ignores input while the
        // app loads or saves.
        await(hasSetTextAction() and hasText(label) and isEnabled(), label)
        app.write(label, value)
    }

    /**
     * Exact match by default; substring = true is for lines with more text around the label, such
     * as the spell and HP lines.
     */
    private fun see(text: String, substring: Boolean = false) = await(hasText(text, substring = substring), text)

    // Taps [label] until [then] shows: the controller ignores a tap that lands while it loads.
    private fun step(label: String, then: String) {
        // At most three rounds; each round first checks whether [then] is already shown, so no tap
        // is made once the target is there.
        for (attempt in 1..3) {
            if (app.onAllNodes(hasText(then)).fetchSemanticsNodes().isNotEmpty()) return
            tap(label)
            // A failed wait is swallowed here, so the loop can tap again.
            if (runCatching { await(hasText(then), then) }.isSuccess) return
        }
        // After three misses this wait fails with the screen dump from await.
        see(then)
    }

    private fun open(user: String) {
        app.signIn(user)
        tap("Kampagnen")
        see("Nordmark")
        tap("Nordmark")
        // The campaign's own loads may still be settling; a tap they swallow is repeated.
        step("Kampagnencharaktere", "Kampagnenkopien neu laden")
        // Waits until the reload button is enabled, so callers start from a finished list load.
        await(hasText("Kampagnenkopien neu laden") and isEnabled(), "Kampagnenkopien neu laden")
    }

    private fun openCopy(user: String, name: String = "Mira") {
        open(user)
        choose(name)
    }

    // Opens the copy [name] from the list and waits until it, its proposals and history are loaded.
    private fun choose(name: String) {
        see(name)
        for (attempt in 1..3) {
            // Every row has its own "Auswählen" button; hasAnySibling ties the click to the row
            // that also shows [name].
            app.click(hasText("Auswählen") and hasAnySibling(hasText(name)))
            // The Verlauf tab shows once the copy is open; if the wait fails, the loop clicks
            // again, up to three times.
            if (runCatching { await(hasText("Verlauf"), "Verlauf") }.isSuccess) break
        }
        // Reached even when all three clicks failed; this wait then reports the failure.
        await(hasText("Kampagnenkopien neu laden") and isEnabled(), "Kampagnenkopien neu laden")
    }

    /**
     * Looks up the catalog entry whose payload name matches and returns its ability_id; first
     * throws NoSuchElementException when no entry has that name.
     */
    private fun spell(name: String) = SpellRoutes.catalog(server).first { it.getJSONObject("payload").getString("name") == name }.getString("ability_id")

    // K1 and K2: the DM lists the copies, opens one and reads its proposals and history.
    @Test fun listAndOpenACopy() {
        campaign(); copy()
        open("dora")
        // The list row writes "Kampagnenkopie" in mixed case, while the opened copy's header is in
        // capitals, so the two checks tell list and detail apart.
        see("Kampagnenkopie · Version 1")
        choose("Mira")
        see("KAMPAGNENKOPIE · Version 1")
        tap("Anträge")
        see("Keine Änderungsanträge.")
        tap("Verlauf")
        see("Version 1 · Zugeordnet")
    }

    // K3: the player makes a campaign copy of a private character, with its inventory and equipment.
    @Test fun createACopyFromAPrivateCharacter() {
        campaign(); stock(original("Mira"))
        open("paul")
        tap("Neues eigenes Equivalent erstellen")
        tap("Mira · privates Original")
        // "Inventar als unabhängige Kopie", then "Ausrüstungszuordnung mitkopieren" (enabled only with it).
        repeat(2) { app.click(isToggleable() and isOff()) }
        tap("Kopie in dieser Kampagne erstellen")
        tap("Bestätigen")
        see("KAMPAGNENKOPIE · Version 1")
        tap("Inventar")
        // Quantity 1 comes from add(), and the helmet line from the equipment call in stock().
        see("Heiltrank · 1")
        see("Helm: Eisenhut")
    }

    // K4: the DM edits the copy directly.
    @Test fun editACopyAsDm() {
        campaign(); copy()
        openCopy("dora")
        tap("Kopie bearbeiten")
        type("Notizen", "Trägt eine Narbe")
        type("Änderungenzusammenfassung - Pflicht", "Nach der Sitzung")
        tap("Änderungen prüfen")
        tap("Bestätigen")
        // One direct edit moves the copy from version 1 to version 2.
        see("KAMPAGNENKOPIE · Version 2")
        see("Trägt eine Narbe")
    }

    // K5: the player proposes a change, which waits for the DM.
    @Test fun proposeAChange() {
        campaign(); copy()
        openCopy("paul")
        tap("Änderung beantragen")
        type("Notizen", "Sucht ihren Bruder")
        type("Änderungenzusammenfassung - Pflicht", "Hintergrund")
        tap("Antrag prüfen")
        tap("Bestätigen")
        see("Serverstand aktualisiert.")
        tap("Anträge")
        // The proposal is listed under Anträge with its pending status.
        see("Ausstehend")
    }

    // K6 (with P6's approval): the DM approves the player's proposal, which adds a spell, with a reason.
    @Test fun approveAProposal() {
        campaign()
        val row = copy()
        runBlocking {
            val book = SpellApi().load(player, SpellTarget(row.id, "Mira", campaign))
            // The addition carries the spell's catalog id and the book's current generation, read
            // just before.
            val changes = JSONObject().put("notes", "Sucht ihren Bruder").put("spell_additions", org.json.JSONArray().put(spell("Lichtpfeil"))).put("spell_generation", book.generation)
            // expected_version is the version of the copy just created; the request_id is new for
            // this call.
            copies.propose(player, campaign, row.id, JSONObject().put("expected_version", row.version).put("changes", changes).put("reason", "Hintergrund").put("request_id", UUID.randomUUID().toString()).toString())
        }
        openCopy("dora")
        tap("Anträge")
        see("Zauberergänzung: Lichtpfeil", substring = true)
        tap("Genehmigen")
        type("Begründung", "Passt zur Geschichte")
        tap("Bestätigen")
        see("KAMPAGNENKOPIE · Version 2")
        see("Genehmigt")
        tap("Zauberbuch öffnen")
        // One of four degree-1 spells is fixed once the approved proposal is applied.
        see("Grad 1 · 1/4 festgelegt")
    }

    // P5: the DM adds a spell to the copy's spellbook with a reason.
    @Test fun dmAddsSpellsToACopy() {
        campaign(); copy()
        openCopy("dora")
        tap("Zauberbuch öffnen")
        see("Grad 1 · 0/4 festgelegt")
        // Spell rows are tagged with their ability_id, so the click needs the catalog id rather
        // than the spell's label.
        app.click(hasTestTag("spell-${spell("Lichtpfeil")}"))
        type("Begründung", "Lehrmeister gefunden")
        tap("Auswahl übernehmen")
        see("Zauber dauerhaft festlegen?")
        tap("Bestätigen")
        see("Zauber dauerhaft festgelegt.")
        see("Grad 1 · 1/4 festgelegt")
    }

    // P6: the player proposes a spell addition; the copy's book stays as it is until the DM decides.
    @Test fun playerProposesSpellAdditions() {
        campaign(); copy()
        openCopy("paul")
        tap("Zauberbuch öffnen")
        see("Ergänzungen werden als begründeter Antrag an den DM gesendet.")
        app.click(hasTestTag("spell-${spell("Nebelschritt")}"))
        type("Begründung", "Im Tempel gelernt")
        tap("Auswahl übernehmen")
        see("Ergänzung beantragen?")
        tap("Bestätigen")
        see("Antrag gesendet. Die Auswahl ändert sich erst nach DM-Genehmigung. Status unter Anträge.")
        // Still 0/4: the request leaves the book unchanged until the DM decides.
        see("Grad 1 · 0/4 festgelegt")
    }

    // K7: the DM declares the final death; the copy becomes read-only.
    @Test fun declareFinalDeath() {
        campaign(); copy()
        openCopy("dora")
        tap("Tod erfassen")
        // One text fills the field that asks for end state, manner of death and confirmation
        // together.
        type("Endstand, Todesart und Bestätigung", "Vom Drachen getötet")
        tap("Tod feststellen")
        see("Verstorben · bis zur bestätigten Wiederbelebung schreibgeschützt")
    }

    // K8 and K10: the player browses the death archive (without the DM's NPC deaths), opens the record and picks a new character
    // (another original than the dead copy's).
    @Test fun browseTheArchiveAndPickANewCharacter() {
        // Sets up a dead Mira copy, a dead NPC in the campaign's life and a second original, Lio,
        // that has no copy yet.
        campaign(); death(copy()); npcDeath(); original("Lio")
        open("paul")
        tap("Verstorbene Kopien verwalten")
        see("Mira")
        tap("Archiv öffnen")
        see("Im Kampf gefallen")
        tap("Neue verfügbare Figur wählen")
        // The dead copy's original gives no second copy.
        tap("Mira · privates Original")
        tap("Kopie in dieser Kampagne erstellen")
        tap("Bestätigen")
        // Picking Mira again ends in the reload message rather than in a new copy, and Lio is then
        // picked in the same chooser.
        see("Serverstand neu geladen. Prüfe Kopie, Anträge und Verlauf vor einer neuen Aktion.")
        tap("Lio · privates Original")
        tap("Kopie in dieser Kampagne erstellen")
        tap("Bestätigen")
        see("KAMPAGNENKOPIE · Version 1")
        see("Lio")
    }

    // K9: the DM resurrects a dead copy in two steps.
    @Test fun resurrect() {
        campaign(); death(copy())
        open("dora")
        tap("Verstorbene Kopien verwalten")
        // step repeats the tap in case the archive list was still loading.
        step("Archiv öffnen", "Todesfall · archivierter Zustand nur lesbar")
        tap("Wiederbelebung")
        // The values of resurrectionFields are the labels on screen; returnARevivedCopy uses its
        // keys as payload names.
        resurrectionFields.values.forEach { type(it, "Bestätigt") }
        tap("Angaben prüfen")
        tap("Wiederbelebung verbindlich bestätigen")
        see("Historischer Todesfall · Wiederbelebung dokumentiert")
    }

    // K11: the DM makes the revived copy the active character again in place of the replacement.
    @Test fun returnARevivedCopy() {
        campaign()
        val mira = copy()
        val record = death(mira)
        // Lio's copy is made after Mira's death, so it holds the active place when Mira returns.
        copy(original("Lio"))
        runBlocking {
            // Fills every resurrection field with the same text and sends the record's
            // subjectVersion as expected_version, so the UI starts with Mira living but not
            // assigned.
            val evidence = JSONObject(resurrectionFields.keys.associateWith { "Bestätigt" }).put("expected_version", record.subjectVersion).put("confirm", true)
            copies.resurrect(dm, campaign, record.id, evidence.toString())
        }
        openCopy("dora")
        see("Lebend, derzeit nicht aktiv zugewiesen. Keine automatische Ablösung des Ersatzcharakters.")
        tap("Prüfen und mit DM verbinden")
        type("Begründung", "Mira kehrt zurück")
        tap("Kopie jetzt anlegen")
        see("Aktiv zugewiesener Spielercharakter")
    }

    // K12: the DM records the charges of a copy's item (copied from the original) and confirms one use.
    @Test fun itemChargesAndUsage() {
        // inventory = true copies both the inventory and the equipment, so the potion with its
        // usage rule is on the copy.
        campaign(); copy(stock(original("Mira")), inventory = true)
        openCopy("dora")
        tap("Nutzungen / Aufladungen")
        see("Nutzungsstand noch nicht ausdrücklich erfasst.")
        type("Begründung", "Vorhandener Stand")
        type("Tatsächlich vorhandene Aufladungen", "2")
        tap("Nutzungsstand einmalig übernehmen")
        tap("Bestätigen")
        // Recording 2 charges against the capacity of 3 from stock() shows 2 / 3; one confirmed
        // use then leaves 1 / 3.
        see("Verbleibend: 2 / 3")
        tap("Eine Nutzung bestätigen")
        tap("Bestätigen")
        see("Verbleibend: 1 / 3")
    }

    // K13: the DM awards XP, raises the level and records the HP dice (a Krieger's 2W10).
    @Test fun progression() {
        // The third argument makes Mira a Krieger, whose HP prompt later names 2W10.
        campaign(); copy(ownCharacter(player, "Mira", "Krieger"))
        openCopy("dora")
        see("Level 1 · XP")
        tap("XP vergeben")
        type("Zusätzliche XP", "1000")
        type("Begründung", "Drachenhort")
        tap("Serverbestätigung senden")
        see("Gesamt-XP: 1000")
        // The copy reloads with its new version, and the panel with it.
        see("KAMPAGNENKOPIE · Version 2")
        tap("Aufstieg auf Level 2 prüfen")
        type("Begründung", "Schwelle erreicht")
        tap("Serverbestätigung senden")
        see("Level 2 · XP")
        // Each server-confirmed step raises the copy's version: the XP award to 2, the level-up to
        // 3 and the HP dice to 4.
        see("KAMPAGNENKOPIE · Version 3")
        see("TP-Ergebnis offen für Level 2: 2W10 + KON-Modifikator", substring = true)
        tap("Summe beider Würfel eintragen")
        // The field wants the raw sum of both dice without the constitution modifier; 19 lies
        // within the 2 to 20 that two ten-sided dice give.
        type("Summe beider Würfel, ohne KON", "19")
        type("Begründung", "Gewürfelt")
        tap("Serverbestätigung senden")
        see("KAMPAGNENKOPIE · Version 4")
        // Passes once the HP-dice prompt is gone, so no level is left open.
        app.waitUntil(10_000) { app.onAllNodes(hasText("Summe beider Würfel eintragen")).fetchSemanticsNodes().isEmpty() }
    }

    // K14: the picture of a copy's item (copied from the player's original) shows on the inventory tab, for the DM too.
    @Test fun itemPicture() {
        campaign(); copy(stock(original("Mira")), inventory = true)
        openCopy("dora")
        tap("Inventar")
        // The picture counts as shown once a node has the content description of the offered
        // item's image.
        app.waitUntil(10_000) { app.onAllNodes(hasContentDescription("Bild des angebotenen Gegenstands")).fetchSemanticsNodes().isNotEmpty() }
    }

    // K15: the copy's spellbook opens from the copy.
    @Test fun openTheSpellbookOfACopy() {
        campaign(); copy()
        openCopy("paul")
        tap("Zauberbuch öffnen")
        see("Fähigkeiten & Zauberbuch")
    }
}

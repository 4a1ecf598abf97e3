package tech.briteno.solaryscharackters

import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CopyRoutes
import stubs.StubServer

// Jobs K1-K15: a DM and a player set up through the app's API classes; the job itself goes
// through MainActivity → Kampagnen → the campaign → Kampagnencharaktere.
@RunWith(RobolectricTestRunner::class)
class CopyJobsTest {
    private val server: StubServer = StandIn.start()

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @After fun stop() { Session52.clear(); server.stop() }

    private val copies = CopyApi()
    private lateinit var dm: String
    private lateinit var player: String
    private lateinit var campaign: String

    // A campaign of "dora" (DM) that "paul" joined, and paul's private character [name].
    private fun campaign() = runBlocking {
        dm = StandIn.user("dora")
        player = StandIn.user("paul")
        val body = JSONObject().put("name", "Nordmark").put("description", "").put("progression_mode", "xp").toString()
        val created = CampaignApi().create(dm, body)
        CampaignApi().join(player, created.invitation.code)
        campaign = created.campaign.id
    }

    private fun original(name: String) = runBlocking {
        val draft = listOf("name" to name, "hp_current" to "9", "hp_max" to "9", "class_name" to editorClasses.keys.first())
            .fold(CharacterDraft.create()) { d, (k, v) -> d.change(k, v) }
            .let { it.change("specialization", editorClasses.getValue(it.values.getValue("class_name")).first()) }
            .let { listOf("strength" to "15", "dexterity" to "15", "constitution" to "15").fold(it) { d, (k, v) -> d.change(k, v) } }
        BritenoApi().createCharacter(player, draft.payload())
    }

    private fun copy(name: String = "Mira"): CampaignCopy = runBlocking {
        val body = JSONObject().put("source_character_id", original(name).id).put("request_id", UUID.randomUUID().toString())
            .put("confirm_assignment", true).put("include_inventory", false).put("include_equipment", false).toString()
        copies.assign(player, campaign, body)
    }

    private fun death(copy: CampaignCopy) = runBlocking { copies.declareDeath(dm, campaign, copy.id, copy.version, "Im Kampf gefallen") }

    private fun open(user: String) {
        app.signIn(user)
        app.tap("Kampagnen")
        app.see("Nordmark")
        app.tap("Nordmark")
        app.tap("Kampagnencharaktere")
    }

    private fun openCopy(user: String, index: Int = 0) {
        open(user)
        app.see("Auswählen")
        app.onAllNodes(hasText("Auswählen") and hasClickAction())[index].performScrollTo().performClick()
    }

    // K1 and K2: the DM lists the copies, opens one and reads its history.
    @Test fun listAndOpenACopy() {
        campaign(); copy()
        open("dora")
        app.see("Mira")
        app.tap("Auswählen")
        app.see("KAMPAGNENKOPIE · Version 1")
        app.tap("Verlauf")
        app.see("Version 1 · Zugeordnet")
    }

    // K3: the player makes a campaign copy of a private character.
    @Test fun createACopyFromAPrivateCharacter() {
        campaign(); original("Mira")
        open("paul")
        app.tap("Neues eigenes Equivalent erstellen")
        app.tap("Mira · privates Original")
        app.tap("Kopie in dieser Kampagne erstellen")
        app.tap("Bestätigen")
        app.see("KAMPAGNENKOPIE · Version 1")
    }

    // K4: the DM edits the copy directly.
    @Test fun editACopyAsDm() {
        campaign(); copy()
        openCopy("dora")
        app.tap("Kopie bearbeiten")
        app.type("Notizen", "Trägt eine Narbe")
        app.type("Änderungenzusammenfassung - Pflicht", "Nach der Sitzung")
        app.tap("Änderungen prüfen")
        app.tap("Bestätigen")
        app.see("KAMPAGNENKOPIE · Version 2")
        app.see("Trägt eine Narbe")
    }

    // K5: the player proposes a change, which waits for the DM.
    @Test fun proposeAChange() {
        campaign(); copy()
        openCopy("paul")
        app.tap("Änderung beantragen")
        app.type("Notizen", "Sucht ihren Bruder")
        app.type("Änderungenzusammenfassung - Pflicht", "Hintergrund")
        app.tap("Antrag prüfen")
        app.tap("Bestätigen")
        app.see("Serverstand aktualisiert.")
        app.tap("Anträge")
        app.see("Ausstehend")
    }

    // K6: the DM approves the player's proposal with a reason.
    @Test fun approveAProposal() {
        campaign()
        val row = copy()
        runBlocking {
            val changes = JSONObject().put("notes", "Sucht ihren Bruder")
            copies.propose(player, campaign, row.id, JSONObject().put("expected_version", row.version).put("changes", changes).put("reason", "Hintergrund").put("request_id", UUID.randomUUID().toString()).toString())
        }
        openCopy("dora")
        app.tap("Anträge")
        app.tap("Genehmigen")
        app.type("Begründung", "Passt zur Geschichte")
        app.tap("Bestätigen")
        app.see("KAMPAGNENKOPIE · Version 2")
        app.tap("Anträge")
        app.see("Genehmigt")
    }

    // K7: the DM declares the final death; the copy becomes read-only.
    @Test fun declareFinalDeath() {
        campaign(); copy()
        openCopy("dora")
        app.tap("Tod erfassen")
        app.type("Endstand, Todesart und Bestätigung", "Vom Drachen getötet")
        app.tap("Tod feststellen")
        app.see("Verstorben · bis zur bestätigten Wiederbelebung schreibgeschützt")
    }

    // K8 and K10: the player browses the death archive, opens the record and picks a new character.
    @Test fun browseTheArchiveAndPickANewCharacter() {
        campaign(); death(copy()); original("Lio")
        open("paul")
        app.tap("Verstorbene Kopien verwalten")
        app.see("Mira")
        app.tap("Archiv öffnen")
        app.see("Im Kampf gefallen")
        app.tap("Neue verfügbare Figur wählen")
        app.tap("Lio · privates Original")
        app.tap("Kopie in dieser Kampagne erstellen")
        app.tap("Bestätigen")
        app.see("KAMPAGNENKOPIE · Version 1")
        app.see("Lio")
    }

    // K9: the DM resurrects a dead copy in two steps.
    @Test fun resurrect() {
        campaign(); death(copy())
        open("dora")
        app.tap("Verstorbene Kopien verwalten")
        app.tap("Archiv öffnen")
        app.tap("Wiederbelebung")
        resurrectionFields44.values.forEach { app.type(it, "Bestätigt") }
        app.tap("Angaben prüfen")
        app.tap("Wiederbelebung verbindlich bestätigen")
        app.see("Historischer Todesfall · Wiederbelebung dokumentiert")
    }

    // K11: the DM makes the revived copy the active character again in place of the replacement.
    @Test fun returnARevivedCopy() {
        campaign()
        val mira = copy()
        val record = death(mira)
        copy("Lio")
        runBlocking {
            val evidence = JSONObject(resurrectionFields44.keys.associateWith { "Bestätigt" }).put("expected_version", record.subjectVersion).put("confirm", true)
            copies.resurrect(dm, campaign, record.id, evidence.toString())
        }
        openCopy("dora", 0)
        app.see("Lebend, derzeit nicht aktiv zugewiesen. Keine automatische Ablösung des Ersatzcharakters.")
        app.tap("Prüfen und mit DM verbinden")
        app.type("Begründung", "Mira kehrt zurück")
        app.tap("Kopie jetzt anlegen")
        app.see("Aktiv zugewiesener Spielercharakter")
    }

    // A copy item with a usage rule and a picture, as a campaign item grant gives it.
    private fun item(row: CampaignCopy, image: String? = null) {
        val payload = JSONObject().put("usage", JSONObject().put("capacity", 3).put("refill", "manual_rule").put("unit", "Ladungen").put("rule", "Heilt nach Regel."))
        image?.let { payload.put("image_id", it) }
        CopyRoutes.grant(server, campaign, row.id, JSONObject().put("name", "Heiltrank").put("description", "Rot").put("category", "Trank").put("quantity", 1).put("condition", "gut")
            .put("definition_snapshot", JSONObject().put("payload", payload)), row.ownerId, "Belohnung")
    }

    // K12: the DM records the charges of a copy's item and confirms one use.
    @Test fun itemChargesAndUsage() {
        campaign(); item(copy())
        openCopy("dora")
        app.tap("Nutzungen / Aufladungen")
        app.see("Nutzungsstand noch nicht ausdrücklich erfasst.")
        app.type("Begründung", "Vorhandener Stand")
        app.type("Tatsächlich vorhandene Aufladungen", "2")
        app.tap("Nutzungsstand einmalig übernehmen")
        app.tap("Bestätigen")
        app.see("Verbleibend: 2 / 3")
        app.tap("Eine Nutzung bestätigen")
        app.tap("Bestätigen")
        app.see("Verbleibend: 1 / 3")
    }

    // K13: the DM awards XP, raises the level and records the HP dice.
    @Test fun progression() {
        campaign(); copy()
        openCopy("dora")
        app.see("Level 1 · XP")
        app.tap("XP vergeben")
        app.type("Zusätzliche XP", "1000")
        app.type("Begründung", "Drachenhort")
        app.tap("Serverbestätigung senden")
        app.see("Gesamt-XP: 1000")
        app.tap("Aufstieg auf Level 2 prüfen")
        app.type("Begründung", "Schwelle erreicht")
        app.tap("Serverbestätigung senden")
        app.see("Level 2 · XP")
        app.tap("Summe beider Würfel eintragen")
        app.type("Summe beider Würfel, ohne KON", "9")
        app.type("Begründung", "Gewürfelt")
        app.tap("Serverbestätigung senden")
        app.waitUntil(10_000) { app.onAllNodes(hasText("Summe beider Würfel eintragen")).fetchSemanticsNodes().isEmpty() }
    }

    // K14: the picture of a copy's item shows on the inventory tab.
    @Test fun itemPicture() {
        campaign()
        val id = UUID.randomUUID().toString()
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        CopyRoutes.images(server)[id] = Base64.encodeToString(png, Base64.NO_WRAP)
        item(copy(), id)
        openCopy("paul")
        app.tap("Inventar")
        app.waitUntil(10_000) { app.onAllNodes(hasContentDescription("Bild des angebotenen Gegenstands")).fetchSemanticsNodes().isNotEmpty() }
    }

    // K15: the copy's spellbook opens from the copy.
    @Test fun openTheSpellbookOfACopy() {
        campaign(); copy()
        openCopy("paul")
        app.tap("Zauberbuch öffnen")
        app.see("Fähigkeiten & Zauberbuch")
    }
}

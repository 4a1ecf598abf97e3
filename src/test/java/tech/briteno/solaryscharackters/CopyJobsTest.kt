package tech.briteno.solaryscharackters

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO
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
    private val server: StubServer = StandIn.start().apply {
        // Until the spell part's stand-in joins, a copy's resource summary and spellbook get an
        // empty answer here (its own routes, registered first, win once they are in).
        listOf("resources", "spellbook").forEach { route("GET", "/campaigns/{c}/character-copies/{id}/$it") { StubServer.json(JSONObject()) } }
    }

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

    // Waits until [matcher] finds an enabled node (the app talks to the stand-in meanwhile); on a
    // timeout the failure shows what is on the screen.
    private fun await(matcher: SemanticsMatcher, what: String) = try {
        app.waitUntil(10_000) { app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (error: ComposeTimeoutException) {
        throw AssertionError("'$what' not found on:\n" + app.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    }

    private fun tap(label: String, index: Int = 0) {
        val matcher = hasText(label) and hasClickAction() and isEnabled()
        await(matcher, label)
        val node = app.onAllNodes(matcher)[index]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun type(label: String, value: String) {
        val matcher = hasSetTextAction() and hasText(label) and isEnabled()
        await(matcher, label)
        val node = app.onAllNodes(matcher)[0]
        runCatching { node.performScrollTo() }
        node.performTextInput(value)
    }

    private fun see(text: String) = await(hasText(text), text)

    private fun open(user: String) {
        app.signIn(user)
        tap("Kampagnen")
        see("Nordmark")
        tap("Nordmark")
        // The campaign's own loads may still be settling; a tap they swallow is repeated.
        for (attempt in 1..3) {
            tap("Kampagnencharaktere")
            if (runCatching { await(hasText("Kampagnenkopien neu laden") and isEnabled(), "Kampagnenkopien neu laden") }.isSuccess) return
        }
    }

    private fun openCopy(user: String, index: Int = 0) {
        open(user)
        see("Auswählen")
        tap("Auswählen", index)
        await(hasText("Kampagnenkopien neu laden") and isEnabled(), "Kampagnenkopien neu laden")
    }

    // K3: the player makes a campaign copy of a private character.
    @Test fun createACopyFromAPrivateCharacter() {
        campaign(); original("Mira")
        open("paul")
        tap("Neues eigenes Equivalent erstellen")
        tap("Mira · privates Original")
        tap("Kopie in dieser Kampagne erstellen")
        tap("Bestätigen")
        see("KAMPAGNENKOPIE · Version 1")
    }

    // K7: the DM declares the final death; the copy becomes read-only.
    @Test fun declareFinalDeath() {
        campaign(); copy()
        openCopy("dora")
        tap("Tod erfassen")
        type("Endstand, Todesart und Bestätigung", "Vom Drachen getötet")
        tap("Tod feststellen")
        see("Verstorben · bis zur bestätigten Wiederbelebung schreibgeschützt")
    }

    // K8 and K10: the player browses the death archive, opens the record and picks a new character.
    @Test fun browseTheArchiveAndPickANewCharacter() {
        campaign(); death(copy()); original("Lio")
        open("paul")
        tap("Verstorbene Kopien verwalten")
        see("Mira")
        tap("Archiv öffnen")
        see("Im Kampf gefallen")
        tap("Neue verfügbare Figur wählen")
        tap("Lio · privates Original")
        tap("Kopie in dieser Kampagne erstellen")
        tap("Bestätigen")
        see("KAMPAGNENKOPIE · Version 1")
        see("Lio")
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
        see("Lebend, derzeit nicht aktiv zugewiesen. Keine automatische Ablösung des Ersatzcharakters.")
        tap("Prüfen und mit DM verbinden")
        type("Begründung", "Mira kehrt zurück")
        tap("Kopie jetzt anlegen")
        see("Aktiv zugewiesener Spielercharakter")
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
        tap("Nutzungen / Aufladungen")
        see("Nutzungsstand noch nicht ausdrücklich erfasst.")
        type("Begründung", "Vorhandener Stand")
        type("Tatsächlich vorhandene Aufladungen", "2")
        tap("Nutzungsstand einmalig übernehmen")
        tap("Bestätigen")
        see("Verbleibend: 2 / 3")
        tap("Eine Nutzung bestätigen")
        tap("Bestätigen")
        see("Verbleibend: 1 / 3")
    }

    // K14: the picture of a copy's item shows on the inventory tab.
    @Test fun itemPicture() {
        campaign()
        val id = UUID.randomUUID().toString()
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        CopyRoutes.images(server)[id] = java.util.Base64.getEncoder().encodeToString(png)
        item(copy(), id)
        openCopy("paul")
        tap("Inventar")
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

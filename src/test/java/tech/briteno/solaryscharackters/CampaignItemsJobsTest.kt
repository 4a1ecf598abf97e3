/*
 * Runs the campaign items jobs end to end on MainActivity under Robolectric, each test against a
 * StubServer that is stopped, with Session cleared, after the test. Each test first calls
 * campaign(), which fills the ids for the DM, the player, the campaign and the item and returns
 * the player's copy. The test then works the screen through the rule's helpers. Where the result
 * matters it reads the copy's inventory back through CopyApi, so the assertion checks what the
 * server stored rather than what the screen shows. Some tests first write a wish list or a grant
 * through CampaignItemsApi, so the screen starts from existing server state.
 */
package tech.briteno.solaryscharackters

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.util.UUID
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

// Jobs I2, I3, I4, I6: a DM "dora" and a player "paul" with the campaign copy "Mira"; the campaign,
// the copy and the catalog item are set up through the app's API classes, the job runs on the screen.
@RunWith(RobolectricTestRunner::class)
class CampaignItemsJobsTest {
    /**
     * Started when the test instance is built and stopped in stop() after each test.
     */
    private val server: StubServer = StandIn.start()

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @After fun stop() { Session.clear(); server.stop() }

    private val items = CampaignItemsApi()
    /**
     * These are filled only by campaign(); reading one before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dm: String
    private lateinit var player: String
    private lateinit var campaign: String
    private lateinit var item: String

    // The campaign "Nordmark" with paul's copy Mira and the item "Eislaterne", published in dora's workshop, adopted into its catalog.
    private fun campaign(): CampaignCopy = runBlocking {
        dm = StandIn.user("dora")
        player = StandIn.user("paul")
        campaign = StandIn.campaign(dm, player)
        item = StandIn.workshopItem(dm, "Eislaterne", "Leuchtet kalt", "Werkzeug").getString("item_id")
        StandIn.adopt(dm, campaign, item)
        // As the last expression, the copy becomes runBlocking's result, and the tests use its id
        // and version.
        StandIn.copy(player, campaign, ownCharacter(player, "Mira"))
    }

    /**
     * Reads the inventory as the player as pairs of name and quantity, with the quantity compared
     * to text such as "3".
     */
    private fun inventory(copy: CampaignCopy) = runBlocking { CopyApi().detail(player, campaign, copy.id).inventory.map { it.name to it.quantity } }

    /**
     * Waits until the adopted item shows, so the next steps act on a loaded catalog.
     */
    private fun openItems(user: String) {
        app.openCampaign(user, "Kampagnengegenstände")
        app.see("Eislaterne")
    }

    // I2: the player asks for two lanterns; the line waits for the DM.
    @Test fun askForItems() {
        campaign()
        openItems("paul")
        app.see("Wunschliste für Mira")
        app.write("Gewünschte Menge (leer = nicht ausgewählt)", "2")
        app.write("Begründung für DM-Entscheidungen", "Für die Nachtwache")
        app.press("Antrag an den Spielleiter senden")
        app.press("Bestätigen")
        app.see("Gespeichert. Aktueller Serverstand geladen.")
        app.press("Wunschlisten")
        app.see("Beantragt: 2")
        app.see("Offen")
    }

    // I3: the DM approves a wished line; the lanterns land in Mira's inventory.
    @Test fun decideAWishListLine() {
        val copy = campaign()
        runBlocking {
            // expected_version 1 matches the item version adopted in campaign(). Quantity 3
            // becomes the upper bound the DM is offered, as the "1 bis 3" check shows.
            val line = JSONObject().put("item_id", item).put("expected_version", 1).put("quantity", 3)
            // The wish list is written as the player, so the DM finds it already open when the
            // screen loads.
            items.write(player, campaign, "/item-wishlists", JSONObject().put("request_id", UUID.randomUUID().toString()).put("copy_id", copy.id)
                .put("reason", "Für die Nachtwache").put("lines", JSONArray().put(line)).toString())
        }
        openItems("dora")
        app.press("Wunschlisten")
        app.see("Genehmigen: 1 bis 3")
        app.write("Begründung", "Gut begründet")
        app.press("Menge genehmigen")
        app.press("Bestätigen")
        app.see("Genehmigt: 3 von 3")
        // The approved 3 reached the copy's inventory on the server.
        assertEquals(listOf("Eislaterne" to "3"), inventory(copy))
    }

    // I4: the DM grants two lanterns to Mira directly.
    @Test fun grantAnItem() {
        val copy = campaign()
        openItems("dora")
        app.press("Mira · paul")
        // The check mark shows the copy is selected as the grant's target before the amount is
        // entered.
        app.see("✓ Mira · paul")
        app.write("Vergabemenge", "2")
        app.write("Begründung für DM-Entscheidungen", "Fund im Eis")
        app.press("Direkt vergeben")
        app.press("Bestätigen")
        app.see("Gespeichert. Aktueller Serverstand geladen.")
        assertEquals(listOf("Eislaterne" to "2"), inventory(copy))
    }

    // I6: from the campaign items, Mira's sheet and inventory open; the granted lanterns show their published definition.
    @Test fun openACopysCharacterAndInventory() {
        val copy = campaign()
        runBlocking {
            // The grant is written as the DM and carries the copy's version from campaign() as
            // expected_copy_version, so it applies to the copy as just created.
            items.write(dm, campaign, "/item-grants", JSONObject().put("request_id", UUID.randomUUID().toString()).put("copy_id", copy.id).put("expected_copy_version", copy.version)
                .put("item_id", item).put("expected_version", 1).put("quantity", 2).put("reason", "Fund im Eis").toString())
        }
        openItems("dora")
        app.press("Mira: Charakter und Inventar öffnen")
        // The copy has loaded once its reload button is enabled again.
        app.waitUntil(10_000) { app.onAllNodes(hasText("Kampagnenkopien neu laden") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The tabs sit in a sideways row below the sheet's head: scroll the sheet to them first.
        app.onNodeWithTag("copy-content").performScrollToNode(hasText("Inventar") and hasClickAction())
        app.press("Inventar")
        app.see("Eislaterne · 2")
        // substring = true matches a node whose text merely contains this part.
        app.see("Kategorie: Werkzeug", substring = true)
    }
}

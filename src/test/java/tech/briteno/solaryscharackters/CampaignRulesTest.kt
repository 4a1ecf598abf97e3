/*
 * Unit tests for the campaign rules: invitation code cleanup and checks, name, description and
 * reason limits, and parsers that refuse malformed server answers. They also cover how
 * CampaignController and CampaignItemsController react to input and to HTTP failures. The
 * controllers run on CoroutineScope(Dispatchers.Unconfined), so each launched request runs in the
 * calling thread until it suspends. Because the fake repositories never suspend, state can be
 * asserted right after each call. The fakes record what they receive or throw ApiException with a
 * chosen status to reach each error path.
 */
package tech.briteno.solaryscharackters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CampaignRulesTest {
    /**
     * A lowercase UUID; tests upper-case it to show that the parsers refuse that form.
     */
    private val id = "0b7a4a52-5c61-4b8e-9a4e-2f0d6c1e9a10"
    /**
     * A 43-character code that the checks accept. Tests shorten it or replace its last character
     * to make it invalid.
     */
    private val code = "Abc_-0123456789abcdefghijklmnopqrstuvwxyzAB"

    /**
     * Builds a campaign answer whose role and id can vary, so that only one parser rule fails at a
     * time.
     */
    private fun campaign(role: String = "dm", campaignId: String = id) = JSONObject().put("id", campaignId).put("name", "Nordmark")
        .put("description", "").put("my_role", role).put("created_at", "2026-12-01T10:00:00+01:00")

    /**
     * Answers detail and join with one fixed campaign and records every code it is asked to join
     * with. The unused writes call error, so any unexpected call fails the test.
     */
    private class Joining(private val joined: Campaign) : CampaignRepository {
        val codes = mutableListOf<String>()
        override suspend fun list(token: String, offset: Int) = emptyList<Campaign>()
        override suspend fun detail(token: String, id: String) = joined
        override suspend fun members(token: String, id: String, offset: Int) = emptyList<CampaignMember>()
        override suspend fun create(token: String, body: String) = error("not used")
        override suspend fun update(token: String, id: String, body: String) = error("not used")
        override suspend fun join(token: String, code: String) = joined.also { codes += code }
        override suspend fun rotate(token: String, id: String) = error("not used")
    }

    @Test fun invitationCodeIsCleanedCheckedAndJoins() {
        assertEquals(43, code.length)
        // Blanks, a line break and a tab are removed both inside the code and at its ends.
        assertEquals(code, normalizeInvitationInput(" ${code.take(20)}\n${code.drop(20)}\t"))
        assertNull(invitationInputError(code))
        assertNotNull(invitationInputError(code.dropLast(1)))
        // The right length is not enough: an = in place of the last character is refused as well.
        assertNotNull(invitationInputError("${code.dropLast(1)}="))

        val joined = CampaignParser.campaign(campaign("player").toString())
        val repository = Joining(joined)
        val controller = CampaignController(CoroutineScope(Dispatchers.Unconfined), repository, { "token" }, {})
        controller.open()
        controller.joinForm()
        // A code that is too short is refused on the device, without a request.
        controller.change("code", code.drop(1))
        controller.save()
        // The field error is exactly what invitationInputError gives for the same text.
        assertEquals(invitationInputError(code.drop(1)), controller.state.value.errors["code"])
        assertTrue(repository.codes.isEmpty())
        // A pasted code with a line break joins, and the busy flag ends with the request.
        controller.change("code", "${code.take(10)}\n${code.drop(10)}")
        controller.save()
        assertEquals(listOf(code), repository.codes)
        val state = controller.state.value
        // A successful join opens the joined campaign's detail with a notice.
        assertEquals(CampaignPage.DETAIL, state.page)
        assertEquals(joined, state.selected)
        assertEquals("Mitgliedschaft bestätigt.", state.notice)
        assertFalse(state.saving)
    }

    @Test fun campaignNameAndDescriptionLimits() {
        assertEquals("Bitte einen Namen eintragen.", CampaignDraft(name = "   ").errors()["name"])
        // Limits count code points after trimming: 150 emoji are 300 UTF-16 units and still fit.
        assertTrue(CampaignDraft(name = " ${"😀".repeat(150)} ").errors().isEmpty())
        // 151 plain letters exceed the name limit by one.
        assertEquals("Höchstens 150 Zeichen.", CampaignDraft(name = "a".repeat(151)).errors()["name"])
        // A valid name is given so that only the description error appears.
        assertEquals("Höchstens 5000 Zeichen.", CampaignDraft(name = "Nordmark", description = "a".repeat(5001)).errors()["description"])
    }

    @Test fun parsersRefuseMalformedAnswers() {
        // "admin" is not a role the parser accepts.
        assertThrows(IllegalArgumentException::class.java) { CampaignParser.campaign(campaign("admin").toString()) }
        // Ids are accepted only in lowercase.
        assertThrows(IllegalArgumentException::class.java) { CampaignParser.campaign(campaign(campaignId = id.uppercase()).toString()) }
        assertThrows(IllegalArgumentException::class.java) {
            // A creation answer whose invitation code is 42 characters long is refused as well.
            CampaignParser.created(JSONObject().put("campaign", campaign()).put("invitation_code", code.drop(1)).toString())
        }
        assertThrows(IllegalArgumentException::class.java) {
            MembershipParser.parse(JSONObject().put("user_id", id).put("epoch", 0).put("active", true).put("readmission_allowed", false).toString())
        }
        val offer = JSONObject().put("version", 2).put("status", "pending").put("can_accept", true).put("offer_id", id).put("name", "Mira").put("survives_account_lock", false)
        // A complete offer maps field by field, in this order, onto SuccessionOffer.
        assertEquals(SuccessionOffer(2, "pending", true, id, "Mira", false), SuccessionParser.parse(offer.toString()))
        assertThrows(IllegalArgumentException::class.java) { SuccessionParser.parse(JSONObject(offer.toString()).put("offer_id", id.uppercase()).toString()) }
        // A version of 2.5 is refused with ClassCastException rather than
        // IllegalArgumentException.
        assertThrows(ClassCastException::class.java) { SuccessionParser.parse(JSONObject(offer.toString()).put("version", 2.5).toString()) }
        // The line is valid except that it is approved with granted_quantity 0.
        val line = JSONObject().put("id", id).put("item_id", id).put("version", 1).put("quantity", 3).put("status", "approved")
            .put("granted_quantity", 0).put("decision_reason", JSONObject.NULL).put("can_decide", false)
            .put("snapshot", JSONObject().put("name", "Seil").put("description", "").put("category", "Ausrüstung"))
        val wish = JSONObject().put("id", id).put("copy_id", id).put("author_id", id).put("reason", "Kletterei").put("lines", JSONArray().put(line))
        // An approved line must grant at least one.
        assertThrows(IllegalArgumentException::class.java) { CampaignItemsParser.wishes("[$wish]") }
    }

    @Test fun onlyTheDmRoleIsDm() {
        assertTrue(CampaignParser.campaign(campaign("dm").toString()).isDm())
        assertFalse(CampaignParser.campaign(campaign("player").toString()).isDm())
        // Creating a campaign answers with the DM role, which created() demands.
        val created = CampaignParser.created(JSONObject().put("campaign", campaign()).put("invitation_code", code).toString())
        assertEquals(code, created.invitation.code)
        assertThrows(IllegalArgumentException::class.java) {
            CampaignParser.created(JSONObject().put("campaign", campaign("player")).put("invitation_code", code).toString())
        }
    }

    @Test fun wishListQuantitiesAndReasons() {
        assertEquals(1, catalogQuantity("1"))
        assertEquals(1000000, catalogQuantity("1000000"))
        // Accepted input is plain digits from 1 to 1000000. A sign, a leading blank, eight digits
        // or empty text all give null, and each input serves as its own failure message.
        listOf("0", "1000001", "+5", " 5", "12345678", "").forEach { assertNull(it, catalogQuantity(it)) }
        // The reason counts code points after trimming: 2000 emoji fit, 2001 letters and blanks do not.
        assertTrue(catalogReason(" ${"😀".repeat(2000)} "))
        // 2001 letters count as 2001 code points, one over the limit.
        assertFalse(catalogReason("a".repeat(2001)))
        // Blank text trims to nothing and is refused.
        assertFalse(catalogReason("   "))
    }

    @Test fun accessLostOn403Or404AndSessionEndOn401() {
        val campaign = CampaignParser.campaign(campaign("player").toString())
        var status = 200
        // Everything delegates to Joining except detail, which answers with the campaign at status
        // 200 and otherwise throws. The test changes the status between calls.
        val repository = object : CampaignRepository by Joining(campaign) {
            override suspend fun detail(token: String, id: String): Campaign = if (status == 200) campaign else throw ApiException(status)
        }
        val lost = mutableListOf<String>()
        var expired = 0
        val controller = CampaignController(CoroutineScope(Dispatchers.Unconfined), repository, { "token" }, { expired++ })
        controller.onAccessLost = { lost += it }
        controller.open()
        // Loads the detail while the status is still 200.
        controller.select(campaign)
        // An open campaign that answers 403 is closed as lost; nothing ends the session.
        status = 403
        // refresh reloads the open campaign and gets the 403.
        controller.refresh()
        assertEquals(listOf(id), lost)
        assertEquals("Kampagnenzugriff nicht mehr verfügbar. Geschützte Inhalte wurden geschlossen.", controller.state.value.notice)
        assertEquals(0, expired)
        status = 401
        // The 401 calls the session callback instead of onAccessLost; the later check for exactly
        // two entries shows that lost gained nothing here.
        controller.select(campaign)
        assertEquals(1, expired)
        // The items area reports a 404 as lost access to its campaign.
        val items = CampaignItemsController(CoroutineScope(Dispatchers.Unconfined), object : CampaignItemsRepository {
            override suspend fun load(token: String, campaign: String): CampaignItemsBundle = throw ApiException(404)
            override suspend fun write(token: String, campaign: String, path: String, body: String) = Unit
        }, { "token" }, {})
        items.onAccessLost = { lost += it }
        items.open(campaign)
        assertEquals(listOf(id, id), lost)
        // The lost campaign is dropped from the items state.
        assertNull(items.state.value.campaign)
    }

    // A bundle with one catalog item, the player's living copy and (for the DM) a pending wish for 3 of it.
    private fun items(role: String, onWrite: (String) -> Unit = {}): CampaignItemsController {
        // Version 2 is what a wish line sends as expected_version.
        val item = CatalogItem("1b7a4a52-5c61-4b8e-9a4e-2f0d6c1e9a10", 2, "Eislaterne", "", "Werkzeug")
        // Version 4 is what a decision sends as expected_copy_version; the role decides which of
        // the copy's flags are true.
        val copy = CampaignCopy("2b7a4a52-5c61-4b8e-9a4e-2f0d6c1e9a10", id, "3b7a4a52-5c61-4b8e-9a4e-2f0d6c1e9a10", 4, mapOf("name" to "Mira"), emptyList(), role == "dm", role == "player", true)
        // One pending line for 3 that can be decided only when the bundle is built for the DM, so
        // an approval is bounded to 1 to 3.
        val wish = ItemWish("4b7a4a52-5c61-4b8e-9a4e-2f0d6c1e9a10", copy.id, copy.ownerId, "Nachtwache", listOf(WishLine("5b7a4a52-5c61-4b8e-9a4e-2f0d6c1e9a10", item, 3, "pending", 0, null, role == "dm")))
        val bundle = CampaignItemsBundle(CampaignParser.campaign(campaign(role).toString()), copy.ownerId, listOf(item), listOf(copy), listOf(wish), emptyList(), mapOf(copy.ownerId to "paul"))
        // Every write goes to onWrite, so a test can record it or throw an ApiException. open
        // loads at once on the Unconfined scope, so the bundle is already in state when items
        // returns.
        return CampaignItemsController(CoroutineScope(Dispatchers.Unconfined), object : CampaignItemsRepository {
            override suspend fun load(token: String, campaign: String) = bundle
            override suspend fun write(token: String, campaign: String, path: String, body: String) = onWrite(path)
        }, { "token" }, {}).also { it.open(bundle.campaign) }
    }

    @Test fun wishListQuantitiesAndApprovedAmounts() {
        val player = items("player")
        val item = player.state.value.bundle!!.items.single().id
        // No line, or a line without a valid amount, is no wish list.
        player.reason("Nachtwache")
        // With a reason but no amount, wishlist sets the message and prepares nothing.
        player.wishlist()
        assertEquals("Bitte 1–100 Positionen, gültige Mengen und eine Begründung angeben.", player.state.value.message)
        player.amount(item, "0")
        player.wishlist()
        // An amount of 0 is refused, so no confirmation waits.
        assertNull(player.state.value.pending)
        player.amount(item, "2")
        player.wishlist()
        // A valid wish list waits in pending for confirmation instead of being written at once.
        // Its body carries the item's version 2 and the amount 2.
        val asked = JSONObject(player.state.value.pending!!.body).getJSONArray("lines").getJSONObject(0)
        assertEquals(listOf(item, 2, 2), listOf(asked.getString("item_id"), asked.getInt("expected_version"), asked.getInt("quantity")))
        // The DM approves 1 to the requested 3; a reject grants 0.
        val dm = items("dm")
        val wish = dm.state.value.bundle!!.wishes.single()
        val line = wish.lines.single().id
        dm.reason("Gut begründet")
        // An amount of 4 is more than the requested 3, so the approval is refused.
        dm.amount(line, "4")
        dm.decision(wish.id, line, true)
        assertEquals("Genehmigte Menge muss 1 bis 3 betragen; Begründung erforderlich.", dm.state.value.message)
        // A reject ignores the entered 4 and waits with quantity 0 and the copy's version 4.
        dm.decision(wish.id, line, false)
        assertEquals(listOf("reject", 0, 4), JSONObject(dm.state.value.pending!!.body).let { listOf(it.getString("decision"), it.getInt("quantity"), it.getInt("expected_copy_version")) })
    }

    @Test fun aRefusedWriteReloadsAndA403LosesTheCampaign() {
        var status = 409
        val lost = mutableListOf<String>()
        // Every write throws ApiException with the current status.
        val dm = items("dm") { throw ApiException(status) }
        dm.onAccessLost = { lost += it }
        val item = dm.state.value.bundle!!.items.single().id
        dm.target(dm.state.value.bundle!!.copies.single().id)
        dm.amount(item, "2")
        dm.reason("Fund im Eis")
        // direct prepares the grant and confirm sends it. The 409 keeps the campaign open and
        // shows the refusal message.
        dm.direct(item)
        dm.confirm()
        assertEquals("Angaben oder Stand wurden abgelehnt. Serverstand neu geladen; bitte prüfen.", dm.state.value.message)
        status = 403
        // The same grant is prepared again, this time against a 403.
        dm.target(dm.state.value.bundle!!.copies.single().id)
        dm.amount(item, "2")
        dm.reason("Fund im Eis")
        dm.direct(item)
        dm.confirm()
        // A 403 on a write reports the campaign as lost and clears it, just as a 403 on a read
        // does.
        assertEquals(listOf(id), lost)
        assertNull(dm.state.value.campaign)
    }
}

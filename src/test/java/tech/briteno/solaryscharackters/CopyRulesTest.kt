/*
 * Checks the rules of campaign copies without UI or network. JSON built by copyJson and item is
 * parsed by CopyParser into CampaignCopy values, and CopyDraft validates and serialises edits.
 * CopyController runs against FakeCopies, or against objects that delegate to it and override a
 * single repository call. Repository calls are recorded in fields or lists and asserted
 * afterwards. The free functions returnPayload, progressionPayload and validXp are called directly
 * on small JSON views.
 */
package tech.briteno.solaryscharackters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

// Rules of campaign copies: CopyDraft's checks, death and resurrection, return of a revived copy,
// and what CopyParser and DeathParser refuse.
class CopyRulesTest {
    /**
     * Well-formed lowercase UUIDs; the parser test swaps the copy id for an uppercase form to show
     * that it is refused.
     */
    private val campaignId = "11111111-1111-4111-8111-111111111111"
    private val copyId = "22222222-2222-4222-8222-222222222222"
    private val ownerId = "33333333-3333-4333-8333-333333333333"
    private val itemId = "44444444-4444-4444-8444-444444444444"
    private val boundId = "55555555-5555-4555-8555-555555555555"

    /**
     * The default item has no slot and quantity 2; slot and quantity are typed Any so tests can
     * pass JSON null, a string slot or a number.
     */
    private fun item(id: String = itemId, slot: Any = JSONObject.NULL, quantity: Any = 2) = JSONObject()
        .put("id", id).put("name", "Seil").put("description", "").put("category", "Werkzeug")
        .put("quantity", quantity).put("condition", "gut").put("slot", slot)

    /**
     * The defaults give a living copy at version 3 that may be edited but not proposed for, which
     * CopyParser accepts; each test changes only what it checks.
     */
    private fun copyJson(status: String = "living", canEdit: Boolean = true, inventory: JSONArray = JSONArray().put(item())) = JSONObject()
        .put("authority", "campaign_dm").put("id", copyId).put("campaign_id", campaignId).put("owner_id", ownerId)
        .put("version", 3).put("can_edit", canEdit).put("can_propose", false).put("owner_active", true).put("status", status)
        .put("data", JSONObject().apply {
            // Every text field gets the same value.
            listOf("name", "species", "origin", "role", "notes", "class_name", "specialization").forEach { put(it, "Mira") }
            put("level", 1).put("hp_current", 8).put("hp_max", 10).put("xp_current", 0)
            listOf("strength", "dexterity", "constitution", "intelligence", "wisdom", "charisma").forEach { put(it, 10) }
            put("inventory", inventory)
        })

    /**
     * Only role varies: "dm" or "player" decides what the controller lets through.
     */
    private fun campaign(role: String) = Campaign(campaignId, "Nordmark", "", role, "2026-01-01T00:00:00+00:00")

    /**
     * version defaults to 4, the expected_version the resurrection test checks; a record with
     * version null is refused by the DM's resurrect.
     */
    private fun record(id: String, resurrected: Boolean = false, version: Int? = 4) =
        DeathRecord(id, campaignId, "character", "Mira", "Gefallen", ownerId, "2026-01-02T00:00:00+00:00", null, "", resurrected, version)

    /**
     * Returns its one copy for every read and does nothing on proposals and decisions; it keeps
     * the last death reason and resurrection body for the asserts.
     */
    private class FakeCopies(val copy: CampaignCopy, val records: List<DeathRecord> = emptyList()) : CopyRepository {
        var deathReason: String? = null
        var resurrection: String? = null
        override suspend fun list(token: String, campaign: String, offset: Int) = listOf(copy)
        override suspend fun assign(token: String, campaign: String, body: String) = copy
        override suspend fun detail(token: String, campaign: String, id: String) = copy
        override suspend fun edit(token: String, campaign: String, id: String, body: String) = copy
        override suspend fun events(token: String, campaign: String, id: String, offset: Int) = emptyList<CopyEvent>()
        override suspend fun propose(token: String, campaign: String, id: String, body: String) {}
        override suspend fun proposals(token: String, campaign: String, id: String, offset: Int) = emptyList<CopyProposal>()
        override suspend fun decide(token: String, campaign: String, id: String, proposal: String, body: String) {}
        override suspend fun archive(token: String, campaign: String, offset: Int) = records
        // first throws when the id is not among the records.
        override suspend fun archiveDetail(token: String, campaign: String, id: String) = records.first { it.id == id }
        override suspend fun declareDeath(token: String, campaign: String, id: String, version: Int, reason: String): DeathRecord {
            deathReason = reason
            // The record is built from the arguments with the reason as given, so the test sees
            // what was sent.
            return DeathRecord(id, campaign, "character", "Mira", reason, id, "2026-01-02T00:00:00+00:00")
        }
        override suspend fun resurrect(token: String, campaign: String, archive: String, body: String) {
            resurrection = body
        }
    }

    // Unconfined runs each launched load or write at once, since the fake never suspends.
    private fun controller(repo: CopyRepository) =
        CopyController(CoroutineScope(Dispatchers.Unconfined), repo, { emptyList() }, { "token" }, {})

    @Test fun copyDraftChecksReasonChangesItemsDefinitionsAndSlots() {
        // definition_snapshot binds the second item to an item definition, whose name may then not
        // change.
        val bound = item(boundId).put("definition_snapshot", JSONObject().put("payload", JSONObject()))
        val copy = CopyParser.copy(copyJson(inventory = JSONArray().put(item()).put(bound)).toString())
        val draft = CopyDraft(copy, reason = "Nach der Sitzung")
        // Destructures the parsed inventory into the plain item and the bound one, in the order
        // they were put.
        val (plain, definition) = copy.inventory
        // A reason that is blank after trimming and one of 2001 characters both fail the 1–2000
        // rule.
        assertEquals("Bitte eine Begründung mit 1–2000 Zeichen eingeben.", draft.copy(reason = "   ").error())
        assertEquals("Bitte eine Begründung mit 1–2000 Zeichen eingeben.", draft.copy(reason = "x".repeat(2001)).error())
        // With a valid reason but nothing changed, the draft is still refused.
        assertEquals("Noch keine Änderungen.", draft.error())
        // Level 13 is outside 1 to 12.
        assertEquals("Ganze Zahl zwischen 1 und 12.", draft.copy(character = draft.character.change("level", "13")).error())
        assertEquals(
            "Inventarangaben prüfen: Name, Textlängen und Menge 1–1000000.",
            draft.copy(inventory = listOf(plain.copy(quantity = "0"), definition)).error(),
        )
        assertEquals(
            "Vergebene Itemdefinitionen bleiben unverändert. Nur Menge, Zustand und Zuordnung bearbeiten.",
            draft.copy(inventory = listOf(plain, definition.copy(name = "Anderes Seil"))).error(),
        )
        assertEquals(
            "Ein Ausrüstungsslot darf nur einmal belegt sein.",
            draft.copy(inventory = listOf(plain.copy(slot = equipmentSlotIds[0]), definition.copy(slot = equipmentSlotIds[0]))).error(),
        )
        // " 5 " passes, so quantities are trimmed before the range check; changing only the bound
        // item's condition is allowed.
        assertNull(draft.copy(inventory = listOf(plain.copy(quantity = " 5 "), definition.copy(condition = "abgenutzt"))).error())
    }

    @Test fun copyDraftPayloadCarriesRequestIdOnlyForProposals() {
        val bound = item(boundId).put("definition_snapshot", JSONObject().put("payload", JSONObject()))
        val copy = CopyParser.copy(copyJson(inventory = JSONArray().put(bound)).toString())
        // The only change is the bound item's quantity, from 2 to 3, and the reason has spaces
        // around it.
        val draft = CopyDraft(copy, inventory = listOf(copy.inventory[0].copy(quantity = "3")), reason = " Fund ")
        val edit = JSONObject(draft.payload(false))
        val proposal = JSONObject(draft.payload(true))
        // expected_version is the parsed copy's version 3, and the reason goes out trimmed.
        assertEquals(3, edit.getInt("expected_version"))
        assertEquals("Fund", edit.getString("reason"))
        // An inventory change is sent with inventory_format 2.
        assertEquals(2, edit.getJSONObject("changes").getInt("inventory_format"))
        assertEquals(3, edit.getJSONObject("changes").getJSONArray("inventory").getJSONObject(0).getInt("quantity"))
        // Edits carry no request_id, while a proposal carries the draft's own requestId.
        assertFalse(edit.has("request_id"))
        assertEquals(draft.requestId, proposal.getString("request_id"))
    }

    @Test fun finalDeathNeedsTheDmAndAReasonOf1To2000CodePoints() {
        val copy = CopyParser.copy(copyJson().toString())
        val player = controller(FakeCopies(copy))
        player.openCopy(campaign("player"), copy)
        player.prepareDeath()
        // A player's prepareDeath leaves the confirmation closed.
        assertFalse(player.state.value.deathConfirm)

        val repo = FakeCopies(copy)
        val dm = controller(repo)
        dm.openCopy(campaign("dm"), copy)
        // Going back to the list closes the confirmation, so it cannot reach the copy selected next.
        dm.prepareDeath()
        dm.back()
        dm.select(copy)
        assertFalse(dm.state.value.deathConfirm)
        dm.prepareDeath()
        assertTrue(dm.state.value.deathConfirm)
        dm.deathReason("   ")
        // A blank reason makes confirmDeath send nothing.
        dm.confirmDeath()
        // An emoji is one code point, so 2001 of them are too many while 2000 pass.
        dm.deathReason("\uD83D\uDC80".repeat(2001))
        dm.confirmDeath()
        // Neither the blank nor the too-long reason reached the repository.
        assertNull(repo.deathReason)
        dm.deathReason("\uD83D\uDC80".repeat(2000))
        dm.confirmDeath()
        assertEquals("\uD83D\uDC80".repeat(2000), repo.deathReason)
        // A successful declaration closes the confirmation.
        assertFalse(dm.state.value.deathConfirm)
    }

    @Test fun resurrectionNeedsTheDmAnUnrevivedRecordAndItsVersion() {
        val copy = CopyParser.copy(copyJson(status = "deceased", canEdit = false).toString())
        // One open record, one already resurrected and one without a version; only the first may
        // be resurrected.
        val records = listOf(record("r-open"), record("r-done", resurrected = true), record("r-old", version = null))
        val body = JSONObject().put("reason", "Lichtpriester").toString()

        val playerRepo = FakeCopies(copy, records)
        val player = controller(playerRepo)
        player.open(campaign("player"))
        player.archive()
        player.archiveSelect(records[0])
        // A player who selected the open record still sends nothing.
        player.resurrect(body)
        assertNull(playerRepo.resurrection)

        val repo = FakeCopies(copy, records)
        val dm = controller(repo)
        dm.open(campaign("dm"))
        dm.archive()
        for (refused in records.drop(1)) {
            dm.archiveSelect(refused)
            dm.resurrect(body)
            // back() returns to the archive list before the next record is selected.
            dm.back()
        }
        assertNull(repo.resurrection)
        dm.archiveSelect(records[0])
        dm.resurrect(body)
        val sent = JSONObject(repo.resurrection!!)
        // expected_version is the record's version 4, and confirm is added to the caller's body,
        // which keeps its reason.
        assertEquals(4, sent.getInt("expected_version"))
        assertTrue(sent.getBoolean("confirm"))
        assertEquals("Lichtpriester", sent.getString("reason"))
    }

    @Test fun returnOfARevivedCopyNeedsPermissionAndAReason() {
        // A view that allows the return, with its own version 5 and the previous copy's version 7.
        val view = JSONObject().put("allowed", true).put("version", 5).put("previous_copy_id", copyId).put("previous_version", 7)
        assertThrows(IllegalArgumentException::class.java) { returnPayload(view, "   ", "k") }
        assertThrows(IllegalArgumentException::class.java) { returnPayload(view, "x".repeat(2001), "k") }
        // allowed false is refused even with a good reason; parsing view.toString() makes a
        // separate object, so view stays unchanged for the next line.
        assertThrows(IllegalArgumentException::class.java) { returnPayload(JSONObject(view.toString()).put("allowed", false), "Zurück", "k") }
        // The reason is trimmed, and both versions come from the view.
        val sent = JSONObject(returnPayload(view, " Zurück ", "k"))
        assertEquals("Zurück", sent.getString("reason"))
        assertEquals(5, sent.getInt("expected_version"))
        assertEquals(7, sent.getInt("previous_version"))
    }

    /**
     * The defaults parse, and each refused case changes one thing: authority other than
     * campaign_dm, an uppercase id, a deceased copy that may still be edited, an unknown status,
     * an unknown slot and quantity 0.
     */
    @Test fun copyParserRefusesForeignAuthorityIdsRightsSlotsAndQuantities() {
        assertEquals(copyId, CopyParser.copy(copyJson().toString()).id)
        val refused = listOf(
            copyJson().put("authority", "owner"),
            copyJson().put("id", "2222AAAA-2222-4222-8222-222222222222"),
            copyJson(status = "deceased", canEdit = true),
            copyJson(status = "missing"),
            copyJson(inventory = JSONArray().put(item(slot = "tail"))),
            copyJson(inventory = JSONArray().put(item(quantity = 0))),
        )
        for (json in refused) {
            // The JSON is used as the assertion message, so a failing case names itself.
            assertThrows(json.toString(), IllegalArgumentException::class.java) { CopyParser.copy(json.toString()) }
        }
        assertThrows(IllegalArgumentException::class.java) {
            // This proposal list is refused; its status is "open", while the proposals the
            // controller decides on use "pending".
            CopyParser.proposals(JSONArray().put(JSONObject().put("id", copyId).put("author_id", ownerId).put("base_version", 1)
                .put("changes", JSONObject()).put("reason", "r").put("status", "open").put("can_approve", true)
                .put("decision_reason", JSONObject.NULL).put("created_at", "t")).toString())
        }
    }

    @Test fun deathParserRefusesLivingRecordsAndNpcsWithACopy() {
        fun npc() = JSONObject().put("id", boundId).put("campaign_id", campaignId).put("kind", "npc").put("status", "deceased")
            .put("reason", "Sturz").put("declared_by", ownerId).put("declared_at", "2026-01-02T00:00:00+00:00")
            .put("snapshot", JSONObject().put("name", "Wirt"))
        // A deceased NPC parses, and its name comes from snapshot.name.
        assertEquals("Wirt", DeathParser.record(npc().toString()).name)
        assertThrows(IllegalArgumentException::class.java) { DeathParser.record(npc().put("status", "living").toString()) }
        assertThrows(IllegalArgumentException::class.java) { DeathParser.record(npc().put("kind", "monster").toString()) }
        // A living status, an unknown kind and an NPC with a copy_id are each refused.
        assertThrows(IllegalArgumentException::class.java) { DeathParser.record(npc().put("copy_id", copyId).toString()) }
    }

    // A failed save: 422 keeps the screen with its message, a conflict or an unknown outcome
    // reloads the server state and says so, and 403/404 leave the campaign.
    @Test fun saveFailuresShowTheirMessagesAndLostAccessLeavesTheCampaign() {
        val copy = CopyParser.copy(copyJson().toString())
        // Builds a DM controller whose edit throws [error], runs edit, two changes and save, and
        // returns the controller with the campaign ids reported as lost.
        fun failing(error: Exception): Pair<CopyController, MutableList<String>> {
            val lost = mutableListOf<String>()
            // Delegation to FakeCopies keeps every other call working; only edit fails.
            val repo = object : CopyRepository by FakeCopies(copy) {
                override suspend fun edit(token: String, campaign: String, id: String, body: String): CampaignCopy = throw error
            }
            val controller = controller(repo).also { it.onAccessLost = { id -> lost += id } }
            controller.openCopy(campaign("dm"), copy)
            controller.edit()
            controller.change("notes", "Narbe")
            controller.change("reason", "Sitzung 3")
            controller.save()
            return controller to lost
        }
        val (refused, _) = failing(ApiException(422))
        assertEquals("Der Server hat die Angaben abgelehnt. Bitte Eingaben prüfen.", refused.state.value.error)
        // 422 shows the validation message without marking the outcome uncertain.
        assertFalse(refused.state.value.uncertain)
        // A 409 and a non-API exception both reload: the message says so and the draft is dropped.
        for (error in listOf(ApiException(409), IllegalStateException("Verbindung getrennt"))) {
            val (reloaded, _) = failing(error)
            assertEquals("Serverstand neu geladen. Prüfe Kopie, Anträge und Verlauf vor einer neuen Aktion.", reloaded.state.value.message)
            assertNull(reloaded.state.value.draft)
        }
        val (gone, lost) = failing(ApiException(403))
        assertNull(gone.state.value.campaign)
        // 403 clears the campaign and reports its id once to onAccessLost.
        assertEquals(listOf(campaignId), lost)
    }

    // The DM's save edits the copy; a player who may only propose sends a change request.
    @Test fun saveEditsForTheDmAndProposesForThePlayer() {
        // The DM's copy has can_edit true; the player's copy has can_edit false and can_propose
        // true, and the campaign role follows the same split.
        for ((json, sent) in listOf(copyJson() to "edit", copyJson(canEdit = false).put("can_propose", true) to "propose")) {
            val copy = CopyParser.copy(json.toString())
            val calls = mutableListOf<String>()
            val repo = object : CopyRepository by FakeCopies(copy) {
                override suspend fun edit(token: String, campaign: String, id: String, body: String) = copy.also { calls += "edit" }
                override suspend fun propose(token: String, campaign: String, id: String, body: String) { calls += "propose" }
            }
            val controller = controller(repo)
            controller.openCopy(campaign(if (sent == "edit") "dm" else "player"), copy)
            controller.edit()
            controller.change("notes", "Narbe")
            controller.change("reason", "Sitzung 3")
            controller.save()
            // Exactly one call, of the expected kind.
            assertEquals(listOf(sent), calls)
        }
    }

    // A decision needs a loaded, pending proposal (approval also its can_approve) and a reason of
    // 1-2000 characters after trimming; it is sent with the copy's version.
    @Test fun decisionNeedsALoadedPendingProposalAndAReason() {
        val copy = CopyParser.copy(copyJson().toString())
        // The base version 3 matches the copy's version.
        fun proposal(id: String, status: String = "pending", canApprove: Boolean = true) = CopyProposal(id, ownerId, 3, "{}", "Fund", status, canApprove, null, "t")
        val open = proposal(itemId)
        // stale is pending but may not be approved; it may still be rejected.
        val stale = proposal(boundId, canApprove = false)
        val sent = mutableListOf<String>()
        val repo = object : CopyRepository by FakeCopies(copy) {
            override suspend fun proposals(token: String, campaign: String, id: String, offset: Int) = listOf(open, stale)
            override suspend fun decide(token: String, campaign: String, id: String, proposal: String, body: String) {
                JSONObject(body).let { sent += "$proposal ${it.getInt("expected_version")} ${it.getString("decision")} ${it.getString("reason")}" }
            }
        }
        val dm = controller(repo)
        dm.openCopy(campaign("dm"), copy)
        dm.decide(open, true, "   ")
        assertEquals("Bitte eine Begründung mit 1–2000 Zeichen eingeben.", dm.state.value.error)
        dm.decide(open, true, "x".repeat(2001))
        // Approving stale fails its can_approve, copyId was never loaded as a proposal, and an
        // approved proposal is no longer pending.
        dm.decide(stale, true, "Passt")
        dm.decide(proposal(copyId), true, "Passt")
        dm.decide(open.copy(status = "approved"), false, "Passt")
        assertTrue(sent.isEmpty())
        dm.decide(stale, false, " Zu spät ")
        // The rejection goes out with the copy's version 3 and the reason trimmed.
        assertEquals(listOf("$boundId 3 reject Zu spät"), sent)
    }

    // A load answered 403/404 leaves the campaign and 401 ends the session, as do the panels'
    // calls, which still fail for their panel; other failures keep the screen with a message.
    @Test fun lostAccessOnALoadOrAPanelCallLeavesTheCampaign() {
        val copy = CopyParser.copy(copyJson().toString())
        val lost = mutableListOf<String>()
        var expired = 0
        // Each call builds a fresh controller and opens the copy at once; lost and expired are
        // shared by all of them, so their counts add up over the calls below.
        fun opened(detail: Exception?, panel: Exception? = null) = CopyController(CoroutineScope(Dispatchers.Unconfined), object : CopyRepository by FakeCopies(copy) {
            override suspend fun detail(token: String, campaign: String, id: String) = detail?.let { throw it } ?: copy
            override suspend fun progression(token: String, campaign: String, id: String, body: String?): String = throw panel!!
        }, { emptyList() }, { "token" }, { expired++ }).also { it.onAccessLost = { id -> lost += id }; it.openCopy(campaign("dm"), copy) }
        // A plain failure keeps the campaign and shows the offline message.
        assertEquals("Server nicht erreichbar. Erneut laden.", opened(IllegalStateException("offline")).state.value.error)
        assertNull(opened(ApiException(404)).state.value.campaign)
        assertEquals(listOf(campaignId), lost)
        opened(ApiException(401))
        // 401 calls the expiry callback once.
        assertEquals(1, expired)
        val panel = opened(null, ApiException(403))
        // The panel call rethrows its 403 to the caller and still leaves the campaign, so lost now
        // holds the id a second time.
        assertThrows(ApiException::class.java) { runBlocking { panel.progressionCall(copy, null) } }
        assertNull(panel.state.value.campaign)
        assertEquals(listOf(campaignId, campaignId), lost)
    }

    // XP and HP dice are whole numbers 1..Int.MAX; the payload takes the loaded view's version,
    // rule version and the next level.
    @Test fun progressionTakesWholeAmountsAndTheLoadedView() {
        // Zero, one past Int.MAX_VALUE and a word are refused; Int.MAX_VALUE itself passes as a
        // Long.
        assertNull(validXp("0"))
        assertNull(validXp("2147483648"))
        assertNull(validXp("zehn"))
        assertEquals(2147483647L, validXp("2147483647"))
        // A view at version 4 and level 2, with the HP result for level 2 still pending.
        val view = JSONObject().put("version", 4).put("rule_version", "r1").put("level", 2)
            .put("hp_pending", JSONArray().put(JSONObject().put("level", 2)))
        val xp = JSONObject(progressionPayload(view, "award_xp", 300, " Hort ", "k"))
        assertEquals(300L, xp.getLong("amount"))
        // award_xp sends target_level 0, and the reason goes out trimmed.
        assertEquals(0, xp.getInt("target_level"))
        assertEquals("Hort", xp.getString("reason"))
        // level_up sends the view's level + 1 = 3.
        assertEquals(3, JSONObject(progressionPayload(view, "level_up", 300, "Schwelle", "k")).getInt("target_level"))
        val hp = JSONObject(progressionPayload(view, "record_hp", 9, "Wurf", "k"))
        // record_hp takes its level from the pending HP list (2 here) and sends the dice total 9.
        assertEquals(2, hp.getInt("hp_level"))
        assertEquals(9L, hp.getLong("hp_dice_total"))
        // A blank reason throws before any payload is built.
        assertThrows(IllegalArgumentException::class.java) { progressionPayload(view, "award_xp", 1, "  ", "k") }
    }
}

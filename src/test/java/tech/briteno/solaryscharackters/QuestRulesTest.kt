/*
 * Checks quest, completion, reward and money rules without UI or network. Controllers run on an
 * unconfined test dispatcher, and the in-memory repositories record what would be sent and answer
 * at once. Each test then inspects the controller's state flow or the recorded bodies. Real API
 * classes appear only where their argument checks are meant to throw. Parsers and pure helpers
 * (copperOf, moneyText, splitMoney, snapshotImageId) are called directly.
 */
package tech.briteno.solaryscharackters

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

// Rules of quests, completions, rewards and money, run against in-memory repositories.
@OptIn(ExperimentalCoroutinesApi::class)
class QuestRulesTest {
    /**
     * UnconfinedTestDispatcher starts launched work at once on the calling thread. The
     * repositories here never suspend, so controller state is final when each call returns and no
     * scheduler time needs advancing.
     */
    private val scope = CoroutineScope(UnconfinedTestDispatcher(TestCoroutineScheduler()))
    private val campaignId = UUID.randomUUID().toString()
    private fun uuid() = UUID.randomUUID().toString()

    /**
     * Reports the given role for any campaign and pages the member list. Every other call throws,
     * so a test fails if the controller reaches one.
     */
    private class Campaigns(val role: String, val members: List<CampaignMember> = emptyList()) : CampaignRepository {
        override suspend fun list(token: String, offset: Int) = error("unused")
        override suspend fun detail(token: String, id: String) = Campaign(id, "Nordmark", "", role, "2026-01-01T10:00:00Z")
        // Pages hold at most 50 members. With 120 members, offsets 0, 50 and 100 give 50, 50 and
        // 20.
        override suspend fun members(token: String, id: String, offset: Int) = members.drop(offset).take(50)
        override suspend fun create(token: String, body: String) = error("unused")
        override suspend fun update(token: String, id: String, body: String) = error("unused")
        override suspend fun join(token: String, code: String) = error("unused")
        override suspend fun rotate(token: String, id: String) = error("unused")
    }

    /**
     * Every read and write answers with the one given draft. publish returns one receipt per
     * recipient and appends each recipient set to published.
     */
    private class Quests(val draft: QuestDraft) : QuestRepository {
        val published = mutableListOf<Set<String>>()
        override suspend fun drafts(token: String, campaign: String, offset: Int) = listOf(draft)
        override suspend fun releases(token: String, campaign: String, offset: Int) = emptyList<QuestRelease>()
        override suspend fun draft(token: String, campaign: String, id: String) = draft
        override suspend fun create(token: String, campaign: String, body: String) = draft
        override suspend fun update(token: String, campaign: String, id: String, body: String) = draft
        override suspend fun publish(token: String, campaign: String, id: String, revision: Int, recipients: Set<String>) =
            recipients.map { QuestReceipt(it, revision, "2026-01-02T10:00:00Z") }.also { published += recipients }
        override suspend fun receipts(token: String, campaign: String, id: String, offset: Int) = emptyList<QuestReceipt>()
        override suspend fun release(token: String, campaign: String, id: String) = error("unused")
    }

    @Test fun questFieldsKeepTheirLimitsInCodePointsAfterTrimming() {
        val empty = QuestForm()
        // A title of spaces alone counts as empty.
        assertEquals("Bitte einen Titel eintragen.", QuestForm(empty.fields + ("title" to "   ")).errors()["title"])
        // 200 emoji are 400 UTF-16 units but 200 code points; surrounding spaces are trimmed away.
        assertTrue(QuestForm(empty.fields + ("title" to "  " + "🐉".repeat(200) + "  ")).errors().isEmpty())
        // Each field is one over its limit: 201 for title and quest_giver, 10,001 for description
        // and dm_notes, 5,001 for objectives and possible_rewards. The expected map is built from
        // questLimits, so every limited key must report exactly this error.
        val tooLong = QuestForm(empty.fields + mapOf("title" to "x".repeat(201), "quest_giver" to "y".repeat(201), "description" to "d".repeat(10_001), "objectives" to "o".repeat(5_001), "possible_rewards" to "p".repeat(5_001), "dm_notes" to "n".repeat(10_001)))
        assertEquals(questLimits.mapValues { "Höchstens ${it.value} Zeichen." }, tooLong.errors())
        // Every limited field is filled to exactly its limit with "a", which also makes the title
        // non-blank.
        val atLimit = QuestForm(questLimits.mapValues { "a".repeat(it.value) })
        assertTrue(atLimit.errors().isEmpty())
    }

    @Test fun releaseGoesToOneToHundredLoadedMembers() {
        // 120 members is more than the 100 a release allows and more than one page of 50.
        val members = List(120) { CampaignMember(uuid(), "spieler$it", "player", "2026-01-01T10:00:00Z") }
        val draft = QuestDraft(uuid(), campaignId, 3, questLabels.keys.associateWith { "Text" })
        val quests = Quests(draft)
        val controller = QuestController(scope, quests, Campaigns("dm", members), { "token" }, {})
        controller.open(Campaign(campaignId, "Nordmark", "", "dm", "2026-01-01T10:00:00Z"))
        controller.select(draft.id)
        controller.releaseForm()
        assertEquals(QuestPage.RELEASE, controller.state.value.page)
        // All three pages were loaded before the form opened.
        assertEquals(120, controller.state.value.members.size)
        // Nothing is sent while no one is selected; the 101st toggle is ignored; unknown ids are refused.
        controller.publish()
        assertTrue(quests.published.isEmpty())
        // The members are toggled in order. The first 100 are added, the remaining 20 are ignored,
        // and then a random id that is no member is refused.
        members.forEach { controller.toggle(it.id) }
        controller.toggle(uuid())
        assertEquals(members.take(100).map { it.id }.toSet(), controller.state.value.recipients)
        controller.publish()
        // published holds a single set, which proves the earlier publish with nothing selected
        // sent nothing.
        assertEquals(listOf(members.take(100).map { it.id }.toSet()), quests.published)
        assertEquals("Freigabe bestätigt. Nur ausgewählte Mitglieder wurden aktualisiert.", controller.state.value.notice)
        // A release whose recipient comes as JSON null names no member, not one called "null".
        val release = JSONObject(questLabels.keys.associateWith { "Text" }).put("quest_id", draft.id).put("campaign_id", campaignId).put("revision", 3)
            .put("released_at", "2026-01-02T10:00:00Z").put("user_id", JSONObject.NULL).put("recipient_name", JSONObject.NULL)
        QuestParser.release(release.toString()).let { assertNull(it.recipientId); assertNull(it.recipientName) }
        // The API refuses an empty or oversized recipient set, and ids that are not canonical UUIDs, before any request.
        val api = QuestApi()
        runBlocking {
            // An inner runBlocking is needed because assertThrows takes a plain, non-suspending
            // lambda.
            assertThrows(IllegalArgumentException::class.java) { runBlocking { api.publish("t", campaignId, draft.id, 3, emptySet()) } }
            assertThrows(IllegalArgumentException::class.java) { runBlocking { api.publish("t", campaignId, draft.id, 3, List(101) { uuid() }.toSet()) } }
            // An upper-cased UUID is not in canonical form.
            assertThrows(IllegalArgumentException::class.java) { runBlocking { api.publish("t", campaignId, draft.id, 3, setOf(uuid().uppercase())) } }
        }
    }

    @Test fun draftEditSendsOnlyChangesAndAStaleRevisionBlocksSaving() {
        val draft = QuestDraft(uuid(), campaignId, 3, questLabels.keys.associateWith { "Text" })
        val sent = mutableListOf<String>()
        // Delegates everything to Quests except update, which records the body and then fails with
        // 409.
        val quests = object : QuestRepository by Quests(draft) {
            override suspend fun update(token: String, campaign: String, id: String, body: String): QuestDraft { sent += body; throw ApiException(409) }
        }
        val controller = QuestController(scope, quests, Campaigns("dm"), { "token" }, {})
        controller.open(Campaign(campaignId, "Nordmark", "", "dm", "2026-01-01T10:00:00Z"))
        controller.select(draft.id)
        controller.edit(false)
        // An unchanged draft is not sent; a change sends the revision it was based on and the changed field only.
        controller.save()
        assertTrue(sent.isEmpty())
        // The padded title reaches the body trimmed, as "Neu".
        controller.change("title", "  Neu  ")
        controller.save()
        val body = JSONObject(sent.single())
        // The body holds only the changed field and expected_revision 3, the revision the opened
        // draft carried.
        assertEquals(setOf("expected_revision", "title"), body.keys().asSequence().toSet())
        assertEquals(3, body.getInt("expected_revision"))
        assertEquals("Neu", body.getString("title"))
        // 409: the form stays, writes are blocked until the draft is opened again.
        val state = controller.state.value
        assertEquals(QuestPage.FORM, state.page)
        assertTrue(state.blocked)
        assertEquals("Der Entwurf wurde inzwischen geändert. Zur Liste zurückgehen, neu öffnen und Änderungen bewusst abgleichen.", state.error)
        // Once blocked, a further change and save send nothing, so sent still holds a single body.
        controller.change("title", "Noch neuer")
        controller.save()
        assertEquals(1, sent.size)
        controller.back()
        assertEquals("Bestand prüfen und Entwurf neu öffnen.", controller.state.value.notice)
    }

    @Test fun completionCorrectionsOnlyReachTheirTargets() {
        // RELEASED can only go to FAILED or ABORTED. REPORTED can also go back to RELEASED.
        // CONFIRMED, FAILED and ABORTED can only go back to RELEASED.
        assertEquals(listOf(CompletionStatus.FAILED, CompletionStatus.ABORTED), correctionTargets(CompletionStatus.RELEASED))
        assertEquals(listOf(CompletionStatus.RELEASED, CompletionStatus.FAILED, CompletionStatus.ABORTED), correctionTargets(CompletionStatus.REPORTED))
        listOf(CompletionStatus.CONFIRMED, CompletionStatus.FAILED, CompletionStatus.ABORTED).forEach {
            assertEquals(listOf(CompletionStatus.RELEASED), correctionTargets(it))
        }
        // The API refuses a target outside these lists and a reason that is blank or over 2000 characters after trimming.
        val row = QuestCompletion(uuid(), uuid(), 2, CompletionStatus.CONFIRMED, "2026-01-02T10:00:00Z", "2026-01-03T10:00:00Z")
        val api = CompletionApi()
        // FAILED fails as a target outside the list. The other two fail on the reason: blank after
        // trimming, and 2,001 characters.
        listOf(CompletionStatus.FAILED to "Grund", CompletionStatus.RELEASED to "   ", CompletionStatus.RELEASED to "x".repeat(2001)).forEach { (target, reason) ->
            assertThrows(IllegalArgumentException::class.java) { runBlocking { api.correct("t", campaignId, row.questId, row, target, reason) } }
        }
    }

    @Test fun playerReportsOnlyAReleasedRowOfTheViewedRevision() {
        val quest = uuid(); val me = uuid()
        // own is replaced by reportState, so later loads see the reported row.
        var own = QuestCompletion(quest, me, 2, CompletionStatus.RELEASED, null, null)
        val reported = mutableListOf<QuestCompletion>()
        val repository = object : CompletionRepository {
            override suspend fun own(token: String, campaign: String, quest: String) = own
            override suspend fun members(token: String, campaign: String, quest: String, offset: Int) = emptyList<QuestCompletion>()
            override suspend fun report(token: String, campaign: String, quest: String, revision: Int) = error("unused")
            override suspend fun confirm(token: String, campaign: String, quest: String, user: String, revision: Int) = error("unused")
            // Records the row as it was sent, and answers with that row marked REPORTED, given a
            // report time and a stateVersion one higher.
            override suspend fun reportState(token: String, campaign: String, quest: String, row: QuestCompletion): QuestCompletion {
                reported += row
                own = row.copy(status = CompletionStatus.REPORTED, reportedAt = "2026-01-02T10:00:00Z", stateVersion = row.stateVersion + 1)
                return own
            }
        }
        val controller = CompletionController(scope, repository, Campaigns("player"), { "token" }, {})
        // The viewed revision 2 matches the row's revision 2, so the load succeeds.
        controller.open(campaignId, quest, false, 2)
        assertTrue(controller.state.value.ready)
        controller.act(me)
        assertEquals(listOf(CompletionStatus.RELEASED), reported.map { it.status })
        assertEquals(CompletionStatus.REPORTED, controller.state.value.rows.single().status)
        // A reported row cannot be reported again, and a row of another revision fails the load.
        controller.act(me)
        assertEquals(1, reported.size)
        // Viewing revision 3 against the row's revision 2 makes the load fail: ready turns false
        // and an error is set.
        controller.open(campaignId, quest, false, 3)
        assertEquals(false, controller.state.value.ready)
        assertTrue(controller.state.value.error!!.startsWith("Abschlussstand nicht sicher geladen."))
    }

    @Test fun rewardOfferNeedsAWholeQuantityFromOneToAMillion() {
        val item = PrivateItem(uuid(), "Heiltrank", "Heilt 2W4", "Trank", 4)
        val sent = mutableListOf<String>()
        val rewards = object : RewardRepository {
            override suspend fun offers(token: String, campaign: String, quest: String, member: String?, offset: Int) = emptyList<RewardOffer>()
            override suspend fun accept(token: String, id: String, character: String) = error("unused")
            override suspend fun detail(token: String, id: String) = error("unused")
            override suspend fun offer(token: String, campaign: String, quest: String, member: String, body: String): RewardOffer {
                sent += body
                // The answer echoes the quantity from the sent body.
                return RewardOffer(uuid(), quest, campaign, 1, item.name, item.description, item.category, JSONObject(body).getInt("quantity"), false, "2026-01-02T10:00:00Z", null)
            }
        }
        // Delegates to ItemApi but lists only this one item, so chooseItem can find it.
        val items = object : ItemRepository by ItemApi() {
            override suspend fun items(token: String, offset: Int) = listOf(item)
        }
        val controller = RewardController(scope, rewards, items, BritenoApi(), { "token" }, {})
        // The context carries completion revision 2 and cycle 1, which must appear in the offer
        // body.
        controller.open(RewardContext(campaignId, uuid(), "Der Pass", member = uuid(), memberName = "anna", revision = 2, cycle = 1))
        controller.chooseItem(item.id)
        // Zero, non-numeric text, one over a million, a negative number and an empty string: none
        // of them is sent.
        listOf("0", "abc", "1000001", "-1", "").forEach {
            controller.quantity(it)
            controller.offer()
        }
        assertTrue(sent.isEmpty())
        // Exactly 1,000,000 is the upper bound and is accepted.
        controller.quantity("1000000")
        controller.offer()
        val body = JSONObject(sent.single())
        assertEquals(1_000_000, body.getInt("quantity"))
        // The definition version 4 comes from the chosen item.
        assertEquals(item.version, body.getInt("expected_definition_version"))
        assertEquals(2, body.getInt("expected_completion_revision"))
        assertEquals("Angebot gespeichert. Das Spielerinventar bleibt bis zur Annahme unverändert.", controller.state.value.notice)
    }

    @Test fun acceptNeedsAnOpenOfferACharacterAndTheServersConfirmation() {
        val quest = uuid()
        // An accepted offer carries its acceptance time, and an open one has null.
        fun offer(accepted: Boolean) = RewardOffer(uuid(), quest, campaignId, 1, "Heiltrank", "", "Trank", 3, accepted, "2026-01-02T10:00:00Z", if (accepted) "2026-01-03T10:00:00Z" else null)
        val open = offer(false); val taken = offer(true)
        val accepted = mutableListOf<Pair<String, String>>(); var confirmed = false
        val rewards = object : RewardRepository {
            override suspend fun offers(token: String, campaign: String, quest: String, member: String?, offset: Int) = listOf(open, taken)
            // Records the offer and character pair and answers as if the offer were accepted.
            override suspend fun accept(token: String, id: String, character: String) = open.copy(accepted = true).also { accepted += id to character }
            // The follow-up detail check follows the confirmed flag, so the test decides what it
            // reports.
            override suspend fun detail(token: String, id: String) = open.copy(accepted = confirmed)
            override suspend fun offer(token: String, campaign: String, quest: String, member: String, body: String) = error("unused")
        }
        val mira = BritenoCharacter(uuid(), "Mira", null, null, null, null, 1, 9, 9, 0, null, null, emptyList(), 2, 27, 0)
        val characters = object : CharacterRepository {
            override suspend fun login(username: String, password: String) = error("unused")
            override suspend fun characters(token: String) = listOf(mira)
            override suspend fun character(token: String, id: String) = mira
        }
        // An empty inventory is enough for the inventory view opened after a confirmed acceptance.
        val items = object : ItemRepository by ItemApi() {
            override suspend fun inventory(token: String, characterId: String, offset: Int) = emptyList<InventoryItem>()
        }
        val controller = RewardController(scope, rewards, items, characters, { "token" }, {})
        controller.open(RewardContext(campaignId, quest, "Der Pass"))
        // An accepted offer cannot be chosen; without a character nothing is sent.
        controller.chooseOffer(taken.id)
        // Choosing the already accepted offer leaves no offer selected.
        assertNull(controller.state.value.offerId)
        controller.chooseOffer(open.id)
        controller.accept()
        // The open offer is chosen, but no character is, so accept sends nothing.
        assertTrue(accepted.isEmpty())
        // The accept answer alone is not trusted: a detail that is not accepted leaves the outcome unclear.
        controller.chooseCharacter(mira.id)
        controller.accept()
        // The accept was sent once with the right pair, but the detail still says not accepted.
        assertEquals(listOf(open.id to mira.id), accepted)
        assertEquals("Ergebnis unklar. Erst Angebote neu laden. Keine automatische Wiederholung.", controller.state.value.error)
        assertTrue(!controller.inventory.state.value.visible)
        confirmed = true
        // With the detail now reporting accepted, the lists are reloaded and offer and character
        // are chosen again before accepting.
        controller.refresh()
        controller.chooseOffer(open.id)
        controller.chooseCharacter(mira.id)
        controller.accept()
        assertEquals("Annahme bestätigt. Dein Inventar wird vom Server geladen.", controller.state.value.notice)
        // The inventory view opens for the character the offer was accepted into.
        assertEquals(mira.id, controller.inventory.state.value.characterId)
        assertTrue(controller.inventory.state.value.visible)
    }

    @Test fun rewardOffersAreReadStrictlyAndTheirPictureFromTheSnapshot() {
        // A valid open offer: quantity 3, status offered, and a null acceptance time.
        val offer = JSONObject().put("id", uuid()).put("quest_id", uuid()).put("campaign_id", campaignId).put("completion_revision", 1).put("quantity", 3)
            .put("status", "offered").put("created_at", "2026-01-02T10:00:00Z").put("accepted_at", JSONObject.NULL)
            .put("name", "Heiltrank").put("description", "").put("category", "Trank")
        assertEquals(3, RewardParser.row(offer.toString()).quantity)
        // Quantity outside 1..1,000,000, accepted without (or before) its time, an id not in canonical form, the same id twice.
        listOf(
            JSONObject(offer.toString()).put("quantity", 0), JSONObject(offer.toString()).put("quantity", 1_000_001),
            JSONObject(offer.toString()).put("status", "accepted"), JSONObject(offer.toString()).put("accepted_at", "2026-01-03T10:00:00Z"),
            JSONObject(offer.toString()).put("status", "accepted").put("accepted_at", "2026-01-01T10:00:00Z"),
            JSONObject(offer.toString()).put("id", uuid().uppercase()),
        ).forEach { bad -> assertThrows(Exception::class.java) { RewardParser.row(bad.toString()) } }
        // Putting the same offer twice in one array repeats its id.
        assertThrows(IllegalArgumentException::class.java) { RewardParser.rows(org.json.JSONArray().put(offer).put(offer).toString()) }
        // The picture id sits in the snapshot or its payload; a missing or malformed one shows no picture.
        val image = uuid()
        assertEquals(image, snapshotImageId(JSONObject().put("image_id", image).toString()))
        assertEquals(image, snapshotImageId(JSONObject().put("payload", JSONObject().put("image_id", image)).toString()))
        // null, no key, text that is not JSON, and an image_id that is not a UUID all yield no
        // picture.
        listOf(null, "{}", "kein JSON", JSONObject().put("image_id", "bild").toString()).forEach { assertNull(snapshotImageId(it)) }
    }

    @Test fun moneyTotalsAndSplitsStayWholeAndBounded() {
        // The four parts are platinum, gold, silver and copper: 1·1,000,000 + 23·10,000 + 45·100 +
        // 67 = 1,234,567.
        assertEquals(1_234_567L, copperOf("1", "23", "45", "67"))
        // Blank or space-only parts count as zero, so 150 gold alone is 1,500,000 copper.
        assertEquals(1_500_000L, copperOf("", "150", " ", ""))
        assertNull(copperOf("-1", "", "", ""))
        // Amounts must be whole, non-negative numbers.
        assertNull(copperOf("1.5", "", "", ""))
        // 9,000,000,000 platinum is exactly maxCopper, so one more gold is over the limit.
        assertNull(copperOf("9000000000", "1", "", ""))
        // 9,223,372,036,855 · 1,000,000 exceeds Long.MAX_VALUE (9,223,372,036,854,775,807). The
        // overflow must give null rather than a wrapped value.
        assertNull(copperOf("9223372036855", "", "", ""))
        assertEquals(maxCopper, copperOf("9000000000", "", "", ""))
        // Each unit is shown with its letter, separated by a middle dot.
        assertEquals("1 P · 23 G · 45 S · 67 K", moneyText(1_234_567))
        // An even split of 10 among 3 gives 3 each, and the remainder of 1 goes to the first
        // recipient in list order.
        assertEquals(mapOf("a" to 4L, "b" to 3L, "c" to 3L), splitMoney(10, listOf("a", "b", "c"), false))
        // A random split keeps the total and the same shares of 3, 3 and 4; only who gets the
        // extra copper varies.
        val random = splitMoney(10, listOf("a", "b", "c"), true)
        assertEquals(10L, random.values.sum())
        assertEquals(listOf(3L, 3L, 4L), random.values.sorted())
        // The split is refused with no recipients, with a repeated recipient, and with a total
        // above maxCopper.
        assertThrows(IllegalArgumentException::class.java) { splitMoney(10, emptyList(), false) }
        assertThrows(IllegalArgumentException::class.java) { splitMoney(10, listOf("a", "a"), false) }
        assertThrows(IllegalArgumentException::class.java) { splitMoney(maxCopper + 1, listOf("a"), false) }
    }
}

/*
 * Checks crafting and ability-action rules without MainActivity, using a bare Compose rule. Pure
 * helpers are called directly: the conversion between hours and minutes, the resource confirmation
 * text, the gathering candidates and AbilityActionsParser. ResourceWork and CraftRoute are
 * rendered on their own, with callbacks or fake repositories that record each write. The
 * controllers run on a CoroutineScope with Dispatchers.Unconfined. Because the fakes never
 * suspend, each call finishes before the next line, so state can be asserted right after it. The
 * fakes Uses and Crafting hold swappable lambdas, so a test can change the server's answer partway
 * through.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of crafting (work time, the 480-minute day, die and batch limits, failed writes) and of ability actions. */
@RunWith(RobolectricTestRunner::class)
class CraftRulesTest {
    /**
     * A rule with no activity, so each test sets its own composable content.
     */
    @get:Rule val rule = createComposeRule()

    @Test fun workTimeIsReadInHoursAsWholeMinutesOfOneDay() {
        // The input is trimmed, and a comma or a dot is accepted as the decimal separator: 1.5 ×
        // 60 = 90 minutes.
        assertEquals(90, workMinutes(" 1,5 "))
        assertEquals(90, workMinutes("1.5"))
        assertEquals(480, workMinutes("8"))
        assertEquals(0, workMinutes("0"))
        // 8,5 hours is 510 minutes, past the 480-minute day, so the result is null.
        assertNull(workMinutes("8,5"))
        assertNull(workMinutes("-1"))
        // 1,01 hours is 60.6 minutes, not a whole minute, so it is refused; text with a unit is
        // refused too.
        assertNull(workMinutes("1,01"))
        assertNull(workMinutes("300 min"))
        // Converting back uses a comma and drops a zero fraction: 480 becomes "8".
        assertEquals("1,5", workHours(90))
        assertEquals("8", workHours(480))
        // Travel is two hours with a horse and four without, added to the work time.
        val gathering = JSONObject().put("game_day", 3).put("region", "aurelith").put("work_minutes", 300)
        // 300 minutes is 5 hours; with a horse, 2 travel hours make 7.
        assertTrue(resourceConfirmation("Mira", "/gathering", gathering.put("horse", true)).contains("5 Stunden Arbeit und 2 Stunden Hin-/Rückreise, insgesamt 7 Stunden"))
        // put changes the same object, so only horse differs: 5 + 4 = 9 hours.
        assertTrue(resourceConfirmation("Mira", "/gathering", gathering.put("horse", false)).contains("insgesamt 9 Stunden"))
    }

    /**
     * region_mapping links app regions to the reference's regions. "nachtmark" maps to null, so it
     * has no candidates.
     */
    private val reference = JSONObject().put("region_mapping", JSONObject().put("aurelith", "north").put("nachtmark", JSONObject.NULL))
        .put("materials", JSONArray()
            .put(JSONObject().put("id", "m1").put("name", "Eisenerz").put("gather_profession", "Schmied").put("gather_dc", 12).put("regions", JSONObject().put("north", "Häufig")).put("raw_yield", "1 Brocken"))
            .put(JSONObject().put("id", "m2").put("name", "Sternsilber").put("gather_profession", "Schmied, Juwelier").put("gather_dc", 18).put("regions", JSONObject().put("north", "Kein natürliches Vorkommen")).put("raw_yield", "1 Splitter")))

    @Test fun gatheringCandidatesNeedTheCheckTotalAMappedRegionAndTheProfession() {
        // m1 has DC 12, so a total of 12 reaches it and 11 does not.
        assertEquals(listOf("m1"), resourceCandidates(reference, "aurelith", "Schmied", 12).map { it.getString("id") })
        assertEquals(emptyList<String>(), resourceCandidates(reference, "aurelith", "Schmied", 11).map { it.getString("id") })
        // m2 is in reach of the total but does not occur in that region.
        assertEquals(listOf("m1"), resourceCandidates(reference, "aurelith", "Schmied", 20).map { it.getString("id") })
        assertTrue(resourceCandidates(reference, "nachtmark", "Schmied", 20).isEmpty())
        // An empty or unmatched profession gives no candidates, even at a total of 20.
        assertTrue(resourceCandidates(reference, "aurelith", "", 20).isEmpty())
        assertTrue(resourceCandidates(reference, "aurelith", "Koch", 20).isEmpty())
    }

    /**
     * Day 1 already has 60 minutes booked. One planned gathering a1 carries pb 2 and bonus 1, and
     * e1 is a raw binding of m1 in the unit "Brocken".
     */
    private fun resourceState() = CraftState(
        target = CraftTarget("c1", "Mira"),
        resourceReference = reference.toString(),
        data = JSONObject().put("materials", JSONArray().put(JSONObject().put("entry_id", "e1").put("material_id", "m1").put("condition", "raw").put("unit", "Brocken"))).toString(),
        resources = JSONObject().put("version", 4).put("days", JSONObject().put("1", 60)).put("attempts", JSONArray().put(JSONObject().put("id", "a1").put("operation", "gathering").put("status", "planned")
            .put("snapshot", JSONObject().put("pb", 2).put("bonus", 1).put("game_day", 1).put("work_minutes", 120).put("travel_minutes", 120).put("region", "aurelith").put("profession", "Schmied")))).toString(),
    )

    @Test fun resourceWorkKeepsTheDayBudgetTheDieAndTheBatchLimits() {
        val writes = mutableListOf<Pair<String, JSONObject>>()
        // Writes are only collected, so the test can check each path and body without a server.
        rule.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { ResourceWork(resourceState()) { path, body -> writes += path to body } } }
        rule.onNodeWithText("Region, Rohstoffsuche und Verarbeitung").performClick()
        rule.onNodeWithText("Kampagnen-App-Tag").performTextInput("1")
        // 60 booked minutes are 1 of 8 hours, leaving 7.
        rule.onNodeWithText("An diesem Spieltag: 1 von 8 Stunden gebucht · 7 Stunden frei").assertExists()
        rule.onNodeWithText("Region auswählen").performClick()
        rule.onNodeWithText("Aurelith").performClick()
        // 60 booked + 300 work + 240 travel on foot is past 480; with a horse it is exactly 480.
        rule.onNodeWithText("Entschlossene Arbeitszeit in Stunden").performTextInput("5")
        val plan = rule.onNodeWithText("Vorgang entschlossen planen …")
        // On foot, 60 + 300 + 240 = 600 minutes is past 480, so planning is disabled.
        plan.performScrollTo().assertIsNotEnabled()
        // The only toggle is the horse box: 60 + 300 + 120 = 480, exactly the day.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        plan.performScrollTo().assertIsEnabled()
        // 5,5 hours is 330 minutes: 60 + 330 + 120 = 510, over the limit again.
        rule.onNodeWithText("Entschlossene Arbeitszeit in Stunden").performTextReplacement("5,5")
        plan.performScrollTo().assertIsNotEnabled()

        // The raw die must be 1..20; 10 + 2 + 1 reaches the DC 12 of Eisenerz.
        val roll = rule.onNodeWithText("Nachweisbares rohes 1W20")
        // 21 is outside 1..20, so no candidate is offered at all.
        roll.performScrollTo().performTextInput("21")
        rule.onNodeWithText("Eisenerz · DC 12").assertDoesNotExist()
        roll.performTextReplacement("10")
        rule.onNodeWithText("Eisenerz · DC 12").performScrollTo().performClick()
        rule.onNodeWithText("Tatsächliche rohe Ausbeute").performScrollTo().performTextInput("2")
        rule.onNodeWithText("Ergebnis entschlossen übernehmen …").performScrollTo().assertIsEnabled().performClick()
        rule.onNodeWithText("Zustimmung festschreiben").performClick()
        // The confirmation goes to the planned attempt a1, and the body carries the raw die, 10,
        // not the total.
        assertEquals("/gathering/a1/confirm", writes.single().first)
        assertEquals(10, writes.single().second.getInt("die"))

        // Processing takes 1..1000 batches of a raw binding.
        rule.onNodeWithText("Verarbeitung").performScrollTo().performClick()
        // The raw binding is offered as a processing source, labelled with its material id and
        // unit.
        rule.onNodeWithText("m1 · Brocken").performScrollTo().performClick()
        val batches = rule.onNodeWithText("Anzahl entschlossener Versuche")
        val prepare = rule.onNodeWithText("Vorgang entschlossen vorbereiten …")
        // Both 1001 and 0 are outside 1..1000, and 1000 itself is accepted.
        batches.performScrollTo().performTextReplacement("1001")
        prepare.performScrollTo().assertIsNotEnabled()
        batches.performTextReplacement("0")
        prepare.performScrollTo().assertIsNotEnabled()
        batches.performTextReplacement("1000")
        prepare.performScrollTo().assertIsEnabled()
    }

    /**
     * A healing option costing one action, with no grade (so no slot), no formula and no upgrades.
     */
    private val option = JSONObject().put("ability_id", "0b1e4f3a-9c1d-4e2b-8a7f-1d2c3b4a5e6f")
        .put("payload", JSONObject().put("name", "Heilende Hände").put("fields", JSONObject().put("effect", JSONObject().put("text", "Heilt"))).put("upgrades", JSONArray()))
        .put("profile", JSONObject().put("cost", JSONObject().put("actions", 1).put("bonus", 0).put("reaction", 0)).put("grade", JSONObject.NULL).put("formula", false).put("effect_mode", "hp_healing"))

    /**
     * The status parameter lets a test put an entry with an unknown status into an otherwise valid
     * page.
     */
    private fun page(status: String = "pending") = JSONObject().put("generation", "5a6b7c8d-1e2f-4a3b-9c4d-5e6f7a8b9c0d").put("copy_version", 2).put("resource_version", 3)
        .put("manual_healing", true).put("can_request", true).put("can_decide", true).put("offset", 0).put("options", JSONArray().put(option))
        .put("entries", JSONArray().put(JSONObject().put("id", "6f5e4d3c-2b1a-4c9d-8e7f-6a5b4c3d2e1f").put("version", 1).put("status", status).put("note", "Mira heilen")
            .put("snapshot", option).put("result", JSONObject()).put("history", JSONArray())))

    @Test fun abilityActionParserRefusesMalformedPagesAndRequestsOutsideTheRules() {
        val view = AbilityActionsParser.parse(page().toString())
        val heal = view.options.single()
        // The payload has no healing formula, so the text "Nicht festgelegt" is shown.
        assertEquals("Nicht festgelegt", heal.healingFormula)
        // The cost text is built from the profile's actions, bonus, reaction and grade.
        assertEquals("1 Aktion(en), 0 Bonusaktion, 0 Reaktion · kein Slot", heal.costs)
        assertEquals("self", JSONObject(AbilityActionsParser.request(view, heal, " Mira ")).getString("target_mode"))
        // Malformed pages fail as a whole.
        assertThrows(IllegalArgumentException::class.java) { AbilityActionsParser.parse(page("unknown").toString()) }
        // A copy_version of 0 or a negative offset makes the whole page invalid.
        assertThrows(IllegalArgumentException::class.java) { AbilityActionsParser.parse(page().put("copy_version", 0).toString()) }
        assertThrows(IllegalArgumentException::class.java) { AbilityActionsParser.parse(page().put("offset", -30).toString()) }
        // Without manual healing neither requests nor decisions are open, whatever the flags say.
        val closed = AbilityActionsParser.parse(page().apply { remove("manual_healing") }.toString())
        // Removing manual_healing closes requests and decisions, even though can_request and
        // can_decide are true.
        assertFalse(closed.canRequest || closed.canDecide)
        assertThrows(IllegalArgumentException::class.java) { AbilityActionsParser.request(closed, heal, "Mira") }
        // A request needs a published generation, a current option and a note.
        assertThrows(IllegalArgumentException::class.java) { AbilityActionsParser.request(view.copy(generation = null), heal, "Mira") }
        assertThrows(IllegalArgumentException::class.java) { AbilityActionsParser.request(view, heal.copy(id = "other"), "Mira") }
        assertThrows(IllegalArgumentException::class.java) { AbilityActionsParser.request(view, heal, "  ") }
        // Pending entries are approved or rejected, started ones completed or interrupted.
        val entry = view.entries.single()
        // A rejection writes prerequisites_confirmed as false.
        assertEquals(false, JSONObject(AbilityActionsParser.decision(view, entry, "reject", "zu weit")).getBoolean("prerequisites_confirmed"))
        // Completing is refused for a pending entry, and approving for a started one.
        assertThrows(IllegalArgumentException::class.java) { AbilityActionsParser.decision(view, entry, "complete", "fertig") }
        assertThrows(IllegalArgumentException::class.java) { AbilityActionsParser.decision(view, entry.copy(status = "started"), "approve", "ok") }
        // A blank reason is refused like a blank note.
        assertThrows(IllegalArgumentException::class.java) { AbilityActionsParser.decision(view, entry, "approve", " ") }
    }

    /**
     * Both load and write can be swapped during a test. Every write's path is recorded before
     * write() runs, so failed writes are listed too.
     */
    private class Uses(var load: () -> AbilityActionsView) : AbilityActionsRepository {
        var write: () -> Unit = {}
        val writes = mutableListOf<String>()
        /**
         * The token, target and offset are ignored; the current load lambda decides the answer.
         */
        override suspend fun load(token: String, target: SpellTarget, offset: Int) = load()
        override suspend fun write(token: String, target: SpellTarget, path: String, body: String) { writes += path; write() }
    }

    @Test fun abilityUseWritesThatFailStayUnclearUntilALoadAndLostAccessClears() {
        val view = AbilityActionsParser.parse(page().toString())
        val repo = Uses { view }
        val lost = mutableListOf<Int>()
        // The last lambda receives the HTTP status whenever access is lost.
        val controller = AbilityActionsController(CoroutineScope(Dispatchers.Unconfined), repo, { "token" }) { lost += it }
        controller.open(SpellTarget("0c1d2e3f-4a5b-4c6d-8e7f-9a0b1c2d3e4f", "Mira", "1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d"))
        // A failed request leaves its result unclear: the page is dropped and nothing more is sent
        // until a load shows the server's state.
        repo.write = { throw ApiException(409) }
        // The write throws 409, so the submit's result is unknown.
        controller.submit(view.options.single(), "Mira heilen")
        assertTrue(controller.state.value.uncertain)
        assertNull(controller.state.value.view)
        assertTrue(controller.state.value.message!!.startsWith("Ergebnis unklar oder Konflikt"))
        // While the state is unclear, a decision sends nothing: writes still holds only the
        // submit's "".
        controller.decide(view.entries.single(), "approve", "ok")
        assertEquals(listOf(""), repo.writes)
        // A successful load clears the unclear state, and writes are allowed again.
        controller.refresh()
        assertFalse(controller.state.value.uncertain)
        repo.write = {}
        controller.decide(view.entries.single(), "approve", "ok")
        assertEquals("Serverstand aktualisiert. Ressourcen und Charakterbogen bei Bedarf neu laden.", controller.state.value.message)
        // A decision posts to its entry's id followed by "/decision".
        assertEquals(listOf("", "/6f5e4d3c-2b1a-4c9d-8e7f-6a5b4c3d2e1f/decision"), repo.writes)
        // 401, 403 and 404 drop the panel's state and report the status.
        repo.load = { throw ApiException(404) }
        // The load throws 404, so the target is dropped and 404 is reported once.
        controller.refresh(30)
        assertNull(controller.state.value.target)
        assertEquals(listOf(404), lost)
    }

    /**
     * Only POSTs are recorded, path and parsed body. A POST without a body fails on body!!.
     */
    private class Crafting(var answer: (String, String) -> String) : LifeRepository {
        val posts = mutableListOf<String>()
        val bodies = mutableListOf<JSONObject>()
        override suspend fun request(token: String, path: String, body: String?, method: String): String {
            if (method == "POST") { posts += path; bodies += JSONObject(body!!) }
            return answer(path, method)
        }
    }

    @Test fun craftWritesThatFailStayUnclearUntilAReloadAndLostAccessCloses() {
        // Paths containing "items" or "records" get an empty array, and all others an empty
        // object.
        val loads = { path: String -> if ("items" in path || "records" in path) "[]" else "{}" }
        val repo = Crafting { path, _ -> loads(path) }
        var expired = 0
        val lost = mutableListOf<String>()
        // The fourth lambda counts session expiries on 401, and the last one receives the campaign
        // id when a copy's access is lost.
        val controller = CraftController(CoroutineScope(Dispatchers.Unconfined), repo, { "token" }, { expired++ }) { lost += it }
        val campaign = "1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d"
        // dm = true with a campaign id puts every path under the campaign's character copy.
        controller.open(CraftTarget("c1", "Mira", campaign, dm = true))
        // A refused binding leaves the result unclear; further writes are refused until a reload.
        repo.answer = { path, method -> if (method == "POST") throw ApiException(422) else loads(path) }
        controller.write("/materials", JSONObject().put("entry_id", "e1"))
        assertTrue(controller.state.value.uncertain)
        assertTrue(controller.state.value.error!!.startsWith("Aktion nicht bestätigt."))
        controller.write("/materials", JSONObject().put("entry_id", "e1"))
        // Only one POST was sent: the second write was refused while the state was unclear, and
        // the path has the copy's prefix.
        assertEquals(listOf("/campaigns/$campaign/character-copies/c1/crafting/materials"), repo.posts)
        controller.reload()
        assertFalse(controller.state.value.uncertain)
        // A campaign copy's crafting closes on 403/404 and the campaign is revoked; 401 ends the session.
        repo.answer = { _, _ -> throw ApiException(403) }
        // 403 on reload closes the copy's crafting and reports its campaign.
        controller.reload()
        assertNull(controller.state.value.target)
        assertEquals(listOf(campaign), lost)
        repo.answer = { _, _ -> throw ApiException(401) }
        // A private target that gets 401 on open counts one expiry and leaves no target.
        controller.open(CraftTarget("c1", "Mira"))
        assertEquals(1, expired)
        assertNull(controller.state.value.target)
    }

    @Test fun aBindingNeedsAChosenEntryAndMaterialsAreListedOnlyForAFilter() {
        // 20 materials named "Erz 1" to "Erz 20", all matching the filter "Erz".
        val materials = JSONArray((1..20).map { JSONObject().put("id", "m$it").put("name", "Erz $it").put("property_text", "Schwer.").put("processed_unit", "Barren").put("dc", 10).put("price_copper", 5) })
        val data = JSONObject().put("profession", "Schmied").put("copy_version", 4).put("materials", JSONArray()).put("projects", JSONArray())
            .put("inventory", JSONArray().put(JSONObject().put("id", "e1").put("name", "Eisenbarren").put("quantity", 2)))
        // Answers by path; any path not listed gets "[]".
        val repo = Crafting { path, _ ->
            when (path) {
                "/crafting/reference" -> JSONObject().put("reference_text", "").put("recipes", JSONArray()).put("materials", materials).toString()
                "/characters/c1/crafting" -> data.toString()
                "/crafting/resources" -> JSONObject().put("region_mapping", JSONObject()).put("materials", JSONArray()).toString()
                "/characters/c1/crafting/resources" -> JSONObject().put("version", 1).put("days", JSONObject()).put("attempts", JSONArray()).toString()
                else -> "[]"
            }
        }
        val controller = CraftController(CoroutineScope(Dispatchers.Unconfined), repo, { "token" }, {}) {}
        controller.open(CraftTarget("c1", "Mira"))
        rule.setContent { CraftRoute(controller) }
        // Materials are listed only once a filter is typed, at most 15 of them.
        rule.onNodeWithText("Erz 1").assertDoesNotExist()
        rule.onNodeWithText("Filter").performScrollTo().performTextInput("Erz")
        // All 20 match the filter, yet only 15 are shown.
        rule.onAllNodesWithText("Erz ", substring = true).assertCountEquals(15)
        // A chosen material is bound only to a chosen inventory piece, one piece per source unit.
        rule.onNodeWithText("Erz 3").performScrollTo().performClick()
        val bind = rule.onNodeWithText("Quelle verbindlich zuordnen …")
        // With a material but no inventory piece chosen, binding stays disabled.
        bind.performScrollTo().assertIsNotEnabled()
        rule.onNodeWithText("Eisenbarren × 2").performScrollTo().performClick()
        bind.performScrollTo().assertIsEnabled().performClick()
        rule.onNodeWithText("Bestätigen").performClick()
        // A private character's binding goes to its own crafting path.
        assertEquals(listOf("/characters/c1/crafting/materials"), repo.posts)
        val body = repo.bodies.single()
        // expected_version 4 is the copy_version from the loaded data, and condition is
        // "processed", with the unit confirmed per piece.
        assertEquals(listOf("e1", "m3", "processed", 4, true), listOf("entry_id", "material_id", "condition", "expected_version", "confirm_unit_per_piece").map(body::get))
    }
}

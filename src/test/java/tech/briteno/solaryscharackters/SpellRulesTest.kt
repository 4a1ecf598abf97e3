/*
 * Tests the rules behind the spellbook, training costs, species traits, HP gains and the resource
 * ledger as plain functions and data. It also tests SpellController against an in-memory
 * SpellRepository. Small builders make abilities, choices, species selections and a valid ledger,
 * and each refusal changes one part of a valid input. The controller runs on
 * Dispatchers.Unconfined and the repository never really suspends, so each call's work has
 * finished by the next line and its state can be checked at once.
 */
package tech.briteno.solaryscharackters

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

// Rules of the spellbook, training, species, HP development and resource ledger.
class SpellRulesTest {
    private fun ability(id: String, kind: String, grade: Int?) = SpellAbility(id, 1, id, kind, grade, "")
    private fun choice(a: SpellAbility, grade: Int) = SpellChoice(a, grade, true, null, "2026-01-01T00:00:00+00:00")

    @Test fun spellbookAddsOnlyKnownOpenEntriesWithinTheGradeLimit() {
        val open = ability("open", "spell", 1)
        val second = ability("second", "spell", 1)
        val chosen = ability("chosen", "spell", 1)
        val locked = ability("locked", "spell", 2)
        val cantrip = ability("cantrip", "cantrip", null)
        val taken = listOf(chosen, ability("c2", "spell", 1), ability("c3", "spell", 1)).map { choice(it, 1) }
        // The book lists grade 1 alone among its grades, and the grade-2 spell is refused below.
        val book = Spellbook("t", "g", 1, "owner", listOf(1), listOf(open, second, chosen, locked, cantrip), taken)
        // Three choices in grade 1 leave one place: the first pick fits, a second one does not.
        assertTrue(book.canAdd(open, emptySet()))
        // The id already marked in the second argument takes the last place, so a further pick no
        // longer fits.
        assertFalse(book.canAdd(open, setOf("second")))
        // Also refused: a spell already chosen, a spell of a locked grade, an id missing from the
        // book's abilities, and a cantrip while cantrips are not allowed.
        assertFalse(book.canAdd(chosen, emptySet()))
        assertFalse(book.canAdd(locked, emptySet()))
        assertFalse(book.canAdd(ability("unknown", "spell", 1), emptySet()))
        assertFalse(book.canAdd(cantrip, emptySet()))
        assertTrue(book.copy(cantripAllowed = true).canAdd(cantrip, emptySet()))
        // A readonly book, or one without a generation, accepts nothing.
        assertFalse(book.copy(mode = "readonly").canAdd(open, emptySet()))
        assertFalse(book.copy(generation = null).canAdd(open, emptySet()))
    }

    @Test fun trainingPointsAreCountedAgainstTheBudgetOfTwelve() {
        // The costs listed below sum as 2 + 6 + 4 + 6 + 2 × 2 = 22.
        val training = JSONObject().put("skills", JSONObject().put("Athletik", 1).put("Heimlichkeit", 2))
            .put("weapons", JSONArray().put("Bögen")).put("armor_steps", 1).put("companions", JSONArray().put(2))
        // Übung 2, Expertise 6, weapon class 4, armor step 6, companion category 2 × 2.
        assertEquals(22, trainingSpent(training))
        // Expertise on a skill the human species already grants costs 4 instead of 6.
        training.put("species_selection", JSONObject().put("species", "Menschen").put("choices", JSONObject().put("start_skill", "Heimlichkeit")))
        // The expertise drops from 6 to 4 points, so 22 − 6 + 4 = 20.
        assertEquals(20, trainingSpent(training))
        // A skill rank of 3 is outside the ranks the counter knows, so it throws instead of
        // counting.
        assertThrows(IllegalStateException::class.java) { trainingSpent(JSONObject().put("skills", JSONObject().put("Athletik", 3))) }
    }

    /**
     * Wraps a species selection under the current speciesRule, with optional paid skills beside
     * it.
     */
    private fun species(name: String, choices: JSONObject, skills: JSONObject = JSONObject()) = JSONObject().put("skills", skills)
        .put("species_selection", JSONObject().put("rule_version", speciesRule).put("species", name).put("choices", choices))

    @Test fun speciesRulesGrantAskAndBlock() {
        // Without a species selection nothing is granted, asked or blocked.
        assertEquals(SpeciesResult(emptyMap(), emptyList(), emptyList()), speciesResult(JSONObject(), 12))
        // Humans: two free skills; the level-6 expertise is chosen among skills at Übung.
        val human = speciesResult(species("Menschen", JSONObject().put("start_skill", "Athletik").put("level1_skill", "Heimlichkeit").put("level6_expertise", "Athletik")), 6)
        // Athletik gets 2 from the start skill plus the level-6 expertise, and Heimlichkeit gets
        // 1; all three answers are listed as choices.
        assertEquals(mapOf("Athletik" to 2, "Heimlichkeit" to 1), human.skills)
        assertEquals(listOf("start_skill", "level1_skill", "level6_expertise"), human.choices.map { it.key })
        // A stored answer outside the current options grants nothing.
        assertEquals(mapOf("Athletik" to 1), speciesResult(species("Menschen", JSONObject().put("start_skill", "Athletik").put("level1_skill", "Athletik")), 1).skills)
        // Tabaxi with paid expertise in Wahrnehmung: the only alternative is granted without a question.
        val tabaxi = speciesResult(species("Tabaxi", JSONObject(), JSONObject().put("Wahrnehmung", 2)), 6)
        assertEquals(mapOf("Überlebenskunst" to 2), tabaxi.skills)
        assertTrue(tabaxi.choices.isEmpty())
        // A dwarf at level 6 with no choices gets this block message.
        assertEquals(listOf("Handwerksexpertise benötigt belegten Übungsnachweis."), speciesResult(species("Zwerge", JSONObject()), 6).blocked)
    }

    @Test fun hpDevelopmentAddsTwoDiceAndConstitutionForOneStep() {
        // A level-1 Krieger with specialization Hüter, constitution 14 and no training.
        val values = mapOf("class_name" to "Krieger", "specialization" to "Hüter", "constitution" to "14", "level" to "1", "training" to "")
        val created = hpGuide(CharacterDraft(values = values))!!
        // Krieger start on the middle die; KON 14 gives +2; a new character starts from 0.
        assertEquals(HpGuide(10, 2, 0, 1), created)
        // The formula is two ten-sided dice plus the bonus, and total(2) is the lowest roll: 2 + 2
        // = 4.
        assertEquals("2W10 +2", created.formula)
        assertEquals(4, created.total(2))
        // A roll of 1 is below two dice, and 21 is above 2 × 10, so both give null.
        assertNull(created.total(1))
        assertNull(created.total(21))
        // With −3, even the lowest roll of 2 would give −1, and the guide returns null for it.
        assertNull(HpGuide(8, -3, 0, 1).total(2))
        // A saved character adds to its stored maximum, only for exactly one level step.
        val saved = CharacterDraft("c", values + ("level" to "3"), values + mapOf("level" to "2", "hp_max" to "20"))
        // The base is the stored maximum of 20 from the saved level 2, for the step to level 3; a
        // jump to 4 gets no guide.
        assertEquals(HpGuide(10, 2, 20, 3), hpGuide(saved))
        assertNull(hpGuide(saved.copy(values = values + ("level" to "4"))))
        // Armor training raises the die; beyond the d12 there is no guide.
        assertEquals(12, hpGuide(CharacterDraft(values = values + ("training" to "{\"armor_steps\":1}")))!!.sides)
        assertNull(hpGuide(CharacterDraft(values = values + ("training" to "{\"armor_steps\":2}"))))
        assertNull(hpGuide(CharacterDraft(values = values + ("specialization" to "Arkanist"))))
    }

    private val generation = "0f8b1c2e-3d4a-4b5c-8d6e-7f8091a2b3c4"
    /**
     * Four grades with remaining never above maximum, version 3, turn 2 and a short rest without
     * automatic healing make up the valid answer the refusals start from.
     */
    private fun ledger() = JSONObject().put("version", 3).put("generation", generation).put("can_manage", true)
        .put("resources", JSONObject().put("maximum", JSONArray(listOf(4, 3, 2, 0))).put("remaining", JSONArray(listOf(1, 3, 0, 0))).put("blocked_reason", JSONObject.NULL))
        .put("state", JSONObject().put("turn", 2).put("formula", JSONObject.NULL))
        .put("short_rest_information", JSONObject().put("formula", "1W8").put("automatic_healing", false).put("automatic_rolls", false))

    @Test fun resourceLedgerRefusesMalformedAnswersAndCommands() {
        val view = ResourceParser.parse(ledger().toString())
        assertEquals(listOf(1, 3, 0, 0), view.remaining)
        // Automatic healing is off in the answer, and the view reports manual healing.
        assertTrue(view.manualHealing)
        fun refused(change: JSONObject.() -> Unit) = assertThrows(IllegalArgumentException::class.java) { ResourceParser.parse(ledger().apply(change).toString()) }
        // Refused one at a time: version 0, an uppercase generation, three maxima against four
        // remaining counts, 9 remaining against a maximum of 4, and turn −1. A missing can_manage
        // fails earlier as a JSONException.
        refused { put("version", 0) }
        refused { put("generation", generation.uppercase()) }
        refused { getJSONObject("resources").put("maximum", JSONArray(listOf(4, 3, 2))) }
        refused { getJSONObject("resources").put("remaining", JSONArray(listOf(9, 0, 0, 0))) }
        refused { put("state", JSONObject().put("turn", -1).put("formula", JSONObject.NULL)) }
        assertThrows(JSONException::class.java) { ResourceParser.parse(ledger().apply { remove("can_manage") }.toString()) }
        val requestId = "1a2b3c4d-5e6f-4a1b-9c2d-3e4f5a6b7c8d"
        // The command carries the view's generation and version as expected values, together with
        // a confirmation flag.
        val command = JSONObject(ResourceParser.command(view, "short_rest", requestId))
        assertEquals(generation, command.getString("expected_generation"))
        assertEquals(3, command.getInt("expected_version"))
        assertTrue(command.getBoolean("confirmed"))
        // A short rest needs manual healing, a long rest needs can_manage, and heal is not an
        // accepted action.
        assertThrows(IllegalArgumentException::class.java) { ResourceParser.command(view.copy(manualHealing = false), "short_rest", requestId) }
        assertThrows(IllegalArgumentException::class.java) { ResourceParser.command(view.copy(canManage = false), "long_rest", requestId) }
        assertThrows(IllegalArgumentException::class.java) { ResourceParser.command(view, "heal", requestId) }
    }

    /**
     * Keeps load and add as vars, so a test can change the repository's answers between controller
     * calls.
     */
    private class Books(var load: () -> Spellbook, var add: () -> Unit = {}) : SpellRepository {
        override suspend fun load(token: String, target: SpellTarget) = load()
        override suspend fun add(token: String, target: SpellTarget, book: Spellbook, ids: Set<String>, reason: String) = add()
    }

    @Test fun spellbookWritesNeedAReasonAndFailuresMarkUncertainCloseOrExpire() {
        val campaign = UUID.randomUUID().toString()
        val target = SpellTarget(UUID.randomUUID().toString(), "Mira", campaign)
        val open = ability("open", "spell", 1)
        val repo = Books({ Spellbook(target.id, "g", 1, "dm", listOf(1), listOf(open), emptyList()) })
        var expired = 0
        var lost: String? = null
        // The last argument counts session expiries, and onAccessLost receives the campaign id of
        // a book that was closed.
        val controller = SpellController(CoroutineScope(Dispatchers.Unconfined), repo, { "token" }, { expired++ })
        controller.onAccessLost = { lost = it }
        controller.open(target)
        controller.choose("open")
        // A campaign copy is not saved without a reason.
        repo.add = { throw AssertionError("sent without a reason") }
        // add throws if it is reached, so the unchanged selection shows save stopped before
        // writing.
        controller.save()
        assertEquals(setOf("open"), controller.state.value.selected)
        // A failed write leaves the result unclear: the book is dropped and choosing is blocked until a reload.
        repo.add = { throw ApiException(500) }
        // With a reason set, save reaches add this time.
        controller.reason("  Fund im Turm  ")
        controller.save()
        assertTrue(controller.state.value.uncertain)
        assertTrue(controller.state.value.message!!.startsWith("Ergebnis unklar"))
        // The reload's successful load clears the uncertain state again.
        controller.refresh()
        assertFalse(controller.state.value.uncertain)
        // 403 closes the book and revokes the campaign; 401 ends the session.
        repo.load = { throw ApiException(403) }
        controller.refresh()
        assertNull(controller.state.value.target)
        assertEquals(campaign, lost)
        repo.load = { throw ApiException(401) }
        controller.open(target)
        // The one failed open counts as exactly one expiry.
        assertEquals(1, expired)
    }
}

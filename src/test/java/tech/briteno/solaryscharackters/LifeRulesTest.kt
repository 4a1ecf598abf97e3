/*
 * Checks LifeController's rules directly, without an activity, against a fake LifeRepository that
 * records each write and answers reads by path. Each test gets a controller from controller(role),
 * which opens a fixed campaign. The tests then call controller methods and inspect state.value and
 * the writes list. Some tests also render LifeRoute in the compose rule to check whether buttons
 * are enabled. The scope runs on an UnconfinedTestDispatcher and the fake repository never
 * suspends, so launched work has finished by the time a call returns. Tests change failing and
 * sessions mid-test to make writes fail or to shift the paged session list.
 */
package tech.briteno.solaryscharackters

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Rules of the campaign life area, run against an in-memory server answer per path.
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class LifeRulesTest {
    /**
     * A compose rule without an activity, used only by tests that render LifeRoute themselves.
     */
    @get:Rule val compose = createComposeRule()
    /**
     * Unconfined dispatching starts coroutines on the calling thread at once, which lets
     * assertions follow controller calls directly.
     */
    private val scope = CoroutineScope(UnconfinedTestDispatcher(TestCoroutineScheduler()))
    /**
     * Random ids make the asserted paths match only values that came from this fake server.
     */
    private val campaignId = UUID.randomUUID().toString()
    private val me = UUID.randomUUID().toString()
    private val member = UUID.randomUUID().toString()
    private val npc = UUID.randomUUID().toString()

    /**
     * Only detail answers, echoing the id and the given role; every other member throws, so a
     * controller calling one would fail the test.
     */
    private class Campaigns(val role: String) : CampaignRepository {
        override suspend fun list(token: String, offset: Int) = error("unused")
        override suspend fun detail(token: String, id: String) = Campaign(id, "Nordmark", "", role, "2026-01-01T10:00:00Z")
        override suspend fun members(token: String, id: String, offset: Int) = error("unused")
        override suspend fun create(token: String, body: String) = error("unused")
        override suspend fun update(token: String, id: String, body: String) = error("unused")
        override suspend fun join(token: String, code: String) = error("unused")
        override suspend fun rotate(token: String, id: String) = error("unused")
    }

    // Every write is recorded as "METHOD path body" and answered with [failing] when set; reads
    // answer from the path, sessions in pages of 50 from the offset sent.
    private val writes = mutableListOf<String>()
    /**
     * Null lets writes succeed; a number makes every write throw an ApiException with that code.
     */
    private var failing: Int? = null
    /**
     * 52 sessions, s1 to s52: one full page of 50 and two more.
     */
    private var sessions = (1..52).map { "s$it" }
    private val server = object : LifeRepository {
        override suspend fun request(token: String, path: String, body: String?, method: String): String {
            // The write is recorded before the failure is thrown, so a failed attempt still shows
            // up in writes; a success answers with an empty object.
            if (method != "GET") { writes += "$method $path $body"; failing?.let { throw ApiException(it) }; return "{}" }
            return when {
                // Session reads take their offset from after "offset=" and return up to 50 rows
                // from there; offset 50 over s1 to s52 gives s51 and s52.
                path.contains("/records?kind=session") -> JSONArray(sessions.drop(path.substringAfter("offset=").toInt()).take(50).map { JSONObject().put("id", it).put("kind", "session").put("data", JSONObject().put("title", it)) }).toString()
                path == "/auth/me" -> JSONObject().put("id", me).toString()
                // Exactly one contact, so the tests can take the recipient or relation member with
                // single().
                path.contains("/message-contacts") -> JSONArray().put(JSONObject().put("id", member).put("name", "anna")).toString()
                // A single active NPC at version 2, the number the death action must send as
                // expected_version.
                path.contains("/records?kind=npc") -> JSONArray().put(JSONObject().put("id", npc).put("version", 2).put("kind", "npc").put("status", "active").put("data", JSONObject().put("name", "Brom"))).toString()
                else -> "[]"
            }
        }
    }

    /**
     * The token lambda always returns "token". The campaign is opened right away, so the first
     * page of sessions is already loaded when a test starts.
     */
    private fun controller(role: String) = LifeController(scope, server, Campaigns(role), { "token" }, {}, {}).also {
        it.open(Campaign(campaignId, "Nordmark", "", role, "2026-01-01T10:00:00Z"))
    }

    @Test fun recordFieldsAreCheckedBeforeAnyRequest() {
        val life = controller("dm")
        life.edit(true)
        // The rejected forms are an empty list, a duplicate day, a fraction and a list without
        // brackets; each must set the same error.
        listOf("[0]", "[2,2]", "[1.5]", "1,2").forEach {
            life.change("game_days", it)
            life.save()
            assertEquals("Spieltage als eindeutige positive Nummern, z. B. [1,2].", life.state.value.error)
        }
        life.change("game_days", "[1,2]")
        // Rejected dates: a day its month does not have, a date without time, and single-digit day
        // and month.
        listOf("31.02.2026 18:30", "2026-03-01", "1.3.2026 18:30").forEach {
            life.change("date", it)
            life.save()
            assertEquals("Bitte Datum und Uhrzeit als TT.MM.JJJJ HH:MM eingeben.", life.state.value.error)
        }
        // None of the invalid inputs reached the server.
        assertTrue(writes.isEmpty())
        life.change("title", "Die Brücke")
        life.change("date", "01.03.2026 18:30")
        life.save()
        // limit = 3 keeps the JSON body whole even though it may contain spaces.
        val session = writes.single().split(" ", limit = 3)
        assertEquals("POST /campaigns/$campaignId/records/session", "${session[0]} ${session[1]}")
        val data = JSONObject(session[2]).getJSONObject("data")
        assertEquals("[1,2]", data.getJSONArray("game_days").toString())
        // completed is sent as false although the test never set it.
        assertEquals(false, data.getBoolean("completed"))
        // The date is sent in SessionDate.encode form, not as typed.
        assertEquals(SessionDate.encode("01.03.2026 18:30"), data.getString("date"))
        // NPC sheet numbers must be whole numbers; blank ones are left out.
        writes.clear()
        life.section("npc")
        life.edit(true)
        life.change("name", "Brom")
        life.change("strength", "12")
        life.change("hp_max", "zehn")
        life.save()
        assertEquals("Bitte ganze Zahlen eingeben.", life.state.value.error)
        assertTrue(writes.isEmpty())
        // A value of only whitespace counts as blank, so hp_max is left out of the data.
        life.change("hp_max", " ")
        life.save()
        val npcData = JSONObject(writes.single().split(" ", limit = 3)[2]).getJSONObject("data")
        assertEquals(12, npcData.getInt("strength"))
        assertTrue(!npcData.has("hp_max"))
    }

    @Test fun messageDraftsAreKeptAndAnUnclearSendBlocksANewOne() {
        val stored = mutableMapOf<String, String>()
        // This local flag shadows the class field and only makes the draft store fail.
        var failing = false
        val life = controller("player")
        life.attachMessageDrafts(object : MessageDraftStore {
            override fun save(binding: String, payload: String) { if (failing) throw IllegalArgumentException(); stored[binding] = payload }
            override fun restore(binding: String) = stored[binding]
            override fun discard(binding: String) { stored.remove(binding) }
        })
        life.section("messages")
        life.compose()
        life.recipient(life.state.value.members.single())
        life.change("body", "Treffen am Tor")
        // The draft is stored on every change, before anything is sent.
        assertEquals("Treffen am Tor", JSONObject(stored.values.single()).getString("body"))
        life.save()
        assertEquals("POST /campaigns/$campaignId/messages", writes.single().split(" ").take(2).joinToString(" "))
        // A successful send removes the stored draft.
        assertTrue(stored.isEmpty())
        // A draft marked as attempted (a send whose result never came back) blocks compose until discarded.
        life.compose()
        life.change("body", "Noch einmal")
        // Marking the stored draft as attempted imitates a send whose result never came back.
        stored.replaceAll { _, value -> JSONObject(value).put("attempted", true).toString() }
        life.cancel()
        life.compose()
        // With an attempted draft, compose opens no form and sets the error instead.
        assertNull(life.state.value.fields)
        assertTrue(life.state.value.error!!.startsWith("Vorheriges Sendeergebnis unklar."))
        life.discardStoredMessage()
        life.compose()
        // After discarding, compose starts with an empty body.
        assertEquals("", life.state.value.fields?.get("body"))
        // A draft that cannot be kept on the device (e.g. over its size limit) is not sent.
        failing = true
        life.recipient(life.state.value.members.single())
        life.change("body", "x".repeat(70_000))
        assertEquals("Lokale Entwurfssicherung fehlgeschlagen. Vor Verlassen Text sichern.", life.state.value.error)
        life.save()
        // The count is still 1 from the first send: a draft that could not be stored locally is
        // not sent.
        assertEquals(1, writes.size)
    }

    @Test fun relationStageIsAWholeNumberFromMinusFiveToFive() {
        val life = controller("dm")
        life.section("npc")
        // The fake server lists one NPC, so single() selects it.
        life.select(life.state.value.rows.single())
        compose.setContent { LifeRoute(life) }
        val field = compose.onNodeWithText("anna: Stufe −5 bis +5")
        val save = compose.onNodeWithText("Beziehung speichern")
        // The field starts empty, so the typed "6" is the whole value; it is one above the range.
        field.performScrollTo().performTextInput("6")
        save.performScrollTo().assertIsNotEnabled()
        field.performTextReplacement("zwei")
        save.assertIsNotEnabled()
        // A plain hyphen "-5" is accepted as the lower bound.
        field.performTextReplacement("-5")
        save.assertIsEnabled().performClick()
        compose.waitForIdle()
        val put = writes.single().split(" ", limit = 3)
        assertEquals("PUT /campaigns/$campaignId/records/$npc/relations/$member", "${put[0]} ${put[1]}")
        assertEquals(-5, JSONObject(put[2]).getInt("stage"))
    }

    @Test fun aFullPageOffersMoreAndTheNextPageIsAppendedOnce() {
        val life = controller("player")
        // The first page is full, so the controller offers more.
        assertEquals(50, life.state.value.rows.size)
        assertTrue(life.state.value.more)
        // A new row pushes s50 into the second page; the row already shown is kept once, and so is the
        // open row of the first page.
        life.select(life.state.value.rows.first())
        sessions = listOf("s0") + sessions
        life.reload(append = true)
        // After s0 is added in front, offset 50 returns s50, s51 and s52; s50 is already shown, so
        // it appears only once and the list ends at s52.
        assertEquals((1..52).map { "s$it" }, life.state.value.rows.map { it.id })
        assertEquals("s1", life.state.value.selected?.id)
        // The second page had 3 rows, fewer than 50, so nothing more is offered.
        assertEquals(false, life.state.value.more)
        // A plain reload starts again at the first page.
        life.reload()
        // A plain reload reads from offset 0 of the shifted list, so it shows s0 to s49.
        assertEquals((0..49).map { "s$it" }, life.state.value.rows.map { it.id })
        assertTrue(life.state.value.more)
    }

    @Test fun recordActionsSendTheVersionAndAnUnclearOneBlocksFurtherActions() {
        val life = controller("dm")
        life.section("npc")
        life.select(life.state.value.rows.single())
        // The death action is prepared before rendering, so its dialog is open in LifeRoute.
        life.prepare("death")
        compose.setContent { LifeRoute(life) }
        // A death needs a reason before it can be confirmed.
        val confirm = compose.onNodeWithText("Bestätigen und schreiben")
        confirm.assertIsNotEnabled()
        compose.onNodeWithText("Grund").performTextInput("Im Feuer")
        confirm.assertIsEnabled().performClick()
        compose.waitForIdle()
        val death = writes.single().split(" ", limit = 3)
        assertEquals("POST /campaigns/$campaignId/records/$npc/death", "${death[0]} ${death[1]}")
        // The expected version 2 is the NPC's version from the listing.
        JSONObject(death[2]).let { assertEquals(listOf(2, true, "Im Feuer"), listOf(it.getInt("expected_version"), it.getBoolean("confirm"), it.getString("reason"))) }
        // A write without a clear answer (here a stale version) keeps every further action back until a reload succeeds.
        failing = 409
        life.prepare("archive")
        life.confirm()
        // A 409 answer leaves the outcome unclear; the controller keeps the inputs and marks the
        // state as uncertain.
        assertEquals("Serverstand prüfen, bevor du erneut sendest. Eingaben bleiben erhalten.", life.state.value.error)
        assertTrue(life.state.value.uncertain)
        life.prepare("publish")
        // While uncertain, preparing another action sets nothing pending.
        assertNull(life.state.value.pending)
        failing = null
        // Reads are never failed by the fake server, so this reload succeeds and clears the
        // uncertainty.
        life.reload()
        life.prepare("publish")
        assertEquals("publish", life.state.value.pending)
    }
}

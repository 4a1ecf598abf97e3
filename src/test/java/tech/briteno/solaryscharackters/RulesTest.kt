/*
 * Checks three rule sets on their own: registration input, which reports only its first failed
 * rule; the character JSON parser, which refuses lists and details of the wrong shape; and when
 * Session renews an access token. Session is held by the whole process, so every test ends by
 * clearing it.
 */
package tech.briteno.solaryscharackters

import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesTest {
    @After fun endSession() = Session.clear()

    @Test fun registrationRulesReportTheFirstFailure() {
        val good = "correct horse battery"
        assertNull(RegistrationPolicy.validate("Anna_1", good, good))
        // The length message wins over the character rule, so the surrounding spaces are dropped
        // first: " ab " becomes two characters, below the minimum of three.
        assertEquals("Benutzername: 3–50 Zeichen.", RegistrationPolicy.validate(" ab ", good, good))
        assertEquals("Nur Buchstaben, Zahlen, Punkt, Bindestrich und Unterstrich erlaubt.", RegistrationPolicy.validate("an na", good, good))
        assertEquals("Passwort: 15–200 Zeichen.", RegistrationPolicy.validate("anna", "short", "short"))
        assertEquals("Die Passwörter stimmen nicht überein.", RegistrationPolicy.validate("anna", good, "$good!"))
    }

    /**
     * Level is Any so a case can pass a whole or a fractional number where the parser expects an
     * integer.
     */
    private fun character(id: String, level: Any = 1) = JSONObject().put("id", id).put("name", "Mira").put("level", level)
        .put("hp_current", 8).put("hp_max", 10).put("xp_current", 0).put("proficiency_bonus", 2)
        .put("point_buy_total", 27).put("ability_improvement_points", 0).apply {
            listOf("strength", "dexterity", "constitution", "intelligence", "wisdom", "charisma").forEach { put(it, 10).put("${it}_modifier", 0) }
        }

    @Test fun characterParserRefusesMalformedLists() {
        val list = CharacterParser.list("[${character("a")},${character("b", 3.0)}]")
        assertEquals(listOf("a", "b"), list.map { it.id })
        // A level of 3.0 becomes the integer 3, while 1.5, a repeated id in one list and a numeric
        // name are all refused.
        assertEquals(3, list[1].level)
        assertThrows(JSONException::class.java) { CharacterParser.list("[${character("a")},${character("a")}]") }
        assertThrows(JSONException::class.java) { CharacterParser.detail(character("a", 1.5).toString()) }
        assertThrows(JSONException::class.java) { CharacterParser.detail(character("a").put("name", 7).toString()) }
    }

    @Test fun sessionRefreshesOnlyNearExpiry() {
        val now = System.currentTimeMillis() / 1000
        Session.start(Login("old", "r1")) {}
        // The second argument acts as the token's expiry in epoch seconds. Two minutes ahead keeps
        // the token, and ten seconds ahead calls the lambda and returns the new access token. A
        // login without a refresh token throws instead.
        assertEquals("old", Session.accessAt("old", now + 120) { error("no refresh expected") })
        assertEquals("new", Session.accessAt("old", now + 10) { Login("new", "r2") })
        assertEquals("foreign", Session.accessAt("foreign", now) { error("a foreign token never refreshes") })
        Session.start(Login("plain")) {}
        assertThrows(ApiException::class.java) { Session.accessAt("plain", now) { Login("x") } }
    }
}

/*
 * Drives the spellbook and resource screens of a character owned by the signed-in user through
 * MainActivity against a StubServer. It covers opening and reloading the book, marking and
 * confirming spells, the discard check on leaving, and the resource ledger. Each test starts from
 * openCharacter, and spells are found by test tags built from the ability ids in the server's
 * catalog.
 */
package tech.briteno.solaryscharackters

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SpellRoutes
import stubs.StubServer

// Jobs P1-P9 and the overview of P11: the spellbook and resources of a private character, through MainActivity.
@RunWith(RobolectricTestRunner::class)
class SpellJobsTest {
    private val server: StubServer = StandIn.start()

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @After fun stop() { Session.clear(); server.stop() }

    // A signed-in user with one character, its detail open.
    private fun openCharacter(name: String) {
        // The character exists before sign-in so the list already shows it; the detail must show
        // its spellbook entry before a test goes on.
        ownCharacter(StandIn.user(name), "Mira")
        app.signIn(name)
        app.press("Mira")
        app.see("Zauberbuch")
    }

    /**
     * Returns the ability id whose payload name matches; first throws if the catalog holds no such
     * spell.
     */
    private fun spell(name: String) = SpellRoutes.catalog(server).first { it.getJSONObject("payload").getString("name") == name }.getString("ability_id")

    // P1, P2 and the overview (P11's data): the detail shows the action summary, the spellbook opens and reloads.
    @Test fun openAndReloadTheSpellbook() {
        openCharacter("ida")
        app.see("Aktionen: 1 / 1")
        app.tap("Zauberbuch")
        app.see("Fähigkeiten & Zauberbuch")
        // Grade 1 starts with 0 of 4 chosen; grade 2 is listed but still locked.
        app.see("Grad 1 · 0/4 festgelegt")
        app.see("Grad 2 · 0/4 festgelegt · noch gesperrt")
        app.tap("Aktualisieren")
        app.see("Bekannte Einträge: 7")
    }

    // P3, P4 and P7: mark a spell, add it for good, see it chosen, the abilities and their rule details.
    @Test fun markAndAddSpellsForGood() {
        openCharacter("jan")
        app.tap("Zauberbuch")
        app.see("Grad 1 · 0/4 festgelegt")
        // The entry is found by its tag, spell- plus the ability id, and scrolled into view before
        // the click marks it.
        app.onNodeWithTag("spell-${spell("Lichtpfeil")}").performScrollTo().performClick()
        app.see("Vormerkung entfernen")
        // The marked spell is written only after the confirmation dialog, and the grade count then
        // reads 1 of 4.
        app.tap("Auswahl übernehmen")
        app.see("Zauber dauerhaft festlegen?")
        app.press("Bestätigen")
        app.see("Zauber dauerhaft festgelegt.")
        app.see("Grad 1 · 1/4 festgelegt")
        app.see("Festgelegt")
        app.press("Fähigkeiten")
        app.see("Zähigkeit")
        app.onAllNodesWithText("Regeldetails und Originaltext öffnen")[0].performScrollTo().performClick()
        app.see("Regelanzeige · außerhalb der App würfeln")
    }

    // P8: leaving with a pending selection asks first; discarding returns to the character.
    @Test fun leaveWithTheDiscardCheck() {
        openCharacter("kai")
        app.tap("Zauberbuch")
        app.see("Grad 1 · 0/4 festgelegt")
        app.onNodeWithTag("spell-${spell("Funkenflug")}").performScrollTo().performClick()
        app.see("Vormerkung entfernen")
        // Back goes through the activity's dispatcher as the system back key would, so the
        // screen's back handling asks before leaving.
        app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.see("Auswahl verwerfen?")
        app.press("Verwerfen")
        app.see("Handwerk")
        // Handwerk on screen and no spellbook title show the return to the character detail.
        app.onAllNodesWithText("Fähigkeiten & Zauberbuch").assertCountEquals(0)
    }

    // P9: the ledger loads on demand; a confirmed new turn is written and reloaded.
    @Test fun resourceLedgerAndConfirmedTurn() {
        openCharacter("lea")
        app.tap("Zauberbuch")
        app.see("Grad 1 · 0/4 festgelegt")
        app.press("Ressourcen")
        // The ledger loads on demand, so the slot and turn lines appear only after this reload.
        app.tap("Serverstand neu laden")
        app.see("Grad 1: 2 / 2 Slots")
        app.see("Bestätigter eigener Zug: 0")
        // The new turn needs a second confirmation before it is written; the counter then goes
        // from 0 to 1.
        app.tap("Neuen eigenen Zug bestätigen")
        app.press("Bestätigen")
        app.see("Serverstand aktualisiert.")
        app.see("Bestätigter eigener Zug: 1")
    }
}

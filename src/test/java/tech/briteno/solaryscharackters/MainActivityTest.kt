/*
 * Runs MainActivity against a fresh StubServer for the account flows: registration through the
 * form, sign-in with a character created beforehand, and the rejection of a wrong password.
 * Accounts and characters needed only for setup are created directly through BritenoApi, so the UI
 * part of a test starts at the sign-in form. After each test, stop() clears the Session and stops
 * the server.
 */
package tech.briteno.solaryscharackters

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Started with the test instance, before the rule launches the activity.
     */
    private val server: StubServer = StandIn.start()

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @After fun stop() { Session.clear(); server.stop() }

    // S1: a new account through the registration form; the sign-in form gets its name.
    @Test fun registerAnAccount() {
        app.tap("Neues Konto erstellen")
        app.type("Benutzername", "clara")
        app.type("Passwort", "correct horse battery")
        app.type("Passwort wiederholen", "correct horse battery")
        app.tap("Konto erstellen")
        app.see("Konto erstellt. Bitte melde dich an.")
    }

    // S2 and S7: sign in, see the own characters, reload the list.
    @Test fun signInAndSeeMyCharacters() {
        // Setup runs blocking through the API before the UI signs in, so the character exists when
        // the list first loads.
        runBlocking {
            val api = BritenoApi()
            api.register("dora", "correct horse battery")
            val token = api.login("dora", "correct horse battery", false).access
            // The class is the first key of editorClasses and the specialization is the first
            // entry listed for that class, so the draft follows whatever classes the app defines.
            val draft = listOf("name" to "Mira", "hp_current" to "9", "hp_max" to "9", "class_name" to editorClasses.keys.first())
                .fold(CharacterDraft.create()) { d, (k, v) -> d.change(k, v) }
                .let { it.change("specialization", editorClasses.getValue(it.values.getValue("class_name")).first()) }
                .let { listOf("strength" to "15", "dexterity" to "15", "constitution" to "15").fold(it) { d, (k, v) -> d.change(k, v) } }
            // The character is created under the token of the account that signs in below.
            api.createCharacter(token, draft.payload())
        }
        app.signIn("dora", "correct horse battery")
        app.see("Meine Charaktere")
        app.see("Mira", substring = true)
        // The character is still listed after a reload.
        app.tap("Liste aktualisieren")
        app.see("Mira", substring = true)
    }

    @Test fun wrongPasswordShowsTheAppsMessage() {
        runBlocking { BritenoApi().register("emil", "correct horse battery") }
        app.signIn("emil", "wrong horse battery!")
        app.see("Benutzername oder Passwort ist nicht korrekt.")
        // The character list must never appear, so a failed sign-in leaves the user on the form.
        app.onNodeWithText("Meine Charaktere").assertDoesNotExist()
    }
}

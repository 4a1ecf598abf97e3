/*
 * Calls BritenoApi and SessionStore directly, without the UI, against a StubServer. It covers
 * registration, login, listing and creating characters, and how a remembered login is stored and
 * given back per server address. Session is cleared and the server stopped after each test.
 */
package tech.briteno.solaryscharackters

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ShellStandInTest {
    private val server: StubServer = StandIn.start()

    @After fun stop() { Session.clear(); server.stop() }

    // CharactersViewModel's sign-in path: login, then the character list with the same token.
    @Test fun signInAndListCharacters() = runBlocking {
        val api = BritenoApi()
        val password = "correct horse battery"
        assertEquals("anna", api.register("anna", password))
        val session = api.login("anna", password, false)
        assertTrue(api.characters(session.access).isEmpty())
        // The class is set before its specialization, which is taken from that class's options,
        // and the three 15s then fill the point buy.
        val draft = CharacterDraft.create().let { d ->
            listOf("name" to "Mira", "hp_current" to "9", "hp_max" to "9", "class_name" to editorClasses.keys.first())
                .fold(d) { acc, (k, v) -> acc.change(k, v) }
                .let { it.change("specialization", editorClasses.getValue(it.values.getValue("class_name")).first()) }
                .let { listOf("strength" to "15", "dexterity" to "15", "constitution" to "15").fold(it) { acc, (k, v) -> acc.change(k, v) } }
        }
        val created = api.createCharacter(session.access, draft.payload())
        // The list compares equal to the created character, so both parse to the same values.
        assertEquals(listOf(created), api.characters(session.access))
        assertEquals("Mira", api.character(session.access, created.id).name)
    }

    // Remember me: the server hands out a refresh token, the login is kept encrypted on the device
    // and handed back only for the server it was saved for.
    @Test fun rememberedLoginIsKeptForItsServerOnly() = runBlocking {
        val api = BritenoApi()
        api.register("bert", "correct horse battery")
        // With remember set, the login carries a refresh token, and its encoded form is what the
        // store keeps.
        val session = api.login("bert", "correct horse battery", true)
        val store = SessionStore(RuntimeEnvironment.getApplication())
        store.save(BetaEndpoint.current, "bert", session.encoded())
        // The saved name and encoded login come back unchanged, and Login.saved turns that text
        // back into an equal Login.
        assertEquals("bert" to session.encoded(), store.restore(BetaEndpoint.current))
        assertEquals(session, Login.saved(store.restore(BetaEndpoint.current)!!.second))
        // Asking for another address returns null, and afterwards the saved login is gone for its
        // own address too, although the two restores before it had kept it.
        assertNull(store.restore("http://127.0.0.1:1"))
        assertNull(store.restore(BetaEndpoint.current))
    }
}

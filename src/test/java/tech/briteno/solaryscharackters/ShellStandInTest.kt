package tech.briteno.solaryscharackters

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ShellStandInTest {
    private val server: StubServer = StandIn.start()

    @After fun stop() { Session52.clear(); server.stop() }

    // CharactersViewModel's sign-in path: login52, then the character list with the same token.
    @Test fun signInAndListCharacters() = runBlocking {
        val api = BritenoApi()
        val password = "correct horse battery"
        assertEquals("anna", api.register("anna", password))
        val session = api.login52("anna", password, false)
        assertTrue(api.characters(session.access).isEmpty())
        val draft = CharacterDraft.create().let { d ->
            listOf("name" to "Mira", "hp_current" to "9", "hp_max" to "9", "class_name" to editorClasses.keys.first())
                .fold(d) { acc, (k, v) -> acc.change(k, v) }
                .let { it.change("specialization", editorClasses.getValue(it.values.getValue("class_name")).first()) }
                .let { listOf("strength" to "15", "dexterity" to "15", "constitution" to "15").fold(it) { acc, (k, v) -> acc.change(k, v) } }
        }
        val created = api.createCharacter(session.access, draft.payload())
        assertEquals(listOf(created), api.characters(session.access))
        assertEquals("Mira", api.character(session.access, created.id).name)
    }
}

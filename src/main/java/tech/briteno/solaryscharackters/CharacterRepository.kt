/*
 * Declares the suspend backend calls, with character calls taking the token returned by login.
 * Implementations must supply login, characters and character. The other methods wrap login or
 * throw IllegalStateException unless overridden.
 */
package tech.briteno.solaryscharackters

interface CharacterRepository {
    suspend fun login(username: String, password: String): String
    suspend fun login(username: String, password: String, remember: Boolean): Login = Login(login(username, password))
    suspend fun register(username: String, password: String): String { throw IllegalStateException("Registration not implemented") }
    suspend fun characters(token: String): List<BritenoCharacter>
    suspend fun character(token: String, id: String): BritenoCharacter
    suspend fun createCharacter(token: String, payload: String): BritenoCharacter { throw IllegalStateException("Create not implemented") }
    suspend fun updateCharacter(token: String, id: String, payload: String): BritenoCharacter { throw IllegalStateException("Update not implemented") }
}

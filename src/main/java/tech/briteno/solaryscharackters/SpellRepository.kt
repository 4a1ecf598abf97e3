/*
 * Loads a target's spellbook and submits added spell ids with a reason, each call authorized by a
 * token.
 */
package tech.briteno.solaryscharackters

import java.io.IOException
import org.json.JSONException

interface SpellRepository {
    @Throws(IOException::class, JSONException::class)
    suspend fun load(token: String, target: SpellTarget): Spellbook
    @Throws(JSONException::class)
    suspend fun add(token: String, target: SpellTarget, book: Spellbook, ids: Set<String>, reason: String)
}

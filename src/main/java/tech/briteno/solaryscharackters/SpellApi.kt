/*
 * Loads and extends a target's spellbook through BritenoApi as a SpellRepository. load fetches the
 * target's spellbook path, parses it with SpellParser and rejects a book whose target differs from
 * the requested id. add checks the ids and the book's mode, then sends one of three requests: a
 * POST of additions when the target has no campaign, a campaign PATCH, or a proposal change
 * request.
 */
package tech.briteno.solaryscharackters

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class SpellApi(
    private val api: BritenoApi = BritenoApi()
) : SpellRepository {
    override suspend fun load(token: String, target: SpellTarget): Spellbook {
        val book = SpellParser.book(
            api.itemRequest("${target.path()}/spellbook", token)
        )
        require(book.target == target.id)
        return book
    }

    override suspend fun add(
        token: String,
        target: SpellTarget,
        book: Spellbook,
        ids: Set<String>,
        reason: String
    ) {
        require(ids.isNotEmpty() && ids.size <= 16 && book.generation != null)
        require(book.mode != "readonly")
        // Each id is passed through CopyParser.id before the body is built; the returned values
        // are discarded.
        ids.forEach(CopyParser::id)
        val body = JSONObject().put("expected_version", book.version)
        val path: String
        val method: String
        if (target.campaign == null) {
            require(book.mode == "owner")
            body.put("expected_generation", book.generation)
                .put("ability_ids", JSONArray(ids.toList()))
            path = "/spellbook/additions"
            method = "POST"
        } else {
            // After trimming, the reason must be 1 to 2000 characters, so an all-space reason
            // fails.
            require(reason.trim().length in 1..2000)
            require(book.mode in listOf("dm", "proposal"))
            body.put(
                "changes",
                JSONObject()
                    .put("spell_additions", JSONArray(ids.toList()))
                    .put("spell_generation", book.generation)
            ).put("reason", reason.trim())
            if (book.mode == "proposal") {
                body.put("request_id", UUID.randomUUID().toString())
                path = "/change-requests"
                method = "POST"
            } else {
                // An empty suffix sends the PATCH to the target's own path.
                path = ""
                method = "PATCH"
            }
        }
        api.itemRequest("${target.path()}$path", token, body.toString(), method)
    }
}

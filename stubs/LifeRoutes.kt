// Stand-in for the app's backend (not the real server), for tests and the start: a campaign's
// life. The DM keeps session and NPC records with versions (409 on a stale expected_version) and
// publishes, archives or declares them dead (an NPC's death goes into the campaign's death archive,
// CopyRoutes.deaths); members write notes, optionally shared (shared NPC notes reach every member),
// where a note keeps its last released text (shared_body) for members while its author edits the private
// body, until an explicit release replaces it (the note history lists the released versions only),
// private and group messages, and the DM sets NPC relation stages. The NPC catalog starts empty; a test or
// the start fills it through catalog().
package stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId
import stubs.StubServer.Companion.noContent
import stubs.StubServer.Companion.time

object LifeRoutes : StubRoutes {
    private fun <T> list(campaignId: String, server: StubServer, key: String): MutableList<T> {
        @Suppress("UNCHECKED_CAST")
        return CampaignRoutes.campaign(server, campaignId).data.getOrPut(key) { java.util.Collections.synchronizedList(mutableListOf<T>()) } as MutableList<T>
    }

    /** The records (sessions and NPCs) of a campaign: {id, kind, status, version, data}. */
    fun records(server: StubServer, campaignId: String): MutableList<JSONObject> = list(campaignId, server, "life-records")

    /** The ids of the campaign's NPC records. */
    fun npcIds(server: StubServer, campaignId: String) = records(server, campaignId).filter { it.getString("kind") == "npc" }.map { it.getString("id") }

    /** The NPC catalog all campaigns import from: rows {id, kind, data}. */
    @Suppress("UNCHECKED_CAST")
    fun catalog(server: StubServer) = server.data.getOrPut("npc-catalog") { java.util.Collections.synchronizedList(mutableListOf<JSONObject>()) } as MutableList<JSONObject>

    private fun notes(server: StubServer, campaignId: String): MutableList<JSONObject> = list(campaignId, server, "life-notes")
    private fun messages(server: StubServer, campaignId: String): MutableList<JSONObject> = list(campaignId, server, "life-messages")
    private fun groupMessages(server: StubServer, campaignId: String): MutableList<JSONObject> = list(campaignId, server, "life-group-messages")
    private fun relations(server: StubServer, campaignId: String): MutableList<JSONObject> = list(campaignId, server, "life-relations")

    // Pages of 50, as the app's life lists expect.
    private fun page(request: StubServer.Request, items: List<JSONObject>): JSONArray {
        val offset = request.query["offset"]?.toIntOrNull() ?: 0
        val limit = request.query["limit"]?.toIntOrNull() ?: 50
        return JSONArray(items.drop(offset).take(limit))
    }

    private fun record(server: StubServer, campaignId: String, id: String) = records(server, campaignId).firstOrNull { it.getString("id") == id } ?: throw StubServer.Halt(404)

    // Archived records leave the active list; the NPC section is the DM's.
    private fun visible(server: StubServer, campaignId: String, user: StubServer.User, row: JSONObject) =
        row.getString("status") != "archived" && (row.getString("kind") == "session" || CampaignRoutes.role(server, campaignId, user) == "dm")

    // 422 unless the record data holds what its kind needs: a session's title and date, an NPC's name.
    private fun checked(kind: String, data: JSONObject): JSONObject {
        val needed = if (kind == "npc") listOf("name") else listOf("title", "date")
        if (needed.any { data.optString(it).isBlank() }) throw StubServer.Halt(422)
        data.optString("date").takeIf { it.isNotBlank() }?.let { runCatching { java.time.OffsetDateTime.parse(it) }.getOrElse { throw StubServer.Halt(422) } }
        data.optJSONArray("game_days")?.let { days -> if ((0 until days.length()).any { (days.get(it) as? Int ?: 0) < 1 }) throw StubServer.Halt(422) }
        return data
    }

    private fun noteRow(note: JSONObject, user: StubServer.User): JSONObject {
        val mine = note.getString("author_id") == user.id
        val data = JSONObject().put("author_name", note.getString("author_name")).put("can_edit", mine)
        data.put("body", if (mine) note.getString("body") else note.getString("shared_body"))
        if (note.has("shared_body")) data.put("shared_body", note.getString("shared_body"))
        return JSONObject().put("id", note.getString("id")).put("version", note.getInt("version")).put("kind", "note").put("status", if (note.has("shared_body")) "shared" else "private").put("data", data)
    }

    // An explicit release: the text becomes the note's shared_body and a version of its history.
    private fun release(note: JSONObject, text: String) {
        note.put("shared_body", text).getJSONArray("history").put(JSONObject().put("id", newId()).put("version", note.getInt("version")).put("data", JSONObject().put("body", text).put("created_at", time())))
    }

    override fun register(server: StubServer) {
        server.route("GET", "/campaigns/{c}/records") { request ->
            val c = request.param("c")
            val user = CampaignRoutes.member(server, request, c)
            val kind = request.query["kind"].orEmpty()
            json(page(request, records(server, c).toList().filter { it.getString("kind") == kind && visible(server, c, user, it) }))
        }
        server.route("POST", "/campaigns/{c}/records/{kind}") { request ->
            val c = request.param("c")
            CampaignRoutes.dm(server, request, c)
            val kind = request.param("kind").takeIf { it in setOf("session", "npc") } ?: throw StubServer.Halt(404)
            val body = request.json()
            val all = records(server, c)
            // The same request_id creates one record only.
            all.firstOrNull { it.optString("request_id") == body.optString("request_id") && body.has("request_id") }?.let { return@route json(it) }
            val row = JSONObject().put("id", newId()).put("kind", kind).put("status", "active").put("version", 1).put("request_id", body.optString("request_id"))
                .put("data", checked(kind, body.optJSONObject("data") ?: throw StubServer.Halt(422)))
            all += row
            json(row, 201)
        }
        server.route("PATCH", "/campaigns/{c}/records/{r}") { request ->
            val c = request.param("c")
            CampaignRoutes.dm(server, request, c)
            val row = record(server, c, request.param("r"))
            val body = request.json()
            synchronized(row) {
                if (body.optInt("expected_version") != row.getInt("version")) throw StubServer.Halt(409)
                row.put("data", checked(row.getString("kind"), body.optJSONObject("data") ?: throw StubServer.Halt(422))).put("version", row.getInt("version") + 1)
            }
            json(row)
        }
        // publish (an NPC's shown values into the global catalog), archive and death: confirmed
        // actions on the current version of an active record.
        server.route("POST", "/campaigns/{c}/records/{r}/{action}") { request ->
            val c = request.param("c")
            val user = CampaignRoutes.dm(server, request, c)
            val row = record(server, c, request.param("r"))
            val body = request.json()
            val action = request.param("action").takeIf { it in setOf("publish", "archive", "death") } ?: throw StubServer.Halt(404)
            if (!body.optBoolean("confirm") || action != "archive" && row.getString("kind") != "npc" || action == "death" && body.optString("reason").isBlank()) throw StubServer.Halt(422)
            synchronized(row) {
                if (body.optInt("expected_version") != row.getInt("version")) throw StubServer.Halt(409)
                if (row.getString("status") != "active") throw StubServer.Halt(409)
                when (action) {
                    "publish" -> catalog(server) += JSONObject().put("id", newId()).put("kind", "npc").put("status", "published").put("version", 1).put("data", JSONObject(row.getJSONObject("data").toString()))
                    "archive" -> row.put("status", "archived")
                    else -> {
                        row.put("status", "deceased").put("reason", body.getString("reason"))
                        // The archive record as DeathParser reads an NPC's: no copy, no owner (so only the DM sees it), nothing to resurrect.
                        val data = row.getJSONObject("data")
                        JSONObject().put("id", newId()).put("campaign_id", c).put("kind", "npc").put("status", "deceased")
                            .put("copy_id", JSONObject.NULL).put("owner_id", JSONObject.NULL)
                            .put("snapshot", JSONObject().put("name", data.getString("name")).put("description", data.optString("description")))
                            .put("reason", body.getString("reason")).put("declared_by", user.id).put("declared_at", time())
                            .put("resurrected", false).put("subject_version", JSONObject.NULL)
                            .also { CopyRoutes.deaths(server, c)[it.getString("id")] = it }
                    }
                }
                row.put("version", row.getInt("version") + 1)
            }
            json(row)
        }
        server.route("GET", "/campaigns/{c}/records/{r}/notes") { request ->
            val c = request.param("c")
            val user = CampaignRoutes.member(server, request, c)
            val row = record(server, c, request.param("r"))
            if (!visible(server, c, user, row)) throw StubServer.Halt(404)
            json(JSONArray(notes(server, c).toList().filter { it.getString("record_id") == row.getString("id") && (it.getString("author_id") == user.id || it.has("shared_body")) }.map { noteRow(it, user) }))
        }
        server.route("GET", "/campaigns/{c}/records/{r}/note-history") { request ->
            val c = request.param("c")
            val user = CampaignRoutes.member(server, request, c)
            val row = record(server, c, request.param("r"))
            val mine = notes(server, c).toList().filter { it.getString("record_id") == row.getString("id") && it.getString("author_id") == user.id }
            json(JSONArray(mine.flatMap { note -> note.getJSONArray("history").let { h -> (0 until h.length()).map { h.getJSONObject(it) } } }.reversed()))
        }
        server.route("POST", "/campaigns/{c}/records/{r}/notes") { request ->
            val c = request.param("c")
            val user = CampaignRoutes.member(server, request, c)
            val row = record(server, c, request.param("r"))
            if (!visible(server, c, user, row)) throw StubServer.Halt(404)
            val body = request.json()
            val text = body.optString("body").trim()
            // Sharing a note needs an explicit confirmation.
            if (text.isEmpty() || body.optBoolean("publish") && !body.optBoolean("confirm")) throw StubServer.Halt(422)
            val note = JSONObject().put("id", newId()).put("record_id", row.getString("id")).put("author_id", user.id).put("author_name", user.username)
                .put("body", text).put("version", 1).put("history", JSONArray())
            if (body.optBoolean("publish")) release(note, text)
            notes(server, c) += note
            json(noteRow(note, user), 201)
        }
        server.route("PATCH", "/campaigns/{c}/records/{r}/notes/{n}") { request ->
            val c = request.param("c")
            val user = CampaignRoutes.member(server, request, c)
            val note = notes(server, c).firstOrNull { it.getString("id") == request.param("n") && it.getString("author_id") == user.id } ?: throw StubServer.Halt(404)
            val body = request.json()
            val text = body.optString("body").trim()
            if (text.isEmpty() || body.optBoolean("publish") && !body.optBoolean("confirm")) throw StubServer.Halt(422)
            synchronized(note) {
                if (body.optInt("expected_version") != note.getInt("version")) throw StubServer.Halt(409)
                note.put("body", text).put("version", note.getInt("version") + 1)
                // Without a release the members keep the last released text.
                if (body.optBoolean("publish")) release(note, text)
            }
            json(noteRow(note, user))
        }
        server.route("GET", "/campaigns/{c}/records/{r}/relations") { request ->
            val c = request.param("c")
            CampaignRoutes.dm(server, request, c)
            val id = record(server, c, request.param("r")).getString("id")
            json(JSONArray(relations(server, c).toList().filter { it.getString("record_id") == id }.map { JSONObject().put("member_id", it.getString("member_id")).put("stage", it.getInt("stage")).put("version", it.getInt("version")) }))
        }
        server.route("PUT", "/campaigns/{c}/records/{r}/relations/{member}") { request ->
            val c = request.param("c")
            CampaignRoutes.dm(server, request, c)
            val row = record(server, c, request.param("r"))
            val member = request.param("member")
            if (row.getString("kind") != "npc" || CampaignRoutes.members(server, c).none { it.id == member }) throw StubServer.Halt(404)
            val body = request.json()
            val stage = body.opt("stage") as? Int ?: throw StubServer.Halt(422)
            if (stage !in -5..5) throw StubServer.Halt(422)
            val all = relations(server, c)
            synchronized(all) {
                val known = all.firstOrNull { it.getString("record_id") == row.getString("id") && it.getString("member_id") == member }
                if (body.optInt("expected_version") != (known?.getInt("version") ?: 0)) throw StubServer.Halt(409)
                if (known == null) all += JSONObject().put("record_id", row.getString("id")).put("member_id", member).put("stage", stage).put("version", 1)
                else known.put("stage", stage).put("version", known.getInt("version") + 1)
            }
            noContent()
        }
        server.route("GET", "/campaigns/{c}/shared-npc-notes") { request ->
            val c = request.param("c")
            CampaignRoutes.member(server, request, c)
            val shared = notes(server, c).toList().filter { it.has("shared_body") }.groupBy { it.getString("record_id") }
            val rows = shared.mapNotNull { (id, list) ->
                val row = records(server, c).firstOrNull { it.getString("id") == id && it.getString("kind") == "npc" } ?: return@mapNotNull null
                JSONObject().put("id", id).put("kind", "npc").put("data", JSONObject().put("name", row.getJSONObject("data").optString("name")).put("notes", JSONArray(list.map { JSONObject().put("body", it.getString("shared_body")).put("author_name", it.getString("author_name")) })))
            }
            json(JSONArray(rows))
        }
        server.route("GET", "/campaigns/{c}/message-contacts") { request ->
            val c = request.param("c")
            CampaignRoutes.member(server, request, c)
            json(page(request, CampaignRoutes.members(server, c).map { JSONObject().put("id", it.id).put("name", it.username) }))
        }
        server.route("GET", "/campaigns/{c}/messages") { request ->
            val c = request.param("c")
            val user = CampaignRoutes.member(server, request, c)
            val mine = messages(server, c).toList().filter { it.getJSONObject("data").let { d -> d.getString("sender_id") == user.id || d.getString("recipient_id") == user.id } }
            json(page(request, mine.reversed()))
        }
        server.route("POST", "/campaigns/{c}/messages") { request ->
            val c = request.param("c")
            val user = CampaignRoutes.member(server, request, c)
            val body = request.json()
            val recipient = CampaignRoutes.members(server, c).firstOrNull { it.id == body.optString("recipient_id") && it.id != user.id } ?: throw StubServer.Halt(422)
            val text = body.optString("body").trim()
            if (text.isEmpty()) throw StubServer.Halt(422)
            val all = messages(server, c)
            all.firstOrNull { it.optString("request_id") == body.optString("request_id") }?.let { return@route json(it) }
            val row = JSONObject().put("id", newId()).put("kind", "message").put("status", "unread").put("request_id", body.optString("request_id"))
                .put("data", JSONObject().put("sender_id", user.id).put("sender_name", user.username).put("recipient_id", recipient.id).put("recipient_name", recipient.username).put("body", text).put("created_at", time()))
            all += row
            json(row, 201)
        }
        server.route("POST", "/campaigns/{c}/messages/{m}/read") { request ->
            val c = request.param("c")
            val user = CampaignRoutes.member(server, request, c)
            val row = messages(server, c).firstOrNull { it.getString("id") == request.param("m") && it.getJSONObject("data").getString("recipient_id") == user.id } ?: throw StubServer.Halt(404)
            row.put("status", "read")
            json(row)
        }
        server.route("GET", "/campaigns/{c}/group-messages") { request ->
            val c = request.param("c")
            CampaignRoutes.member(server, request, c)
            json(page(request, groupMessages(server, c).toList().reversed()))
        }
        server.route("POST", "/campaigns/{c}/group-messages") { request ->
            val c = request.param("c")
            val user = CampaignRoutes.member(server, request, c)
            val body = request.json()
            val text = body.optString("body").trim()
            if (text.isEmpty() || !body.optBoolean("confirm_campaign_visible")) throw StubServer.Halt(422)
            val all = groupMessages(server, c)
            all.firstOrNull { it.optString("request_id") == body.optString("request_id") }?.let { return@route json(it) }
            val row = JSONObject().put("id", newId()).put("kind", "group").put("status", "sent").put("request_id", body.optString("request_id"))
                .put("data", JSONObject().put("sender_id", user.id).put("sender_name", user.username).put("body", text).put("created_at", time()))
            all += row
            json(row, 201)
        }
        server.route("GET", "/npc-catalog") { request ->
            request.user()
            json(page(request, catalog(server).toList()))
        }
        // Imports a catalog NPC as a new draft NPC record; the same request_id imports once.
        server.route("POST", "/campaigns/{c}/npc-import") { request ->
            val c = request.param("c")
            CampaignRoutes.dm(server, request, c)
            val body = request.json()
            val source = catalog(server).firstOrNull { it.getString("id") == body.optString("revision_id") } ?: throw StubServer.Halt(404)
            val all = records(server, c)
            all.firstOrNull { it.optString("request_id") == body.optString("request_id") }?.let { return@route json(it) }
            val row = JSONObject().put("id", newId()).put("kind", "npc").put("status", "active").put("version", 1).put("request_id", body.optString("request_id"))
                .put("data", JSONObject(source.getJSONObject("data").toString()))
            all += row
            json(row, 201)
        }
    }
}

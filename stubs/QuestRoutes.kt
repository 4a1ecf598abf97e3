// Stand-in for the app's backend (not the real server), for tests and the start: a campaign's
// quests. The DM keeps private drafts with revisions (409 on a stale expected_revision) and
// releases a revision to chosen members; each member then holds a completion row that the member
// reports and the DM confirms or corrects, with its history. NPC links of a draft are kept too.
package stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId
import stubs.StubServer.Companion.time

/** One quest: the DM's draft, the stand each member was given, and the members' completions. */
class StubQuest(val id: String, val campaignId: String) {
    var revision = 1
    val fields = linkedMapOf<String, String>()
    /** The released stand per member id (the fields at release, revision, released_at). */
    val releases = java.util.Collections.synchronizedMap(LinkedHashMap<String, JSONObject>())
    /** The completion row per member id. */
    val completions = ConcurrentHashMap<String, JSONObject>()
    /** The status changes per member id, oldest first. */
    val history = ConcurrentHashMap<String, MutableList<JSONObject>>()
    var linkRevision = 1
    var links = JSONArray()
    val linkHistory = mutableListOf<JSONObject>()
}

object QuestRoutes : StubRoutes {
    val texts = listOf("title", "quest_giver", "description", "objectives", "possible_rewards", "dm_notes")
    private val limits = mapOf("title" to 200, "quest_giver" to 200, "description" to 10000, "objectives" to 5000, "possible_rewards" to 5000, "dm_notes" to 10000)

    @Suppress("UNCHECKED_CAST")
    fun quests(server: StubServer, campaignId: String) =
        CampaignRoutes.campaign(server, campaignId).data.getOrPut("quests") { java.util.Collections.synchronizedMap(LinkedHashMap<String, StubQuest>()) } as MutableMap<String, StubQuest>

    /** The quest [questId] of the campaign; 404 if unknown. */
    fun quest(server: StubServer, campaignId: String, questId: String): StubQuest = quests(server, campaignId)[questId] ?: throw StubServer.Halt(404)

    /** The completion row of [userId], 404 when the quest was never released to that member. */
    fun completion(quest: StubQuest, userId: String): JSONObject = quest.completions[userId] ?: throw StubServer.Halt(404)

    private fun page(request: StubServer.Request, items: List<JSONObject>): JSONArray {
        val offset = request.query["offset"]?.toIntOrNull() ?: 0
        val limit = request.query["limit"]?.toIntOrNull() ?: 50
        return JSONArray(items.drop(offset).take(limit))
    }

    private fun draft(quest: StubQuest) = JSONObject().put("id", quest.id).put("campaign_id", quest.campaignId).put("revision", quest.revision)
        .also { out -> texts.forEach { out.put(it, quest.fields[it].orEmpty()) } }

    // The stand of one member; participants are all members the quest was released to.
    private fun release(server: StubServer, quest: StubQuest, userId: String): JSONObject {
        val stand = quest.releases[userId] ?: throw StubServer.Halt(404)
        val participants = JSONArray(quest.releases.keys.mapNotNull { id -> server.users[id]?.let { JSONObject().put("user_id", id).put("username", it.username) } })
        return JSONObject(stand.toString()).put("user_id", userId).put("recipient_name", server.users[userId]?.username.orEmpty()).put("participants", participants)
    }

    // Copies the sent text keys; 422 for a blank title or a text over its limit.
    private fun apply(quest: StubQuest, body: JSONObject) {
        for (key in texts) if (body.has(key)) quest.fields[key] = (body.get(key) as? String ?: throw StubServer.Halt(422)).trim()
        val title = quest.fields["title"].orEmpty()
        if (title.isEmpty() || limits.any { (key, max) -> quest.fields[key].orEmpty().let { it.codePointCount(0, it.length) > max } }) throw StubServer.Halt(422)
    }

    // 409 unless the sent revision and state version are the row's current ones.
    private fun expect(row: JSONObject, body: JSONObject) {
        if (body.optInt("expected_revision") != row.getInt("revision") || body.optInt("expected_state_version", 1) != row.getInt("state_version")) throw StubServer.Halt(409)
    }

    private fun change(quest: StubQuest, userId: String, row: JSONObject, status: String, reason: String) {
        val old = row.getString("status")
        row.put("status", status).put("state_version", row.getInt("state_version") + 1)
        val now = time()
        when (status) {
            "released" -> row.put("reported_at", JSONObject.NULL).put("confirmed_at", JSONObject.NULL)
            "reported" -> row.put("reported_at", now).put("confirmed_at", JSONObject.NULL)
            "confirmed" -> row.put("confirmed_at", now)
            else -> row.put("confirmed_at", JSONObject.NULL)
        }
        val stand = quest.releases.getValue(userId)
        val snapshot = JSONObject().also { out -> texts.filter { it != "dm_notes" }.forEach { out.put(it, stand.getString(it)) } }
        val entries = quest.history.getOrPut(userId) { mutableListOf() }
        entries += JSONObject().put("version", row.getInt("state_version")).put("cycle", row.getInt("cycle")).put("revision", row.getInt("revision"))
            .put("old_status", old).put("new_status", status).put("reason", reason).put("created_at", now).put("snapshot", snapshot)
    }

    override fun register(server: StubServer) {
        server.route("GET", "/campaigns/{c}/quests/drafts") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            json(page(request, quests(server, request.param("c")).values.toList().map(::draft)))
        }
        server.route("GET", "/campaigns/{c}/quests/released-management") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            val all = quests(server, request.param("c")).values.toList().flatMap { quest -> quest.releases.keys.toList().map { release(server, quest, it) } }
            json(page(request, all))
        }
        server.route("POST", "/campaigns/{c}/quests") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            val quest = StubQuest(newId(), request.param("c"))
            apply(quest, request.json())
            quests(server, quest.campaignId)[quest.id] = quest
            json(draft(quest), 201)
        }
        server.route("GET", "/campaigns/{c}/quests/{q}/draft") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            json(draft(quest(server, request.param("c"), request.param("q"))))
        }
        server.route("PATCH", "/campaigns/{c}/quests/{q}/draft") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            val quest = quest(server, request.param("c"), request.param("q"))
            val body = request.json()
            synchronized(quest) {
                if (body.optInt("expected_revision") != quest.revision) throw StubServer.Halt(409)
                val before = LinkedHashMap(quest.fields)
                runCatching { apply(quest, body) }.onFailure { quest.fields.clear(); quest.fields.putAll(before); throw it }
                if (quest.fields != before) quest.revision += 1
            }
            json(draft(quest))
        }
        server.route("GET", "/campaigns/{c}/quests/{q}/released-management/{m}") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            json(release(server, quest(server, request.param("c"), request.param("q")), request.param("m")))
        }
        server.route("POST", "/campaigns/{c}/quests/{q}/releases") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            val quest = quest(server, request.param("c"), request.param("q"))
            val body = request.json()
            val ids = body.optJSONArray("recipient_ids") ?: throw StubServer.Halt(422)
            val recipients = (0 until ids.length()).map { ids.getString(it) }.distinct()
            val members = CampaignRoutes.members(server, quest.campaignId).map { it.id }
            if (recipients.size !in 1..100 || recipients.any { it !in members }) throw StubServer.Halt(422)
            val receipts = synchronized(quest) {
                if (body.optInt("expected_revision") != quest.revision) throw StubServer.Halt(409)
                val now = time()
                recipients.map { id ->
                    quest.releases[id] = JSONObject().put("quest_id", quest.id).put("campaign_id", quest.campaignId).put("revision", quest.revision).put("released_at", now)
                        .also { out -> texts.filter { it != "dm_notes" }.forEach { out.put(it, quest.fields[it].orEmpty()) } }
                    // A new release starts a new cycle of the member's completion.
                    val cycle = (quest.completions[id]?.getInt("cycle") ?: 0) + 1
                    quest.completions[id] = JSONObject().put("quest_id", quest.id).put("user_id", id).put("revision", quest.revision).put("status", "released")
                        .put("reported_at", JSONObject.NULL).put("confirmed_at", JSONObject.NULL).put("state_version", 1).put("cycle", cycle).put("active", true)
                    JSONObject().put("user_id", id).put("revision", quest.revision).put("released_at", now)
                }
            }
            json(JSONArray(receipts), 201)
        }
        server.route("GET", "/campaigns/{c}/quests/{q}/releases") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            val quest = quest(server, request.param("c"), request.param("q"))
            json(page(request, quest.releases.entries.toList().map { (id, stand) -> JSONObject().put("user_id", id).put("revision", stand.getInt("revision")).put("released_at", stand.getString("released_at")) }))
        }
        server.route("GET", "/campaigns/{c}/quests") { request ->
            val user = CampaignRoutes.member(server, request, request.param("c"))
            json(page(request, quests(server, request.param("c")).values.toList().filter { user.id in it.releases }.map { release(server, it, user.id) }))
        }
        server.route("GET", "/campaigns/{c}/quests/{q}") { request ->
            val user = CampaignRoutes.member(server, request, request.param("c"))
            json(release(server, quest(server, request.param("c"), request.param("q")), user.id))
        }
        server.route("GET", "/campaigns/{c}/quests/{q}/completion") { request ->
            val user = CampaignRoutes.member(server, request, request.param("c"))
            json(completion(quest(server, request.param("c"), request.param("q")), user.id))
        }
        server.route("POST", "/campaigns/{c}/quests/{q}/completion") { request ->
            val user = CampaignRoutes.member(server, request, request.param("c"))
            val quest = quest(server, request.param("c"), request.param("q"))
            val row = completion(quest, user.id)
            synchronized(quest) {
                expect(row, request.json())
                if (row.getString("status") != "released") throw StubServer.Halt(409)
                change(quest, user.id, row, "reported", "")
            }
            json(row)
        }
        server.route("GET", "/campaigns/{c}/quests/{q}/completions") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            json(page(request, quest(server, request.param("c"), request.param("q")).completions.values.toList()))
        }
        server.route("POST", "/campaigns/{c}/quests/{q}/completions/{u}/confirm") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            val quest = quest(server, request.param("c"), request.param("q"))
            val row = completion(quest, request.param("u"))
            synchronized(quest) {
                expect(row, request.json())
                if (row.getString("status") != "reported") throw StubServer.Halt(409)
                change(quest, request.param("u"), row, "confirmed", "")
            }
            json(row)
        }
        server.route("POST", "/campaigns/{c}/quests/{q}/completions/{u}/corrections") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            val quest = quest(server, request.param("c"), request.param("q"))
            val row = completion(quest, request.param("u"))
            val body = request.json()
            val target = body.optString("target_status")
            val reason = body.optString("reason").trim()
            // The targets the app offers: released -> failed/aborted; reported -> released/failed/aborted; else -> released.
            val allowed = when (row.getString("status")) { "released" -> listOf("failed", "aborted"); "reported" -> listOf("released", "failed", "aborted"); else -> listOf("released") }
            if (target !in allowed || reason.length !in 1..2000 || !body.optBoolean("confirmed")) throw StubServer.Halt(422)
            synchronized(quest) {
                expect(row, body)
                // Correcting a confirmed completion blocks its open reward and money offers for good.
                if (row.getString("status") == "confirmed") {
                    RewardRoutes.offers(server).values.filter { it.getString("quest_id") == quest.id && it.getString("member_id") == request.param("u") && it.getString("status") == "offered" }.forEach { it.put("status", "blocked") }
                    MoneyRoutes.offers(server, quest.campaignId).values.filter { it.getString("quest_id") == quest.id && it.getString("owner_id") == request.param("u") && it.getString("status") == "offered" }.forEach { it.put("status", "blocked") }
                }
                change(quest, request.param("u"), row, target, reason)
            }
            json(row)
        }
        server.route("GET", "/campaigns/{c}/quests/{q}/completions/{u}/history") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            val quest = quest(server, request.param("c"), request.param("q"))
            json(page(request, quest.history[request.param("u")].orEmpty()))
        }
        server.route("GET", "/campaigns/{c}/quests/{q}/completion/history") { request ->
            val user = CampaignRoutes.member(server, request, request.param("c"))
            val quest = quest(server, request.param("c"), request.param("q"))
            json(page(request, quest.history[user.id].orEmpty()))
        }

        server.route("GET", "/campaigns/{c}/quests/{q}/npc-links") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            val quest = quest(server, request.param("c"), request.param("q"))
            json(JSONObject().put("revision", quest.linkRevision).put("links", quest.links))
        }
        server.route("PUT", "/campaigns/{c}/quests/{q}/npc-links") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            val quest = quest(server, request.param("c"), request.param("q"))
            val body = request.json()
            val links = body.optJSONArray("links") ?: throw StubServer.Halt(422)
            // Each link names an NPC record of this campaign with a display name, each role once per NPC.
            val npcs = LifeRoutes.npcIds(server, quest.campaignId)
            val named = (0 until links.length()).map { links.optJSONObject(it) ?: throw StubServer.Halt(422) }
            if (named.any { it.optString("record_id") !in npcs || it.optString("display_name").isBlank() } || named.map { it.optString("record_id") + "/" + it.optString("role") }.distinct().size != named.size || !body.optBoolean("confirm")) throw StubServer.Halt(422)
            synchronized(quest) {
                if (body.optInt("expected_revision") != quest.linkRevision) throw StubServer.Halt(409)
                quest.links = links
                quest.linkRevision += 1
                quest.linkHistory += JSONObject().put("revision", quest.linkRevision).put("links", links).put("created_at", time())
            }
            json(JSONObject().put("revision", quest.linkRevision).put("links", quest.links))
        }
        server.route("GET", "/campaigns/{c}/quests/{q}/npc-links/history") { request ->
            CampaignRoutes.dm(server, request, request.param("c"))
            json(JSONArray(quest(server, request.param("c"), request.param("q")).linkHistory.reversed()))
        }
    }
}

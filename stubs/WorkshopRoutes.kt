// Stand-in for the app's backend (not the real server), for tests and the start: the item
// workshop. It keeps each user's private drafts (revisions, finish, publish, discard), the global
// catalog of published versions, uploaded item images and a small fixed set of rule components and
// standard profiles, and answers in the shapes WorkshopParser reads.
package stubs

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json
import stubs.StubServer.Companion.newId

object WorkshopRoutes : StubRoutes {
    /** Published versions by item id: each version is {item_id, version, owner, payload}; every campaign is offered the newest (CampaignItemsRoutes). */
    @Suppress("UNCHECKED_CAST")
    fun catalog(server: StubServer) = server.data.getOrPut("workshop.catalog") { ConcurrentHashMap<String, MutableList<JSONObject>>() } as ConcurrentHashMap<String, MutableList<JSONObject>>

    /** Uploaded images by id: {owner, content_base64, published}. */
    @Suppress("UNCHECKED_CAST")
    fun images(server: StubServer) = server.data.getOrPut("workshop.images") { ConcurrentHashMap<String, JSONObject>() } as ConcurrentHashMap<String, JSONObject>

    @Suppress("UNCHECKED_CAST")
    fun drafts(user: StubServer.User) = user.data.getOrPut("workshop.drafts") { ConcurrentHashMap<String, JSONObject>() } as ConcurrentHashMap<String, JSONObject>

    // Reference data of the builder: one rule component per kind the app knows, and standard profiles
    // (an armour's armor_class is Briteno's number, source_armor_class the source's text beside it).
    private val components = listOf(
        component("6f1c2a5e-0d4b-4c1e-9a55-2f0d8f7c1a01", "weapon_class", JSONObject().put("classification", "Martial")),
        component("6f1c2a5e-0d4b-4c1e-9a55-2f0d8f7c1a02", "material_reference", JSONObject().put("label", "Eisen").put("material_id", "iron").put("processed_unit", "Barren").put("source_text", "Handwerksreferenz")),
    )
    private val profiles = listOf(
        component("6f1c2a5e-0d4b-4c1e-9a55-2f0d8f7c1b01", "standard_equipment", JSONObject().put("name", "Longsword").put("type", "weapon").put("category", "Martial Melee Weapons")
            .put("damage", JSONObject().put("formula", "1d8").put("type", "Slashing")).put("versatile", JSONObject().put("dice_count", 1).put("die_size", 10))
            .put("properties", "Versatile").put("weight_source", "3 lb.").put("price", JSONObject().put("amount", 15).put("currency", "gp"))),
        component("6f1c2a5e-0d4b-4c1e-9a55-2f0d8f7c1b02", "standard_equipment", JSONObject().put("name", "Leather Armor").put("type", "armor").put("category", "Light Armor")
            .put("armor_class", 11).put("briteno_override", "Briteno-Grundprofil").put("source_armor_class", "11 + Dex modifier").put("weight_source", "10 lb.").put("price", JSONObject().put("amount", 10).put("currency", "gp"))),
    )

    private fun component(id: String, kind: String, definition: JSONObject) = JSONObject().put("component_id", id).put("revision", 1)
        .put("definition", JSONObject().put("kind", kind).put("definition", definition).put("source", JSONObject().put("document", "SRD 5.2").put("locator", "Equipment")))

    private fun page(rows: List<JSONObject>, req: StubServer.Request): StubServer.Response {
        val offset = req.query["offset"]?.toIntOrNull() ?: 0
        val limit = req.query["limit"]?.toIntOrNull() ?: 100
        return json(JSONArray(rows.drop(offset).take(limit)))
    }

    private fun draft(req: StubServer.Request, user: StubServer.User = req.user()) = drafts(user)[req.param("id")]?.takeIf { it.getString("status") in setOf("draft", "ready") } ?: throw StubServer.Halt(404)

    // A write names the revision it was made on; another one is a conflict.
    private fun expect(draft: JSONObject, body: JSONObject) { if (body.optInt("expected_revision", -1) != draft.getInt("revision")) throw StubServer.Halt(409) }

    private fun row(version: JSONObject, user: StubServer.User) = JSONObject(version.getJSONObject("payload").toString())
        .put("item_id", version.getString("item_id")).put("version", version.getInt("version")).put("is_owner", version.getString("owner") == user.id)

    // The limits the app checks before sending: name up to 100 code points, description 5000, payload under 60,000 bytes.
    private fun checked(payload: JSONObject?): JSONObject {
        payload ?: throw StubServer.Halt(422)
        if (payload.toString().toByteArray().size >= 60_000) throw StubServer.Halt(413)
        val name = payload.optString("name")
        if (name.codePointCount(0, name.length) > 100 || payload.optString("description").length > 5000) throw StubServer.Halt(422)
        return payload
    }

    override fun register(server: StubServer) {
        server.route("GET", "/items/drafts") { req ->
            page(drafts(req.user()).values.filter { it.getString("status") in setOf("draft", "ready") }.sortedBy { it.getString("created") }, req)
        }
        server.route("POST", "/items/drafts") { req ->
            val body = req.json()
            if (body.optInt("expected_revision", -1) != 0) throw StubServer.Halt(409)
            val stored = JSONObject().put("id", newId()).put("item_id", newId()).put("revision", 1).put("base_version", 0)
                .put("status", "draft").put("payload", checked(body.optJSONObject("payload"))).put("created", StubServer.time())
            drafts(req.user())[stored.getString("id")] = stored
            json(stored, 201)
        }
        server.route("GET", "/items/drafts/{id}") { req -> json(draft(req)) }
        server.route("PUT", "/items/drafts/{id}") { req ->
            val stored = draft(req); val body = req.json(); expect(stored, body)
            // A changed ready item is a draft again until it is finished anew.
            stored.put("payload", checked(body.optJSONObject("payload"))).put("revision", stored.getInt("revision") + 1).put("status", "draft")
            json(stored)
        }
        server.route("POST", "/items/drafts/{id}/validate") { req ->
            val stored = draft(req)
            if (stored.getJSONObject("payload").optString("name").isBlank()) throw StubServer.Halt(422)
            json(JSONObject().put("revision", stored.getInt("revision")).put("payload", stored.getJSONObject("payload")))
        }
        server.route("POST", "/items/drafts/{id}/finish") { req ->
            val user = req.user(); val stored = draft(req, user); val body = req.json(); expect(stored, body)
            if (!body.optBoolean("confirm_finish") || stored.getJSONObject("payload").optString("name").isBlank()) throw StubServer.Halt(422)
            stored.put("status", "ready")
            // The finished item becomes a private template of its owner.
            ItemRoutes.fromDraft(user, stored)
            StubServer.noContent()
        }
        server.route("POST", "/items/drafts/{id}/publish") { req ->
            val user = req.user(); val stored = draft(req, user); val body = req.json(); expect(stored, body)
            val payload = stored.getJSONObject("payload")
            val reason = body.optString("reason").trim()
            if (!body.optBoolean("confirm_publish") || reason.isEmpty() || reason.length > 2000 || payload.optString("name").isBlank()) throw StubServer.Halt(422)
            val image = if (payload.isNull("image_id")) null else payload.getString("image_id")
            if (image != null && !body.optBoolean("confirm_image_publication")) throw StubServer.Halt(422)
            val versions = catalog(server).getOrPut(stored.getString("item_id")) { mutableListOf() }
            synchronized(versions) {
                if (body.optInt("expected_version", -1) != versions.size) throw StubServer.Halt(409)
                versions += JSONObject().put("item_id", stored.getString("item_id")).put("version", versions.size + 1).put("owner", user.id).put("payload", payload).put("reason", reason)
            }
            image?.let { images(server)[it]?.put("published", true) }
            stored.put("status", "published")
            StubServer.noContent()
        }
        server.route("POST", "/items/drafts/{id}/discard") { req ->
            val stored = draft(req); expect(stored, req.json())
            stored.put("status", "discarded")
            StubServer.noContent()
        }
        server.route("GET", "/items/catalog") { req ->
            val user = req.user()
            val q = req.query["q"].orEmpty().trim().lowercase()
            val latest = catalog(server).values.mapNotNull { it.lastOrNull() }
                .filter { q.isEmpty() || it.getJSONObject("payload").optString("name").lowercase().contains(q) }
                .sortedBy { it.getJSONObject("payload").optString("name") }
            page(latest.map { row(it, user) }, req)
        }
        server.route("GET", "/items/catalog/{id}/versions/{v}") { req ->
            val user = req.user()
            val versions = catalog(server)[req.param("id")] ?: throw StubServer.Halt(404)
            json(row(versions.getOrNull((req.param("v").toIntOrNull() ?: 0) - 1) ?: throw StubServer.Halt(404), user))
        }
        server.route("POST", "/items/catalog/{id}/drafts") { req ->
            val user = req.user()
            val versions = catalog(server)[req.param("id")] ?: throw StubServer.Halt(404)
            val latest = versions.last()
            // Only the owner continues an item, and only from its newest version.
            if (latest.getString("owner") != user.id) throw StubServer.Halt(403)
            if (req.json().optInt("expected_version", -1) != latest.getInt("version")) throw StubServer.Halt(409)
            val stored = JSONObject().put("id", newId()).put("item_id", latest.getString("item_id")).put("revision", 1)
                .put("base_version", latest.getInt("version")).put("status", "draft")
                .put("payload", JSONObject(latest.getJSONObject("payload").toString())).put("created", StubServer.time())
            drafts(user)[stored.getString("id")] = stored
            json(stored, 201)
        }
        server.route("GET", "/items/builder/components") { req -> req.user(); page(components, req) }
        server.route("GET", "/items/builder/standard-profiles") { req -> req.user(); json(JSONArray(profiles)) }
        server.route("POST", "/item-images") { req ->
            val user = req.user()
            val bytes = runCatching { Base64.getDecoder().decode(req.json().getString("content_base64")) }.getOrElse { throw StubServer.Halt(422) }
            if (bytes.size > 8 * 1024 * 1024) throw StubServer.Halt(413)
            if (imageType(bytes) == null) throw StubServer.Halt(422)
            val id = newId()
            images(server)[id] = JSONObject().put("owner", user.id).put("content_base64", Base64.getEncoder().encodeToString(bytes)).put("published", false)
            json(JSONObject().put("image_id", id), 201)
        }
        server.route("GET", "/item-images/{id}/content") { req ->
            val user = req.user()
            val image = images(server)[req.param("id")] ?: throw StubServer.Halt(404)
            // Private images are only for their owner until they are published with an item, for the
            // member an item reward showing them was offered to (RewardRoutes), and for who may read a
            // campaign copy whose inventory carries them (CopyRoutes).
            if (image.getString("owner") != user.id && !image.getBoolean("published") && !offered(server, user, req.param("id")) && !copied(server, user, req.param("id"))) throw StubServer.Halt(404)
            json(JSONObject().put("content_base64", image.getString("content_base64")))
        }
    }

    // Whether a reward offered to [user] carries the image [id] in its item snapshot.
    private fun offered(server: StubServer, user: StubServer.User, id: String) = RewardRoutes.offers(server).values.any { offer ->
        offer.getString("member_id") == user.id && offer.optJSONObject("definition_snapshot")?.optString("image_id") == id
    }

    // Whether a campaign copy that [user] may read (the own one, or any as the campaign's DM) carries the image [id] in its inventory.
    private fun copied(server: StubServer, user: StubServer.User, id: String) = CampaignRoutes.campaigns(server).values.any { campaign ->
        val dm = CampaignRoutes.role(server, campaign.id, user) == "dm"
        CopyRoutes.copies(server, campaign.id).values.any { copy ->
            val rows = copy.getJSONObject("data").getJSONArray("inventory")
            (dm || copy.getString("owner_id") == user.id) && (0 until rows.length()).any { rows.getJSONObject(it).optJSONObject("definition_snapshot")?.optJSONObject("payload")?.optString("image_id") == id }
        }
    }

    /** JPEG, PNG or WebP by their leading bytes, else null. */
    fun imageType(bytes: ByteArray): String? {
        fun at(i: Int) = bytes.getOrNull(i)?.toInt()?.and(0xff)
        return when {
            at(0) == 0x89 && at(1) == 0x50 && at(2) == 0x4e && at(3) == 0x47 -> "image/png"
            at(0) == 0xff && at(1) == 0xd8 -> "image/jpeg"
            bytes.size > 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WEBP" -> "image/webp"
            else -> null
        }
    }
}

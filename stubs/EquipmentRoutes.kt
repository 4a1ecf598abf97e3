// Stand-in for the app's backend (not the real server), for tests and the start: the 11 equipment
// slots of a user's own characters. An equipped inventory entry reserves one piece; the preview
// lists the equipped items and never changes base values.
package stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Companion.json

object EquipmentRoutes : StubRoutes {
    val slots = listOf("helmet", "armor", "gloves", "boots", "ring_1", "ring_2", "jewelry_1", "necklace", "weapon_hand", "second_hand", "quiver_ammunition")
    private val labels = listOf("Helm", "Rüstung", "Handschuhe", "Schuhe", "Ring 1", "Ring 2", "Schmuck 1", "Halskette", "Waffenhand", "Zweite Hand", "Köcher-/Munitionsslot")

    /** Slot id → entry id of one character. */
    @Suppress("UNCHECKED_CAST")
    fun equipped(user: StubServer.User, characterId: String) =
        (user.data.getOrPut("equipment") { ConcurrentHashMap<String, ConcurrentHashMap<String, String>>() } as ConcurrentHashMap<String, ConcurrentHashMap<String, String>>)
            .getOrPut(characterId) { ConcurrentHashMap() }

    private fun character(req: StubServer.Request): StubServer.User {
        val user = req.user()
        if (CharacterRoutes.characters(user)[req.param("cid")] == null) throw StubServer.Halt(404)
        return user
    }

    private fun slot(user: StubServer.User, characterId: String, id: String): JSONObject {
        val entry = equipped(user, characterId)[id]?.let { ItemRoutes.entries(user)[it] }
        val out = JSONObject().put("id", id).put("label", labels[slots.indexOf(id)])
        return if (entry == null) out.put("entry_id", JSONObject.NULL).put("reserved_quantity", 0).put("inventory_quantity", JSONObject.NULL).put("available_quantity", JSONObject.NULL)
        else out.put("entry_id", entry.getString("id")).put("reserved_quantity", 1).put("inventory_quantity", entry.getInt("quantity")).put("available_quantity", entry.getInt("quantity") - 1)
    }

    override fun register(server: StubServer) {
        server.route("GET", "/characters/{cid}/equipment") { req ->
            val user = character(req)
            json(JSONArray(slots.map { slot(user, req.param("cid"), it) }))
        }
        server.route("GET", "/characters/{cid}/equipment-preview") { req ->
            character(req)
            // Plain inventory pieces carry no passive bonuses, so nothing is listed.
            json(JSONObject().put("contract", "equipment-preview-47-v1").put("mutates_base_values", false).put("automatic_rolls", false)
                .put("automatic_target_effects", false).put("values", JSONArray()).put("formulas", JSONArray())
                .put("manual", JSONArray()))
        }
        server.route("PUT", "/characters/{cid}/equipment/{slot}") { req ->
            val user = character(req); val cid = req.param("cid"); val id = req.param("slot")
            if (id !in slots) throw StubServer.Halt(404)
            val body = req.json()
            val target = if (body.isNull("entry_id")) null else body.getString("entry_id")
            val expected = if (body.isNull("expected_entry_id")) null else body.getString("expected_entry_id")
            val current = equipped(user, cid)
            // The app names what it saw in the slot; a changed slot or an entry worn elsewhere is a conflict.
            synchronized(current) {
                if (current[id] != expected) throw StubServer.Halt(409)
                if (target != null) {
                    val entry = ItemRoutes.entries(user)[target]?.takeIf { it.getString("character_id") == cid } ?: throw StubServer.Halt(404)
                    if (current.any { (slot, worn) -> slot != id && worn == entry.getString("id") }) throw StubServer.Halt(409)
                    current[id] = target
                } else current.remove(id)
            }
            json(slot(user, cid, id))
        }
    }
}

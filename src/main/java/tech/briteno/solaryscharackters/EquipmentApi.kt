/*
 * Calls the character equipment endpoints through BritenoApi, and rejects any character or entry
 * id that is not a canonical UUID before building a path. Reads go to the preview or list
 * endpoint, and EquipmentParser parses the list. put sends a PUT with the target and expected
 * entry ids, then checks that the returned slot matches the request.
 */
package tech.briteno.solaryscharackters

import java.util.UUID

import org.json.JSONObject

class EquipmentApi(private val api: BritenoApi = BritenoApi()) : EquipmentRepository {
    /**
     * Round-tripping through UUID.toString rejects uppercase or shortened forms that fromString
     * would accept, so only lowercase hyphenated UUIDs pass.
     */
    private fun id(value: String) = value.also { require(UUID.fromString(it).toString() == it) }
    private fun path(character: String) = "/characters/${id(character)}/equipment"

    /**
     * The path becomes /characters/<id>/equipment-preview, and the response text is returned
     * without parsing.
     */
    override suspend fun preview(token: String, characterId: String) =
        api.itemRequest(path(characterId) + "-preview", token)

    override suspend fun slots(token: String, characterId: String) =
        EquipmentParser.slots(api.itemRequest(path(characterId), token))

    override suspend fun put(
        token: String,
        characterId: String,
        slot: String,
        target: String?,
        expected: String?,
    ): EquipmentSlot {
        // slot must be one of the eleven ids in equipmentSlotIds, since it is appended to the URL.
        require(slot in equipmentSlotIds)
        // A null target or expected value is sent as JSON null, and a non-null one must be a
        // canonical UUID.
        target?.let(::id)
        expected?.let(::id)
        val body = JSONObject()
            .put("entry_id", target ?: JSONObject.NULL)
            .put("expected_entry_id", expected ?: JSONObject.NULL)
            .toString()
        val result = EquipmentParser.slot(
            api.itemRequest("${path(characterId)}/$slot", token, body, "PUT"),
        )
        // The response must describe the same slot now holding target, so a null target requires
        // the slot to come back empty.
        require(result.id == slot && result.entryId == target)
        return result
    }
}

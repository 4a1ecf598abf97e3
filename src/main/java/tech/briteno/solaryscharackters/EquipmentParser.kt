/*
 * Parses equipment JSON into EquipmentSlot values and throws on any response that breaks the
 * expected shape. slot checks the id and label against equipmentSlotIds and equipmentSlotLabels by
 * index, along with the entry id's UUID form and the quantity fields. slots runs each array
 * element through slot, then checks the whole set.
 */
package tech.briteno.solaryscharackters

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object EquipmentParser {
    /**
     * A value that org.json did not parse as an Int fails the cast and throws.
     */
    private fun number(json: JSONObject, key: String) =
        json.get(key) as? Int ?: throw IllegalStateException("Invalid equipment quantity")

    fun slot(text: String): EquipmentSlot {
        val json = JSONObject(text)
        val id = json.get("id") as? String ?: throw IllegalStateException("Invalid slot")
        val index = equipmentSlotIds.indexOf(id)
        require(
            index >= 0 &&
                json.get("label") == equipmentSlotLabels[index],
        )
        val entry =
            if (json.get("entry_id") == JSONObject.NULL) {
                null
            } else {
                (json.get("entry_id") as String).also {
                    require(UUID.fromString(it).toString() == it)
                }
            }
        val reserved = number(json, "reserved_quantity")
        val inventory =
            if (json.get("inventory_quantity") == JSONObject.NULL) {
                null
            } else {
                number(json, "inventory_quantity")
            }
        val available =
            if (json.get("available_quantity") == JSONObject.NULL) {
                null
            } else {
                number(json, "available_quantity")
            }
        // An equipped slot reserves exactly one item; an empty slot carries no quantities.
        require(
            entry?.let {
                // For example, inventory 3 requires available 2, while inventory 0 or above one
                // million fails.
                reserved == 1 &&
                    inventory != null &&
                    inventory in 1..1_000_000 &&
                    available == inventory - 1
            } ?: (
                reserved == 0 &&
                    inventory == null &&
                    available == null
            ),
        )
        return EquipmentSlot(id, equipmentSlotLabels[index], entry, reserved, inventory, available)
    }

    fun slots(text: String): List<EquipmentSlot> {
        val array = JSONArray(text)
        // Each element is re-serialised and parsed by slot, so every per-slot check applies.
        val slots = (0 until array.length()).map { slot(array.getJSONObject(it).toString()) }
        // Requiring all eleven ids and exactly 11 elements rules out duplicate, extra or missing
        // slots.
        require(
            slots.map { it.id }.toSet() == equipmentSlotIds.toSet() &&
                slots.size == 11,
        )
        val entries = slots.mapNotNull { it.entryId }
        // The same entry id may not appear in two slots.
        require(entries.distinct().size == entries.size)
        // Returns slots in equipmentSlotIds order, whatever order the response used.
        return equipmentSlotIds.map { id -> slots.single { it.id == id } }
    }
}

package tech.briteno.solaryscharackters

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/** Validates a copy change locally before it is sent to the API. */
data class CopyDraft(
    /** Last loaded copy this draft started from. */
    val original: CampaignCopy,
    /** Character fields currently in the draft. */
    val character: CharacterDraft = CharacterDraft(original.id, original.fields),
    /** Inventory rows currently in the draft. */
    val inventory: List<CopyItem> = original.inventory,
    /** Reason for the change; required. */
    val reason: String = "",
    /** Request id sent with proposals. */
    val requestId: String = UUID.randomUUID().toString()
) {
    /** True if the draft contains changes. */
    val dirty: Boolean get() = character.dirty || inventory != original.inventory

    /** Returns the first validation message, or null when the draft can be saved. */
    fun error(): String? {
        if (reason.trim().length !in 1..2000) {
            return "Bitte eine Begründung mit 1–2000 Zeichen eingeben."
        }
        if (!dirty) return "Noch keine Änderungen."
        if (character.validate().isNotEmpty()) return character.validate().values.first()
        // Quantity must parse, after trimming, to 1..1000000; text like "abc" gives null and
        // fails.
        if (inventory.any {
                it.name.isBlank() || it.name.trim().length > 100 ||
                    it.description.trim().length > 5000 ||
                    it.category.trim().length > 100 ||
                    it.condition.trim().length > 500 ||
                    it.quantity.trim().toIntOrNull() !in 1..1_000_000
            }
        ) return "Inventarangaben prüfen: Name, Textlängen und Menge 1–1000000."
        // Only loaded rows backed by a definition are indexed by id.
        val definitionRows = original.inventory.filter { it.definitionSnapshot != null }.associateBy { it.id }
        if (inventory.any { item ->
                // Rows backed by an item definition must keep their definition data.
                val before = definitionRows[item.id]
                // Existing definition rows may change quantity, condition and slot, but not
                // snapshot, name, description or category.
                if (before != null) {
                    before.definitionSnapshot != item.definitionSnapshot ||
                        before.name != item.name ||
                        before.description != item.description ||
                        before.category != item.category
                } else {
                    // A new or previously plain row may not gain a snapshot.
                    item.definitionSnapshot != null
                }
            }
        ) {
            return "Vergebene Itemdefinitionen bleiben unverändert. " +
                "Nur Menge, Zustand und Zuordnung bearbeiten."
        }
        // Null slots are ignored; two rows on the same slot are rejected.
        if (inventory.mapNotNull { it.slot }.size != inventory.mapNotNull { it.slot }.distinct().size) {
            return "Ein Ausrüstungsslot darf nur einmal belegt sein."
        }
        return null
    }

    /** Serialize the valid draft into optimistic-concurrency API JSON. */
    fun payload(proposal: Boolean): String {
        // Throws IllegalArgumentException unless error() is null.
        require(error() == null)
        val changes = JSONObject(character.payload())
        if (inventory != original.inventory) {
            val rows = JSONArray()
            inventory.forEach { rows.put(it.json()) }
            changes.put("inventory", rows)
            // Format 2 is sent only when the loaded copy already had definition-backed rows.
            if (this.original.inventory.any { it.definitionSnapshot != null }) {
                changes.put("inventory_format", 2)
            }
        }
        return JSONObject()
            .put("expected_version", original.version)
            .put("changes", changes)
            .put("reason", reason.trim()).apply {
                // The id is fixed at construction and kept by copy(), so a resent proposal carries
                // the same request_id.
                if (proposal) put("request_id", requestId)
            }.toString()
    }
}

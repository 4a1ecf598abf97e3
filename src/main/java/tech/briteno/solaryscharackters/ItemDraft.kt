/*
 * Holds the open item form and turns it into checked request JSON. errors validates according to
 * kind, and payload builds the body the server expects for that kind. Callers should send only
 * when errors is empty, because payload parses the quantity without any guard.
 */
package tech.briteno.solaryscharackters

import java.util.UUID
import org.json.JSONObject

/**
 * The open form of the items screen. initial keeps the values the form opened with, and requestId
 * stays the same through copy(), so resending an uncertain ADD is the same request.
 */
data class ItemDraft(
    val kind: ItemFormKind,
    val id: String? = null,
    val itemId: String? = null,
    val values: Map<String, String>,
    val uncertain: Boolean = false,
    val initial: Map<String, String> = values,
    val requestId: String = UUID.randomUUID().toString(),
) {
    /**
     * Compared against the values the form opened with. Typing a change and then undoing it makes
     * the form clean again.
     */
    val dirty get() = values != initial
    /**
     * Counts code points of the trimmed text, so an emoji made of a surrogate pair counts as 1.
     */
    private fun length(key: String) = values[key].orEmpty().trim().let { it.codePointCount(0, it.length) }

    // Length limits count Unicode code points of the trimmed text.
    fun errors(): Map<String, String> {
        // The quantity is parsed for every kind but only checked for ADD and ENTRY. "0" and "1.5"
        // both fail.
        val quantity = values["quantity"].orEmpty().trim().toIntOrNull()
        return buildMap {
        if (kind == ItemFormKind.ITEM) {
            if (length("name") !in 1..100) put("name", "Bitte einen Namen mit 1 bis 100 Zeichen eintragen.")
            if (length("category") > 100) put("category", "Höchstens 100 Zeichen.")
            if (length("description") > 5000) put("description", "Höchstens 5000 Zeichen.")
        } else if (quantity == null || quantity !in 1..1_000_000) {
            put("quantity", "Bitte eine ganze Zahl von 1 bis 1.000.000 eintragen.")
        }
        }
    }

    /**
     * getValue and toInt throw if the quantity is missing or not a number, so payload relies on
     * errors() being empty.
     */
    fun payload(): String = JSONObject().apply {
        fun text(key: String) = put(key, values[key].orEmpty().trim())
        when (kind) {
            ItemFormKind.ITEM -> { text("name"); text("category"); text("description") }
            ItemFormKind.ADD -> {
                // In org.json, putting a null itemId removes the key, so the field is then left
                // out of the body.
                put("item_id", itemId); put("quantity", values.getValue("quantity").trim().toInt())
                text("origin"); text("condition"); text("notes"); put("request_id", requestId)
            }
            ItemFormKind.ENTRY -> { put("quantity", values.getValue("quantity").trim().toInt()); text("condition"); text("notes") }
        }
    }.toString()
}

/*
 * Tracks edits to a campaign's name, description and progression mode against an optional
 * original, validates them and turns only the changed fields into a JSON string.
 */
package tech.briteno.solaryscharackters

import org.json.JSONObject

data class CampaignDraft(val name: String = "", val description: String = "", val original: Campaign? = null, val progressionMode: String = original?.progressionMode ?: "") {
    /**
     * Compares untrimmed text, unlike payload, so added surrounding spaces alone mark the draft
     * dirty.
     */
    val dirty get() = progressionMode != (original?.progressionMode ?: "") || name != (original?.name ?: "") || description != (original?.description ?: "")
    // Length limits count Unicode code points, not UTF-16 units.
    fun errors() = buildMap {
        if (name.isBlank()) put("name", "Bitte einen Namen eintragen.")
        if (name.trim().let { it.codePointCount(0, it.length) } > 150) put("name", "Höchstens 150 Zeichen.")
        if (description.trim().let { it.codePointCount(0, it.length) } > 5000) put("description", "Höchstens 5000 Zeichen.")
    }
    fun payload() = JSONObject().apply {
        // With no original, every field is sent; otherwise only fields that differ after trimming.
        if (original == null || progressionMode != original.progressionMode) put("progression_mode", progressionMode)
        if (original == null || name.trim() != original.name) put("name", name.trim())
        if (original == null || description.trim() != original.description) put("description", description.trim())
    }.toString()
}

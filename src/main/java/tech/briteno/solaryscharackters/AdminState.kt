package tech.briteno.solaryscharackters

import org.json.JSONObject

/**
 * The admin area's screen state. page is "" until a list is loaded, then "support", "sources",
 * "rules", "changes" or "structure". remaining counts the seconds of elevation left.
 */
data class AdminState(
    val visible: Boolean = false,
    val page: String = "",
    val items: List<JSONObject> = emptyList(),
    val notices: List<JSONObject> = emptyList(),
    val impacted: List<JSONObject> = emptyList(),
    val summary: JSONObject? = null,
    val selected: JSONObject? = null,
    val comparison: JSONObject? = null,
    val candidate: JSONObject? = null,
    val permitSecret: String? = null,
    val busy: Boolean = false,
    val status: String? = null,
    val uncertain: Boolean = false,
    val active: Boolean = false,
    val remaining: Long = 0L,
    val identity: String? = null,
    val eligible: Boolean = false,
    val activationAvailable: Boolean = false,
)

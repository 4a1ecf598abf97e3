/*
 * Holds as one immutable value the loaded rows, selection, notes, history and campaign members,
 * together with edit, paging and progress flags.
 */
package tech.briteno.solaryscharackters

/**
 * Every property has a default, so LifeState() is an empty state with section "session" and no
 * campaign.
 */
data class LifeState(
    val campaign: Campaign? = null, val section: String = "session", val rows: List<LifeRow> = emptyList(),
    val selected: LifeRow? = null, val notes: List<LifeRow> = emptyList(), val history: List<LifeRow> = emptyList(),
    val members: List<CampaignMember> = emptyList(), val myId: String = "", val recipient: CampaignMember? = null,
    val fields: Map<String, String>? = null, val dirty: Boolean = false, val noteId: String? = null,
    val noteVersion: Int = 0, val pending: String? = null, val loading: Boolean = false, val saving: Boolean = false,
    val uncertain: Boolean = false, val error: String? = null, val offset: Int = 0, val more: Boolean = false,
    val relations: Map<String, Int> = emptyMap()
)

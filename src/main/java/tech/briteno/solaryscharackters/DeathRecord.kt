/*
 * Immutable death entry; as DeathParser fills it, copy is set only for characters and description
 * only for npcs.
 */
package tech.briteno.solaryscharackters

data class DeathRecord(
    val id: String,
    val campaignId: String,
    val kind: String,
    val name: String,
    val reason: String,
    val declaredBy: String,
    val declaredAt: String,
    val copy: CampaignCopy? = null,
    val description: String = "",
    val resurrected: Boolean = false,
    val subjectVersion: Int? = null,
    val resurrection: String? = null
)

/*
 * An immutable snapshot that the succession panel draws: the campaign, its offer and members, the
 * dialog choices, and the loading, saving and uncertain flags. The defaults describe an empty,
 * idle panel.
 */
package tech.briteno.solaryscharackters

data class SuccessionState(
    val campaign: Campaign? = null,
    val offer: SuccessionOffer? = null,
    val members: List<CampaignMember> = emptyList(),
    val selected: CampaignMember? = null,
    val mandate: Boolean = false,
    val confirmingAccept: Boolean = false,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val uncertain: Boolean = false,
    val message: String? = null,
) {
    /** The panel shows the message as its error. */
    val error: String? get() = message
}

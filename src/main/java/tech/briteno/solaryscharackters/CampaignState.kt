/*
 * Holds one immutable snapshot of the campaign screen, with a default for every field so an empty
 * instance is valid.
 */
package tech.briteno.solaryscharackters

data class CampaignState(
    val membershipAction: MembershipAction? = null,
    val visible: Boolean = false,
    val page: CampaignPage = CampaignPage.LIST,
    val campaigns: List<Campaign> = emptyList(),
    val selected: Campaign? = null,
    val members: List<CampaignMember> = emptyList(),
    val draft: CampaignDraft? = null,
    val joinCode: String = "",
    val invitation: CampaignInvitation? = null,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val uncertain: Boolean = false,
    val more: Boolean = false,
    val offset: Int = 0,
    val error: String? = null,
    val notice: String? = null,
    val errors: Map<String, String> = emptyMap()
) {
    /**
     * Reports only page, loading and saving, keeping lists, drafts, codes and messages out of
     * printed text.
     */
    override fun toString() = "CampaignState(page=$page, loading=$loading, saving=$saving)"
}

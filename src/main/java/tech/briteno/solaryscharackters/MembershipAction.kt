/*
 * Groups a campaign, a nullable member and an integer epoch.
 */
package tech.briteno.solaryscharackters

data class MembershipAction(
    val campaign: Campaign,
    val member: CampaignMember?,
    val epoch: Int,
)

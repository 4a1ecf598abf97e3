/*
 * Plain, non-data class pairing a Campaign with a CampaignInvitation, so it is compared by
 * identity.
 */
package tech.briteno.solaryscharackters

class CreatedCampaign(val campaign: Campaign, val invitation: CampaignInvitation)

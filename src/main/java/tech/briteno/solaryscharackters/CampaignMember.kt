/*
 * Value record for one campaign member; epoch defaults to 0.
 */
package tech.briteno.solaryscharackters

data class CampaignMember(val id: String, val username: String, val role: String, val joinedAt: String, val epoch: Int = 0)

/*
 * Pairs a campaign id with an invitation code; toString hides both.
 */
package tech.briteno.solaryscharackters

class CampaignInvitation(val campaignId: String, val code: String) { override fun toString() = "CampaignInvitation(redacted)" }

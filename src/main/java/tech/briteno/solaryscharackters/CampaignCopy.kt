/*
 * Holds one campaign copy as an immutable value: owner, version, text fields, inventory and
 * permission flags, with defaults for status, wallet and preview.
 */
package tech.briteno.solaryscharackters

data class CampaignCopy(val id: String, val campaignId: String, val ownerId: String, val version: Int, val fields: Map<String, String>, val inventory: List<CopyItem>, val canEdit: Boolean, val canPropose: Boolean, val ownerActive: Boolean, val status: String = "living", val activeAssignment: Boolean = true, val walletCopper: Long = 0, val equipmentPreview: String? = null)

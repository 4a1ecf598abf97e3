/*
 * Groups a campaign's items, copies, wishes, updates and string-keyed names loaded for one user.
 */
package tech.briteno.solaryscharackters

data class CampaignItemsBundle(
    val campaign: Campaign,
    val userId: String,
    val items: List<CatalogItem>,
    val copies: List<CampaignCopy>,
    val wishes: List<ItemWish>,
    val updates: List<CatalogUpdate>,
    val names: Map<String, String>,
)

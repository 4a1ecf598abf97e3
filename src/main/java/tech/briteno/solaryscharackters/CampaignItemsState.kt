/*
 * Immutable snapshot of a campaign, its bundle, form inputs and progress flags, with read-only
 * values derived from those fields.
 */
package tech.briteno.solaryscharackters

data class CampaignItemsState(
    val campaign: Campaign? = null,
    val bundle: CampaignItemsBundle? = null,
    val tab: String = "catalog",
    val amounts: Map<String, String> = emptyMap(),
    val reason: String = "",
    val target: String? = null,
    val pending: CatalogPending? = null,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val uncertain: Boolean = false,
    val message: String? = null,
) {
    val busy get() = loading || saving || uncertain
    /**
     * Null when the bundle is absent, when no copy matches, or when several match, since
     * singleOrNull rejects duplicates.
     */
    val ownLiving get() = bundle?.copies?.filter { it.ownerId == bundle.userId && it.ownerActive && it.activeAssignment && it.status == "living" }?.singleOrNull()
}

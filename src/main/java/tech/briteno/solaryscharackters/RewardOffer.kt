/*
 * Holds one parsed reward offer: its identifiers, quantity, timestamps kept as strings, and flags
 * for accepted and blocked state.
 */
package tech.briteno.solaryscharackters

data class RewardOffer(
    val id: String,
    val questId: String,
    val campaignId: String,
    val revision: Int,
    val name: String,
    val description: String,
    val category: String,
    val quantity: Int,
    val accepted: Boolean,
    val createdAt: String,
    val acceptedAt: String?,
    val blocked: Boolean = false,
    val definitionSnapshot: String? = null,
) {
    /**
     * Prints only the accepted flag, so logs never show ids, names or the snapshot.
     */
    override fun toString(): String = "RewardOffer(accepted=$accepted)"
}

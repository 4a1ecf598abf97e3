package tech.briteno.solaryscharackters

/**
 * The succession state of a campaign. status "pending" means a successor is named and has not yet
 * accepted; canAccept and offerId are set only for the named member.
 */
data class SuccessionOffer(
    val version: Int,
    val status: String,
    val canAccept: Boolean,
    val offerId: String?,
    val name: String?,
    val survives: Boolean,
)

/*
 * Holds one immutable snapshot of the reward flow: visibility, loaded offers, items and
 * characters, the chosen ids, quantity as text, busy flags and messages.
 */
package tech.briteno.solaryscharackters

data class RewardState(
    val visible: Boolean = false,
    val context: RewardContext? = null,
    val offers: List<RewardOffer> = emptyList(),
    val items: List<PrivateItem> = emptyList(),
    val characters: List<BritenoCharacter> = emptyList(),
    val itemId: String? = null,
    val offerId: String? = null,
    val characterId: String? = null,
    val quantity: String = "1",
    val loading: Boolean = false,
    val saving: Boolean = false,
    val ready: Boolean = false,
    val pendingBody: String? = null,
    val error: String? = null,
    val notice: String? = null,
) {
    /**
     * Only the two busy flags appear in the string, so ids, lists, pendingBody, error and notice
     * stay out of logs.
     */
    override fun toString(): String = "RewardState(loading=$loading,saving=$saving)"
}

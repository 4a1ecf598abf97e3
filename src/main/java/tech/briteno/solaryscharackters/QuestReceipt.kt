/*
 * Records one recipient's receipt as user id, revision and release time text.
 */
package tech.briteno.solaryscharackters

data class QuestReceipt(
    val userId: String,
    val revision: Int,
    val releasedAt: String
)

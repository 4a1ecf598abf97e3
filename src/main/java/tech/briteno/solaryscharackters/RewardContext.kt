/*
 * Groups campaign, quest and title with an optional member and revision and cycle counters.
 */
package tech.briteno.solaryscharackters

data class RewardContext(
    val campaign: String,
    val quest: String,
    val title: String,
    val member: String? = null,
    val memberName: String = "",
    val revision: Int = 0,
    val cycle: Int = 1,
)

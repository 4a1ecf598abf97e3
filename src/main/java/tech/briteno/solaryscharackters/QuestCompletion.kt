/*
 * Holds one user's completion record of a quest, with counters defaulting to 1.
 */
package tech.briteno.solaryscharackters

data class QuestCompletion(
    val questId: String,
    val userId: String,
    val revision: Int,
    val status: CompletionStatus,
    val reportedAt: String?,
    val confirmedAt: String?,
    val stateVersion: Int = 1,
    val cycle: Int = 1,
    val active: Boolean = true
) {
    /**
     * Prints only the status, leaving ids and timestamps out.
     */
    override fun toString(): String = "QuestCompletion(status=$status)"
}

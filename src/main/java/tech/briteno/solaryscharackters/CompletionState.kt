/*
 * Holds campaign, quest, history, rows, names and flags as one immutable value; toString prints
 * only loading and saving, leaving all other fields out of printed output.
 */
package tech.briteno.solaryscharackters

data class CompletionState(
    val campaignId: String? = null,
    val questId: String? = null,
    val isDm: Boolean = false,
    val viewedRevision: Int = 0,
    val historyUser: String? = null,
    val history: List<QuestHistory> = emptyList(),
    val rows: List<QuestCompletion> = emptyList(),
    val names: Map<String, String> = emptyMap(),
    val loading: Boolean = false,
    val saving: Boolean = false,
    val ready: Boolean = false,
    val error: String? = null,
) {
    override fun toString(): String = "CompletionState(loading=$loading,saving=$saving)"
}

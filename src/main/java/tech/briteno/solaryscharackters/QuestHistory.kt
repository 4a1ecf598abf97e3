/*
 * Records one status change of a quest, with its reason and a snapshot of field values.
 */
package tech.briteno.solaryscharackters

data class QuestHistory(
    val version: Int,
    val cycle: Int,
    val revision: Int,
    val oldStatus: String,
    val newStatus: String,
    val reason: String,
    val createdAt: String,
    val snapshot: Map<String, String>
)

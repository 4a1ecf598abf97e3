/*
 * Immutable data record of a copy proposal; decisionReason is its only nullable field.
 */
package tech.briteno.solaryscharackters

data class CopyProposal(
    val id: String,
    val author: String,
    val version: Int,
    val changes: String,
    val reason: String,
    val status: String,
    val canApprove: Boolean,
    val decisionReason: String?,
    val created: String
)

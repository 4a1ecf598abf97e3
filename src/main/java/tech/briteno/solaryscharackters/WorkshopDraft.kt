/*
 * Holds one stored workshop draft with its revision and JSON payload.
 */
package tech.briteno.solaryscharackters

data class WorkshopDraft(
    val id: String,
    val itemId: String,
    val revision: Int,
    val base: Int,
    val status: String,
    val payload: String
)

/*
 * Holds a saved quest's fields and revision; toString hides every value.
 */
package tech.briteno.solaryscharackters

class QuestDraft(val id: String, val campaignId: String, val revision: Int, val fields: Map<String, String>) {
    override fun toString(): String = "QuestDraft(redacted)"
}

/*
 * Holds a released quest whose field map must have exactly the label keys other than dm_notes, or
 * construction fails; toString hides every value.
 */
package tech.briteno.solaryscharackters

class QuestRelease(
    val id: String,
    val campaignId: String,
    val revision: Int,
    val fields: Map<String, String>,
    val releasedAt: String,
    val recipientId: String? = null,
    val recipientName: String? = null,
    val participants: String = "[]"
) {
    init {
        require(fields.keys == questLabels.keys - "dm_notes")
    }

    override fun toString(): String = "QuestRelease(redacted)"
}

/*
 * Immutable snapshot of a quest view's state: the page shown, the loaded drafts, releases and
 * members, the draft, release and form being worked on, chosen recipients, busy and access flags,
 * paging offset and messages. Every field has a default, so QuestState() is a hidden, empty list
 * page.
 */
package tech.briteno.solaryscharackters

data class QuestState(
    val visible: Boolean = false,
    val campaign: Campaign? = null,
    val page: QuestPage = QuestPage.LIST,
    val drafts: List<QuestDraft> = emptyList(),
    val releases: List<QuestRelease> = emptyList(),
    val draft: QuestDraft? = null,
    val released: QuestRelease? = null,
    val form: QuestForm? = null,
    val members: List<CampaignMember> = emptyList(),
    val receipts: List<QuestReceipt> = emptyList(),
    val recipients: Set<String> = emptySet(),
    val loading: Boolean = false,
    val saving: Boolean = false,
    val blocked: Boolean = false,
    val denied: Boolean = false,
    val more: Boolean = false,
    val offset: Int = 0,
    val error: String? = null,
    val notice: String? = null,
    val errors: Map<String, String> = emptyMap(),
) {
    // Only a short summary; the full state is too large to log.
    override fun toString() = "QuestState(page=$page, loading=$loading, saving=$saving)"
}

/*
 * Groups Workshop lists, selection, edit text and status flags in one immutable value, so each
 * update makes a new copy; dirty is true only while editing and payload differs from original, and
 * setting original to payload clears it.
 */
package tech.briteno.solaryscharackters

data class WorkshopState(
    val visible: Boolean = false,
    val drafts: List<WorkshopDraft> = emptyList(),
    val items: List<WorkshopItem> = emptyList(),
    val components: List<WorkshopComponent> = emptyList(),
    val draft: WorkshopDraft? = null,
    val editing: Boolean = false,
    val payload: String = "",
    val original: String = "",
    val item: WorkshopItem? = null,
    val previous: WorkshopItem? = null,
    val query: String = "",
    val reason: String = "",
    val preview: String? = null,
    val confirm: String? = null,
    val busy: Boolean = false,
    val uncertain: Boolean = false,
    val message: String? = null
) { val dirty get() = editing && payload != original }

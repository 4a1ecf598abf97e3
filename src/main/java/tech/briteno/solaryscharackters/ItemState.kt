/*
 * Holds one immutable snapshot of an item screen: whether it shows, which page, the character,
 * loaded lists with paging, selections, an edit draft, and status and error messages.
 */
package tech.briteno.solaryscharackters

/**
 * Every field has a default, so ItemState() is a hidden, empty catalog page at offset 0 with no
 * selection.
 */
data class ItemState(
    val visible: Boolean = false,
    val page: ItemPage = ItemPage.CATALOG,
    val characterId: String? = null,
    val characterName: String = "",
    val items: List<PrivateItem> = emptyList(),
    val entries: List<InventoryItem> = emptyList(),
    val selectedItem: PrivateItem? = null,
    val selectedEntry: InventoryItem? = null,
    val draft: ItemDraft? = null,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val hasMore: Boolean = false,
    val offset: Int = 0,
    val error: String? = null,
    val notice: String? = null,
    val errors: Map<String, String> = emptyMap(),
)

/*
 * Immutable state for the character screens: every field has a default, so CharactersState() is
 * the signed-out empty start, and updates go through copy.
 */
package tech.briteno.solaryscharackters

data class CharactersState(
    val editor: CharacterDraft? = null,
    val writeReconciliationRequired: Boolean = false,
    val showRegistration: Boolean = false,
    val message: String? = null,
    val signedIn: Boolean = false,
    val username: String = "",
    val characters: List<BritenoCharacter> = emptyList(),
    val selectedId: String? = null,
    val detail: BritenoCharacter? = null,
    val loading: Boolean = false,
    val error: String? = null,
)

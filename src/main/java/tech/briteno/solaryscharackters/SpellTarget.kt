/*
 * Builds the path for a character, or for its copy inside a campaign when a campaign is set.
 */
package tech.briteno.solaryscharackters

data class SpellTarget(
    val id: String,
    val name: String,
    val campaign: String? = null,
) {
    fun path(): String {
        CopyParser.id(id)
        campaign?.let(CopyParser::id)

        return when (campaign) {
            null -> "/characters/$id"
            else -> "/campaigns/$campaign/character-copies/$id"
        }
    }
}

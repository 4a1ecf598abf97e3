/*
 * Loads the ability-actions view for a target at an offset, and sends a body to a path for that
 * target.
 */
package tech.briteno.solaryscharackters

import org.json.JSONException

interface AbilityActionsRepository {
    @Throws(JSONException::class)
    suspend fun load(
        token: String,
        target: SpellTarget,
        offset: Int,
    ): AbilityActionsView

    suspend fun write(
        token: String,
        target: SpellTarget,
        path: String,
        body: String,
    )
}

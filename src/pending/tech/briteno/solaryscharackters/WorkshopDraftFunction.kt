package tech.briteno.solaryscharackters

import org.json.JSONObject

/**
 * Exposes WorkshopParser.draft as a function value; parse exceptions reach the caller.
 */
private class WorkshopDraftFunction : (JSONObject) -> WorkshopDraft {
    override fun invoke(json: JSONObject) = WorkshopParser.draft(json)
}

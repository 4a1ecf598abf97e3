package tech.briteno.solaryscharackters

import org.json.JSONObject

/**
 * Exposes WorkshopParser.component as a function value; parse exceptions reach the caller.
 */
private class WorkshopComponentFunction1 : (JSONObject) -> WorkshopComponent {
    override fun invoke(json: JSONObject) = WorkshopParser.component(json)
}

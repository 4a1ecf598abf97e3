package tech.briteno.solaryscharackters

import org.json.JSONObject

/**
 * Exposes WorkshopParser.item as a function value; parse exceptions reach the caller.
 */
private class WorkshopItemFunction : (JSONObject) -> WorkshopItem {
    override fun invoke(json: JSONObject) = WorkshopParser.item(json)
}

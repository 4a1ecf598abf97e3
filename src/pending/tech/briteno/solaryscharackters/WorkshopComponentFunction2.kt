package tech.briteno.solaryscharackters

import org.json.JSONObject

/**
 * Function-typed wrapper around WorkshopParser.component; it catches nothing, so errors propagate.
 */
private class WorkshopComponentFunction2 : (JSONObject) -> WorkshopComponent {
    override fun invoke(json: JSONObject) = WorkshopParser.component(json)
}

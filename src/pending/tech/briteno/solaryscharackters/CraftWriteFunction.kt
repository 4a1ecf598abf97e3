package tech.briteno.solaryscharackters

import org.json.JSONObject

/** Reicht einen Schreibvorgang (Schlüssel und JSON-Block) an den CraftController weiter. */
private class CraftWriteFunction(private val receiver: CraftController) : (String, JSONObject) -> Unit {
    /**
     * Forwards the key and JSON block unchanged to the controller's write.
     */
    override fun invoke(key: String, json: JSONObject) {
        receiver.write(key, json)
    }
}

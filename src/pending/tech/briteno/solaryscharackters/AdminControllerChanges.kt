package tech.briteno.solaryscharackters

import java.util.UUID

import org.json.JSONObject

suspend fun AdminController.changes(since: String, offset: Int, token: String, generation: Int) {
    // A non-blank since must parse as a UUID. A blank one drops the filter from both queries.
    since.takeIf { it.isNotBlank() }?.let(UUID::fromString)
    val page = JSONObject(api.call("/rules/changes?offset=$offset${if (since.isBlank()) "" else "&since=$since"}", token, null))
    val changes = page.getJSONArray("items")
    val affected = JSONObject(api.call("/rules/changes/characters?offset=$offset${if (since.isBlank()) "" else "&since=$since"}", token, null))
    // Both lists must report the same rule generation, or changes and affected characters could
    // describe different states.
    if (page.optString("generation") != affected.optString("generation")) throw IllegalStateException("Regelstand während des Ladens geändert. Neu laden.".toString())
    val impacted = affected.getJSONArray("items")
    val notifications = JSONObject(api.call("/rules/notifications", token, null)).getJSONArray("items")
    // All three lists are replaced together, so old and new results never mix.
    accept(generation) { mutable.value = mutable.value.copy(changes = (0 until changes.length()).map { changes.getJSONObject(it) }, notices = (0 until notifications.length()).map { notifications.getJSONObject(it) }, impacted = (0 until impacted.length()).map { impacted.getJSONObject(it) }, summary = page, section = "changes", uncertain = false) }
}

package tech.briteno.solaryscharackters

import java.util.UUID

import org.json.JSONObject

suspend fun AdminController.acknowledgeNotice(id: String, token: String, generation: Int) {
    // Throws on a malformed id before it is put into the request path.
    UUID.fromString(id)
    val response = api.call("/rules/notifications/$id/acknowledge", token, null, JSONObject().put("confirm", true), "POST")
    val item = JSONObject(response)
    accept(generation) {
        // Only the notice with this id is replaced by the server's copy.
        mutable.value = mutable.value.copy(notices = mutable.value.notices.map { if (it.getString("id") == id) item else it }, uncertain = false)
    }
}

package tech.briteno.solaryscharackters

import org.json.JSONObject

suspend fun AdminController.authorize(confirmed: Boolean, token: String, generation: Int) {
    // Throws unless the caller confirmed and the state is not marked uncertain.
    check(confirmed && !mutable.value.uncertain)
    val row = mutable.value.selected ?: return
    check(row.optBoolean("eligible"))
    val body = JSONObject().put("user_id", row.getString("user_id")).put("identity_verified", true).put("confirm", true).put("method", "callback_previously_known_number")
    // Sent only when the row has a non-null value. A JSON null leaves the key out.
    if (!row.isNull("supersede_expired_case_id")) body.put("supersede_expired_case_id", row.getString("supersede_expired_case_id"))
    val issued = JSONObject(api.call("/admin/support/cases/${row.getString("id")}/authorize", token, session, body, "POST"))
    // The one-time secret goes into state, and changes and summary are cleared.
    accept(generation) {
        mutable.value = mutable.value.copy(secret = issued.getString("secret"), notice = "Nur einmal sichtbar, gültig bis ${issued.getString("expires_at")}. Separat sicher übermitteln. Keine Screenshots.", changes = emptyList(), summary = null)
    }
}

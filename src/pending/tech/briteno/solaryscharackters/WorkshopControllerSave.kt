package tech.briteno.solaryscharackters

import org.json.JSONObject

internal suspend fun WorkshopController.saveDraft(
    token: String,
    s: WorkshopState
) {
    val item = JSONObject().put("payload", JSONObject(s.payload))
    val draft = s.draft
    // expected_revision ties the edit to the loaded revision; item_format is 1 when schema_version
    // is absent.
    if (draft != null) item.put("expected_revision", draft.revision)
        .put("item_format", JSONObject(s.payload).optInt("schema_version", 1))
    // With no draft yet, create it with POST; otherwise PATCH the existing draft by id.
    val endpoint = if (draft == null) "/drafts" else "/drafts/${draft.id}"
    val method = if (draft == null) "POST" else "PATCH"
    val saved = WorkshopParser.draft(JSONObject(write(token, endpoint, item, method)))
    mutable.value = state.value.copy(
        draft = saved,
        payload = saved.payload,
        savedPayload = saved.payload,
        message = "Privater Entwurf gespeichert."
    )
    // Reached only after the response parsed, so a thrown write or parse keeps the local copy.
    forgetLocal()
    load(token)
}

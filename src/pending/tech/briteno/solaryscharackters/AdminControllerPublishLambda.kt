package tech.briteno.solaryscharackters

import org.json.JSONObject

/**
 * Publishing needs confirmation, a non-blank reason and no open uncertain result; otherwise check
 * throws before anything is sent.
 */
private fun AdminController.publishLambda(
    confirmed: Boolean,
    reason: String,
): suspend (String, Int) -> Unit = publish@{ token, generation ->
    check(confirmed && reason.isNotBlank() && !mutable.value.uncertain)
    // Without a selected draft and a loaded comparison, nothing is sent.
    val row = mutable.value.selected ?: return@publish
    val comparison = mutable.value.comparison ?: return@publish
    // The expected version and generation let the server reject a publish against a changed state.
    // A missing generation is sent as JSON null.
    api.call(
        path = "/admin/rules/drafts/${row.getString("id")}/publish",
        token = token,
        session = session,
        method = "POST",
        body =
            JSONObject()
                .put("expected_version", row.getInt("version"))
                .put(
                    "expected_generation",
                    comparison.opt("expected_generation") ?: JSONObject.NULL,
                ).put("confirm", true)
                .put("reason", reason),
    )
    accept(generation) {
        mutable.value = mutable.value.copy(
            rows = emptyList(),
            selected = null,
            comparison = null,
            signal = "Neue globale Regelversion ver\u00f6ffentlicht. Katalogansichten neu laden.",
        )
    }
}

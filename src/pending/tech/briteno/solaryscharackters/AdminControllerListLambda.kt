package tech.briteno.solaryscharackters

import org.json.JSONArray

/**
 * Only these three pages are accepted; any other value fails require before a request is made. The
 * block receives the session token and the generation captured at start.
 */
private fun AdminController.listLambda(
    page: String,
    offset: Int,
): suspend (String, Int) -> Unit = { token, generation ->
    require(
        page == "support" ||
            page == "rules" ||
            page == "sources",
    )
    val path =
        when (page) {
            "support" -> "/admin/support/cases"
            "sources" -> "/admin/rules/source-candidates"
            else -> "/admin/rules/drafts"
        }
    val body = api.call("$path?offset=$offset", token, session)
    val array = JSONArray(body)
    val rows = List(array.length()) { position -> array.getJSONObject(position) }
    accept(generation) {
        // A page load resets detail, selection and comparison and clears uncertain, which is what
        // allows publishing again.
        mutable.value = mutable.value.copy(
            page = page,
            rows = rows,
            detail = null,
            selected = null,
            comparison = null,
            uncertain = false,
        )
    }
}

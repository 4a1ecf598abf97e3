/*
 * Builds, checks and renders workshop item payloads as JSON strings, and maps refused requests to
 * German messages. workshopPayload produces the string that workshopValid checks for field lengths
 * and total size. workshopDescription turns a stored payload into German text, using
 * workshopDefinition for component details.
 */
package tech.briteno.solaryscharackters

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

fun workshopPayload(
    name: String,
    description: String,
    category: String,
    refs: List<String>
): String {
    val payload = JSONObject()
        .put("name", name.trim())
        .put("description", description.trim())
        .put("category", category.trim())
    // Without refs the payload carries no schema_version or components; each ref must be a JSON
    // object string, or the JSONObject constructor throws.
    if (refs.isNotEmpty()) {
        payload.put("schema_version", 2)
        payload.put(
            "components",
            JSONArray().also { arr ->
                refs.forEach { arr.put(JSONObject(it)) }
            }
        )
    }
    return payload.toString()
}

fun workshopValid(payload: String): Boolean {
    return try {
        val item = JSONObject(payload)
        // Schema versions 3 and 4 allow an empty name.
        val editable = item.optInt("schema_version") in setOf(3, 4)
        // Counts code points, not UTF-16 chars, so an emoji stored as a surrogate pair counts
        // once: "a😀" has length 3 but 2 code points.
        val nameLength = item.getString("name").codePointCount(0, item.getString("name").length)
        // The name must have 1 to 100 code points, or 0 to 100 for editable schemas, and the whole
        // payload must stay below 60,000 UTF-8 bytes.
        nameLength in (if (editable) 0 else 1)..100 &&
                item.getString("description").codePointCount(0, item.getString("description").length) <= 5000 &&
                item.getString("category").codePointCount(0, item.getString("category").length) <= 100 &&
                payload.toByteArray(Charsets.UTF_8).size < 60_000
    } catch (_: Throwable) {
        // Malformed JSON or a missing name, description or category ends up here as invalid.
        false
    }
}

fun workshopDescription(payload: String): String {
    val item = JSONObject(payload)
    val value = StringBuilder()
    value.appendLine(item.optString("name"))
    value.appendLine(item.optString("description"))
    value.appendLine("Kategorie: ${item.optString("category")}")
    // A payload without components, such as one built from empty refs, skips the loop.
    val components = item.optJSONArray("components") ?: JSONArray()
    for (position in 0 until components.length()) {
        val ref = components.getJSONObject(position)
        value.appendLine("Bausteinrevision ${ref.getInt("revision")}")
        val definition = ref.optJSONObject("definition")
        // With both a definition and an effective profile, the adjusted profile is shown and
        // continue skips the stored-reference line; otherwise that line is added.
        if (definition != null) {
            value.appendLine(workshopDefinition(definition))
            val profile = ref.optJSONObject("effective_profile")
            if (profile != null) {
                value.appendLine("Angepasster Stand:\n${standardProfileDescription(profile)}")
                continue
            }
        }
        value.appendLine("Gespeicherte Referenz: ${ref.getString("component_id")}")
    }
    if (item.optInt("schema_version") in setOf(3, 4)) {
        value.appendLine(forgeDescription(item))
    }
    value.append("Strukturiert gespeichert, keine automatische Regelberechnung.")
    return value.toString()
}

fun workshopDefinition(component: JSONObject): String {
    val d = component.getJSONObject("definition")
    // The source line is appended to every branch, including unknown kinds, so a missing source
    // object throws even then.
    return when (component.getString("kind")) {
        "material_reference" -> buildString {
            appendLine("Material: ${d.getString("label")} (${d.getString("material_id")})")
            appendLine("Verarbeitete Einheit: ${d.getString("processed_unit")}")
            append(d.getString("source_text"))
        }
        "armor_category" -> "Rüstungskategorie: ${d.getString("classification")}"
        "weapon_class" -> "Waffenklasse: ${d.getString("classification")}"
        "standard_equipment" -> standardProfileDescription(d)
        "shield_profile" -> buildString {
            // Any size other than "small" is shown as large.
            appendLine("Schildprofil: ${if (d.getString("size") == "small") "klein" else "groß"}")
            append("Hinterlegter Rüstungswert: ${d.getInt("armor_bonus")} (keine automatische Berechnung)")
        }
        else -> "Unbekannter Bausteintyp – nicht bearbeitbar"
    } + "\nQuelle: ${component.getJSONObject("source").getString("document")} · ${component.getJSONObject("source").getString("locator")}"
}

/**
 * Form-encodes with UTF-8, so a space becomes "+".
 */
fun workshopQuery(q: String): String = URLEncoder.encode(q, "UTF-8")

/**
 * The German message for a refused workshop request.
 */
fun workshopError(status: Int): String = when (status) {
    // Refusal and absence share one message, and any unlisted status falls to the generic server
    // error.
    403, 404 -> "Dieser Entwurf oder Gegenstand ist nicht verfügbar. Liste neu laden."
    409 -> "Der Serverstand wurde inzwischen geändert. Neu laden und mit deinen Eingaben vergleichen."
    413 -> "Der Entwurf ist zu groß. Angaben kürzen und erneut speichern."
    422 -> "Die Angaben wurden abgelehnt. Bitte die Felder prüfen."
    429 -> "Zu viele Anfragen. Bitte später erneut versuchen."
    else -> "Serverfehler. Eingaben bleiben erhalten; später erneut versuchen."
}

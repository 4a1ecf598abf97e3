/*
 * Turns a JSON payload into an AbilityActionsView of ability options and recorded action entries,
 * and builds JSON bodies for requesting an ability or deciding on an entry. parse reads the root
 * and builds every option and every entry snapshot through option. It renders each entry's result
 * and history revisions through outcome. request and decision take a view from parse plus one of
 * its options or entries, check permissions and state, and copy the view's generation and version
 * numbers into the body as expected values. status maps the five known status strings to German
 * labels.
 */
package tech.briteno.solaryscharackters

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object AbilityActionsParser {
    fun parse(raw: String): AbilityActionsView {
        val root = JSONObject(raw)
        val optionArray = root.getJSONArray("options")
        val entryArray = root.getJSONArray("entries")
        // isNull is true for a missing key or JSON null, so takeUnless yields null and generation
        // stays null; request then refuses to build a body.
        val generation = root.takeUnless { it.isNull("generation") }
            ?.getString("generation")?.let(CopyParser::id)
        val copyVersion = root.getInt("copy_version")
        require(copyVersion > 0)
        val resourceVersion = root.getInt("resource_version")
        require(resourceVersion > 0)
        val healingEnabled = root.optBoolean("manual_healing", false)
        // Both permissions are forced off unless manual_healing is true, and a missing
        // manual_healing counts as false, so can_request true without it still gives canRequest
        // false.
        val canRequest = root.getBoolean("can_request") && healingEnabled
        val canDecide = root.getBoolean("can_decide") && healingEnabled
        val options = (0 until optionArray.length()).map {
            val item = optionArray.getJSONObject(it)
            option(
                item.getString("ability_id"),
                item.getJSONObject("payload"),
                item.getJSONObject("profile"),
                item.optJSONObject("rule_information"),
            )
        }
        val entries = (0 until entryArray.length()).map {
            val entry = entryArray.getJSONObject(it)
            val snapshot = entry.getJSONObject("snapshot")
            val history = entry.getJSONArray("history")
            val status = entry.getString("status")
            // Any other status throws IllegalArgumentException, so one unknown entry status fails
            // the whole parse even though status() has a fallback label.
            require(status in listOf("pending", "rejected", "started", "executed", "interrupted"))
            val id = CopyParser.id(entry.getString("id"))
            val version = entry.getInt("version")
            require(version > 0)
            AbilityActionEntry(
                id = id,
                version = version,
                status = status,
                option = option(
                    snapshot.getString("ability_id"),
                    snapshot.getJSONObject("payload"),
                    snapshot.getJSONObject("profile"),
                    snapshot.optJSONObject("rule_information"),
                ),
                note = entry.getString("note"),
                outcome = outcome(entry.getJSONObject("result")),
                history = (0 until history.length()).map { index ->
                    val revision = history.getJSONObject(index)
                    // Each history line is "created_at · reason", a newline, then the outcome
                    // text; a missing reason contributes an empty string through optString.
                    revision.getString("created_at") + " · " +
                        revision.getJSONObject("result").optString("reason") + "\n" +
                        outcome(revision.getJSONObject("result"))
                },
            )
        }
        // A negative offset fails the parse only after all options and entries are already built.
        val offset = root.getInt("offset"); require(offset >= 0)
        return AbilityActionsView(
            generation, copyVersion, resourceVersion,
            canRequest,
            canDecide, options, entries, offset,
        )
    }

    fun request(v: AbilityActionsView, o: AbilityOption, note: String): String {
        // The note is checked after trimming, so whitespace-only notes are rejected; the option
        // must match one in the view by id.
        require(
            v.canRequest && v.generation != null &&
                v.options.any { it.id == o.id } && note.trim().isNotEmpty(),
        )
        return JSONObject()
            .put("request_id", UUID.randomUUID().toString())
            .put("ability_id", o.id)
            .put("expected_generation", v.generation)
            .put("expected_copy_version", v.copyVersion)
            .put("target_mode", if (o.healing) "self" else "manual")
            .put("note", note.trim())
            .toString()
    }

    fun decision(
        v: AbilityActionsView,
        e: AbilityActionEntry,
        decision: String,
        note: String,
    ): String {
        // Only two pairs pass: pending with approve or reject, started with complete or interrupt;
        // any other combination throws, as does a missing decide permission.
        require(
            v.canDecide && note.trim().isNotEmpty() &&
                (
                    e.status == "pending" && decision in listOf("approve", "reject") ||
                        e.status == "started" && decision in listOf("complete", "interrupt")
                    ),
        )
        return JSONObject()
            .put("expected_version", e.version)
            .put("expected_resource_version", v.resourceVersion)
            .put("decision", decision)
            .put("confirmed", true)
            .put("prerequisites_confirmed", decision != "reject")
            .put("reason", note.trim())
            .toString()
    }

    fun status(value: String): String = when (value) {
        "pending" -> "Ausstehender Antrag"
        "rejected" -> "Abgelehnt – keine Wirkung"
        "started" -> "Bestätigt – Formel läuft"
        "executed" -> "Bestätigt und verarbeitet"
        "interrupted" -> "Formel unterbrochen"
        else -> "Unbekannter Status"
    }

    fun option(
        id: String,
        p: JSONObject,
        profile: JSONObject,
        info: JSONObject? = null,
    ): AbilityOption {
        // The cost object is read even for formula abilities, so the profile must contain it in
        // every case.
        val cost = profile.getJSONObject("cost")
        // A missing or null grade gives "kein Slot"; grade 3 gives "Slot Grad 3".
        val slot = if (profile.isNull("grade"))
            "kein Slot" else "Slot Grad ${profile.getInt("grade")}"
        val formula = profile.getBoolean("formula")
        val fields = p.getJSONObject("fields")
        val relevant = listOf(
            "action_cost", "resource", "duration", "material",
            "range_area", "attack_save", "damage_healing", "effect", "rule_note",
        )
        // Field keys outside the relevant list are dropped; each kept field must be an object with
        // a text string or getJSONObject/getString throws.
        val lines = fields.keys().asSequence().filter { it in relevant }
            .map { fields.getJSONObject(it).getString("text") }.toList()
        val upgrades = p.getJSONArray("upgrades")
        // An upgrade with level 5 and rule text "X" becomes "Ab Level 5: X", appended after the
        // field lines.
        val upgradeLines = (0 until upgrades.length()).map {
            val item = upgrades.getJSONObject(it)
            "Ab Level ${item.getInt("level")}: " +
                item.getJSONObject("rule").getString("text")
        }
        return AbilityOption(
            id = CopyParser.id(id),
            name = p.getString("name"),
            description = (lines + upgradeLines).joinToString("\n"),
            healing = profile.getString("effect_mode") == "hp_healing",
            formula = formula,
            costs = if (formula) "Formel: zwei eigene Züge · $slot beim Beginn"
            else "${cost.getInt("actions")} Aktion(en), ${cost.getInt("bonus")} Bonusaktion, " +
                "${cost.getInt("reaction")} Reaktion · $slot",
            healingFormula = info?.optString("formula", "Nicht festgelegt") ?: "Nicht festgelegt",
        )
    }

    /**
     * A missing effect_mode gives an empty string from optString and lands in the else branch,
     * which returns the reason or an empty string.
     */
    fun outcome(result: JSONObject): String = when (result.optString("effect_mode")) {
        "manual" -> "Kosten verarbeitet. Wirkung weiterhin manuell durch den DM."
        "manual_healing" -> {
            // optString without a fallback returns an empty string for a missing formula, so
            // "Nicht festgelegt" appears only when rule_information itself is absent.
            val formula = result.optJSONObject("rule_information")
                ?.optString("formula") ?: "Nicht festgelegt"
            "Kosten bestätigt; keine TP geändert. Außerhalb der App würfeln: $formula. " +
                "Tatsächliche TP im Charakterbogen erfassen."
        }
        "hp_healing" ->
            "Historischer Heilungsbeleg – TP der eigenen Kampagnenkopie: " +
                "${result.getInt("hp_before")} → ${result.getInt("hp_after")}"
        "formula_started" -> "Formel begonnen; Startversion bleibt gebunden."
        "no_refund" -> "Formel unterbrochen; keine Sloterstattung."
        else -> result.optString("reason")
    }
}

package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.Ice
import tech.briteno.solaryscharackters.ui.theme.Muted

// Panel body for one crafting project: recipe header, material shares, work time and the
// actions that fit the project's status.
@Composable
private fun ColumnScope.craftRouteSnapshotPanel(
    snap: JSONObject,
    p: JSONObject,
    d: JSONObject,
    target: CraftTarget,
    canWrite: Boolean,
    stateDelegate: State<CraftState>,
    pendingDelegate: MutableState<Boolean>
) {
    // Reading through the delegate makes this panel recompose when the CraftState changes.
    val state by stateDelegate

    // The panel requires recipe.name, formula and dc; getString and getInt throw JSONException
    // when a key is missing.
    Text(snap.getJSONObject("recipe").getString("name"), style = MaterialTheme.typography.titleLarge)
    Text(
        "${snap.getString("formula")} gegen DC ${snap.getInt("dc")} · ${when (p.getString("status")) {
            "planned" -> "Geplant"; "succeeded" -> "Erfolgreich"; "failed" -> "Fehlgeschlagen"
            "paused" -> "Unterbrochen"; "cancelled" -> "Aufgegeben (unverbrauchte Reservierung freigegeben)"; else -> "Unbekannt"
        }}",
        color = Ice
    )
    Text(
        "Arbeitszeit: ${snap.getJSONObject("recipe").getString("time")}. Keine automatische Wirkung aus Materialtexten.",
        color = Muted
    )
    // Without "material_shares" no material section is shown.
    snap.optJSONArray("material_shares")?.objects()?.forEach { share ->
        Text("Materialanteile · ${share.getString("component")}", style = MaterialTheme.typography.titleSmall)
        // Shares whose source units are not comparable are not converted.
        if (share.getString("status") != "comparable_source_units") {
            Text("Einheiten nicht vergleichbar. Keine automatische Umrechnung.")
        } else {
            share.getJSONArray("materials").objects().forEach { material ->
                val band = when (material.getString("band")) {
                    "primary" -> "Hauptprägung"; "secondary" -> "Nebenprägung"; "trace" -> "Spur"
                    else -> "Materialidentität"
                }
                Text("${material.getString("name")}: ${material.getInt("quantity")}/${material.getInt("total")} – $band")
                Text(material.optString("property_text"), color = Muted)
            }
        }
        Text("Beschreibende Quellenangaben; keine automatisch gebuchten Materialeffekte.", color = Muted)
    }
    // Time comes from the project itself, else from the "project_time" map keyed by project id;
    // with neither, the time section is skipped and the finish button stays disabled.
    val timeJson = p.optJSONObject("time") ?: d.optJSONObject("project_time")?.optJSONObject(p.getString("id"))
    if (timeJson != null) {
        Text("Bestätigte Arbeit: ${timeJson.optInt("worked_minutes")} / ${timeJson.opt("required_minutes")} Minuten")
        if (p.getString("status") == "planned" && (target.dm || target.campaign == null)) {
            // Keyed by project id, so the plan inputs start empty again when another project takes
            // this slot.
            var dayPlan by rememberSaveable(p.getString("id")) { mutableStateOf("") }
            var minutesPlan by rememberSaveable(p.getString("id")) { mutableStateOf("") }
            CraftDay44(state, dayPlan, { dayPlan = it }, canWrite)
            OutlinedTextField(minutesPlan, { minutesPlan = it }, label = { Text("Arbeitszeit", maxLines = 999) })
            Button(
                { submitPlan(p, d, dayPlan, minutesPlan, pendingDelegate) },
                enabled = canWrite && dayPlan.toIntOrNull()?.let { it > 0 } == true &&
                    workMinutes44(minutesPlan)?.let { it in 1..480 } == true
            ) { Text("Sitzungsplanung speichern", maxLines = 999) }
        }
    }
    // Same gate as planning and finishing: only the DM, or anyone outside a campaign, may change
    // the project.
    if (p.getString("status") in listOf("planned", "paused") && (target.dm || target.campaign == null)) {
        TextButton({ cancelCraft(p, d, pendingDelegate) }, enabled = canWrite) {
            Text(
                if (p.getString("status") == "paused") "Unterbrechung aufgeben, unverbrauchte Reservierung freigeben"
                else "Planung aufgeben, unverbrauchte Reservierung freigeben",
                maxLines = 999
            )
        }
        TextButton({ resetCraft(p, d, pendingDelegate) }, enabled = canWrite) {
            Text("Angaben löschen und neu auswählen", maxLines = 999)
        }
    }
    if (p.getString("status") == "planned" && (target.dm || target.campaign == null)) {
        var die by rememberSaveable(p.getString("id")) { mutableStateOf("") }
        var why by rememberSaveable(p.getString("id")) { mutableStateOf("") }
        var qualified by rememberSaveable(p.getString("id")) { mutableStateOf(false) }
        OutlinedTextField(die, { die = it }, label = { Text("Externer roher W20 (1–20)", maxLines = 999) })
        OutlinedTextField(why, { why = it }, label = { Text("Würfelbegründung verpflichtend", maxLines = 999) })
        Row {
            Checkbox(qualified, { qualified = it })
            Text("Eigenständig nutzbarer qualifizierender Auftrag gemäß Quellen; keine Teil-/Übungsschritte")
        }
        // Finishing needs remaining_minutes to be exactly 0; a missing key defaults to -1 and
        // keeps it disabled. A non-numeric die (null) is not in 1..20.
        Button(
            { submitFinish(p, d, die, qualified, why, pendingDelegate) },
            enabled = canWrite && timeJson?.optInt("remaining_minutes", -1) == 0 &&
                die.toIntOrNull() in 1..20 && why.isNotBlank()
        ) {
            Text("Abschluss bestätigen", maxLines = 999)
        }
    } else if (p.getString("status") in listOf("succeeded", "failed")) {
        // A succeeded or failed project must carry "result"; getJSONObject throws otherwise.
        p.getJSONObject("result").let { result ->
            Text("Externer Wurf ${result.getInt("die")} · Gesamtergebnis ${result.getInt("total")}")
            Text(result.getString("reason"))
            result.optJSONArray("material_changes")?.objects()?.forEach { change ->
                Text("Eingesetzt ${change.getInt("allocated")} · Verbraucht ${change.getInt("consumed")} · Verbleibend ${change.getInt("recoverable")} (${change.getString("unit")})")
            }
            Text(result.optString("time"), color = Muted)
        }
    }
}

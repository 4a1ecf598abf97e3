/*
 * Drives gathering and processing of raw materials for one crafting target, using JSON held in
 * CraftState: a reference table, the resource state with its version, day bookings and attempts,
 * and a material catalogue. ResourceWork draws a gathering tab and a processing tab over one
 * shared day budget. No button writes directly: each one stores a path and body in pending, and
 * the confirmation dialog calls write with them. The dialog text comes from resourceConfirmation.
 * resourceCandidates picks the reference materials that a rolled total reaches, and regionNames
 * turns region ids into display names.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.util.UUID
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.muted

/**
 * An id that is not in this map is shown as the raw id wherever a name is looked up.
 */
val regionNames = mapOf("aurelith" to "Aurelith", "silberhain" to "Silberhain", "kronfels" to "Kronfels", "nachtmark" to "Nachtmark", "xesh-kal" to "Xesh'Kal", "thri-kreen" to "Dynastie der Thri-Kreen", "sss-kesh" to "Sss'kesh", "vharkaz-dur" to "Vharkaz'Dur", "steinfeste" to "Steinfeste")
/**
 * Returns the materials this profession can gather in the region at this check total. The
 * profession matches as a substring, gather_dc must not exceed the total, and the region column
 * must not say "Kein natürliches Vorkommen". The list is empty when the region maps to no column.
 */
fun resourceCandidates(reference: JSONObject, region: String, profession: String, total: Int): List<JSONObject> {
    // optString yields "null" for JSON null entries
    val column = reference.getJSONObject("region_mapping").optString(region).takeIf { it != "null" && it.isNotBlank() } ?: return emptyList()
    // A material whose regions object has no entry for the column gets an empty string from
    // optString and is kept. A missing gather_profession or gather_dc throws.
    val materials = reference.getJSONArray("materials")
    // The isNotBlank guard matters because contains("") is true, so a blank profession would
    // otherwise match every material.
    return (0 until materials.length()).map(materials::getJSONObject).filter { profession.isNotBlank() && it.getString("gather_profession").contains(profession) && it.getInt("gather_dc") <= total && it.getJSONObject("regions").optString(column) != "Kein natürliches Vorkommen" }
}
/**
 * The confirmation text is chosen by path. "/gathering" must match exactly, because
 * "/gathering/{id}/confirm", "/processing", "/processing/{id}/work" and "/finish" all fall through
 * to the generic text in the last branch. Travel is 120 minutes with a horse and 240 without, and
 * it is added to the work minutes. For example, 300 work minutes with a horse make 420 minutes in
 * total.
 */
fun resourceConfirmation(name: String, path: String, body: JSONObject) = when {
    // The body must hold game_day, region, horse and work_minutes or the getters throw; these are
    // exactly the keys the gathering button puts in.
    path == "/gathering" -> name + ": Spieltag " + body.getInt("game_day") + ", Region " + (regionNames[body.getString("region")] ?: body.getString("region")) + ". " + workHours(body.getInt("work_minutes")) + " Stunden Arbeit und " + workHours(if (body.getBoolean("horse")) 120 else 240) + " Stunden Hin-/Rückreise, insgesamt " + workHours(body.getInt("work_minutes") + if (body.getBoolean("horse")) 120 else 240) + " Stunden. Eine Fundstelle. Diese Dauer wird vor Beginn festgelegt und vervielfacht die Ausbeute nicht. Noch keine Materialvergabe."
    // The three suffix checks match the paths built by the processing attempt buttons:
    // /processing/{id}/cancel, /pause and /resume.
    path.endsWith("/cancel") -> name + ": Verarbeitung endgültig aufgeben. Unverbrauchte Reservierungen werden freigegeben; gebuchte Arbeitszeit bleibt erhalten. Keine automatische Materialvernichtung."
    path.endsWith("/pause") -> name + ": Verarbeitung pausieren. Reservierungen und bereits gebuchte Zeit bleiben erhalten."
    path.endsWith("/resume") -> name + ": Dieselbe Verarbeitung mit vorhandenem DC, Reservierung und Zeitfortschritt fortsetzen."
    else -> name + ": Die angezeigten Quellenbedingungen und externen Ergebnisse sind geprüft. Materialvergabe und Verbrauch erfolgen nur nach Serverbestätigung. Keine automatischen Würfelwürfe."
}
@Composable
fun ResourceWork(s: CraftState, write: (String, JSONObject) -> Unit) {
    // Each ?: return leaves before anything is drawn, so if any of the four sources is missing the
    // whole section is empty, including the toggle. All three JSON objects are parsed again on
    // every recomposition.
    val target = s.target ?: return; val reference = JSONObject(s.resourceReference ?: return); val st = JSONObject(s.resources ?: return); val catalogue = JSONObject(s.data ?: return)
    // Writes are allowed only when idle and certain, and then only for the DM or for a target
    // without a campaign.
    val writable = !s.busy && !s.uncertain && (target.dm || target.campaign == null)
    // rememberSaveable keyed by target.id resets these fields when the target changes. regionOpen
    // uses plain remember, so an open menu closes on recreation.
    var open by rememberSaveable(target.id) { mutableStateOf(false) }; var processing by rememberSaveable(target.id) { mutableStateOf(false) }; var regionOpen by remember { mutableStateOf(false) }
    // day is kept as text. Wherever it is used, anything that is not a positive integer counts as
    // no day chosen.
    var region by rememberSaveable(target.id) { mutableStateOf("") }; var day by rememberSaveable(target.id) { mutableStateOf("") }; var workHoursInput by rememberSaveable(target.id) { mutableStateOf("") }; var horse by rememberSaveable(target.id) { mutableStateOf(false) }
    // A plain remember is used here, so a pending confirmation is dropped on recreation.
    var pending by remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    // The toggle only shows or hides the panel, and the entered fields stay remembered.
    TextButton({ open = !open }) { Text(if (open) "Rohstoffarbeit schließen" else "Region, Rohstoffsuche und Verarbeitung") }
    // The two tabs only change which forms and attempts appear. Both share the day field and the
    // day budget shown below.
    if (open) BritenoPanel { Row { TextButton({ processing = false }) { Text(if (!processing) "✓ Gewinnung" else "Gewinnung") }; TextButton({ processing = true }) { Text(if (processing) "✓ Verarbeitung" else "Verarbeitung") } }
        Text("Gemeinsames Tagesbudget: acht Stunden", style = MaterialTheme.typography.titleLarge)
        // 480 minutes is the eight-hour budget used in every check below.
        Text("Spieltage werden ausdrücklich geführt. Reise, Suche, Verarbeitung und Fertigung teilen dieselben 480 Minuten. Keine Ausbeute pro Stunde.")
        // The day is edited through CraftDay, which also receives writable.
        CraftDay(s, day, { day = it }, writable)
        // optInt yields 0 for a day with no bookings or for unparsed day text.
        val usedDay = st.getJSONObject("days").optInt(day)
        // Clamping to zero keeps an overbooked day from showing negative free hours.
        day.toIntOrNull()?.takeIf { it > 0 }?.let { Text("An diesem Spieltag: ${workHours(usedDay)} von 8 Stunden gebucht · ${workHours((480 - usedDay).coerceAtLeast(0))} Stunden frei", color = ice) } ?: Text("Noch kein Spieltag gewählt – kein Tagesbudget angezeigt.", color = muted)
        // The planning form for a new gathering appears only on the gathering tab.
        if (!processing) {
            // The label falls back to the prompt for any id missing from regionNames, including
            // the empty starting value.
            Box { OutlinedButton({ regionOpen = true }, enabled = writable) { Text(regionNames[region] ?: "Region auswählen") }
                // Regions whose mapping is JSON null are listed but disabled, which matches the
                // null check in resourceCandidates.
                DropdownMenu(regionOpen, { regionOpen = false }) { val mapping = reference.getJSONObject("region_mapping"); val names = mapping.keys(); while (names.hasNext()) { val id = names.next(); DropdownMenuItem({ Text(regionNames[id] ?: id) }, { region = id; regionOpen = false }, enabled = writable && !mapping.isNull(id)) } }
            }
            // workMinutes turns the hours text into minutes, and a null result means the text did
            // not parse.
            OutlinedTextField(workHoursInput, { workHoursInput = it }, label = { Text("Entschlossene Arbeitszeit in Stunden") })
            // The checkbox picks 120 or 240 travel minutes, both in the budget check and in the
            // confirmation text.
            Row { Checkbox(horse, { horse = it }, enabled = writable); Text("Mit Pferd: 2 Stunden Reise, sonst 4") }
            // Gathering fits only if travel, the work and the minutes already booked that day stay
            // within 480. With a horse, 120 + 300 + 60 = 480 passes; without one, 240 + 300 + 60 =
            // 600 is rejected. A work value that does not parse leaves the button disabled.
            val workedAmount = workMinutes(workHoursInput); val gatherButtonEnabled = writable && region.isNotBlank() && (day.toIntOrNull() ?: 0) > 0 && workedAmount?.let { it > 0 && (if (horse) 120 else 240) + it + usedDay <= 480 } == true
            // The version and a new request_id are captured when pending is built, so the dialog
            // sends exactly these values. day.toInt() is reached only when the button is enabled,
            // and that requires day to parse as a positive number.
            Button({ pending = "/gathering" to JSONObject().put("request_id", UUID.randomUUID()).put("expected_version", st.getInt("version")).put("confirm", true).put("region", region).put("game_day", day.toInt()).put("horse", horse).put("work_minutes", workMinutes(workHoursInput)) }, enabled = gatherButtonEnabled) { Text("Vorgang entschlossen planen …") }
        }
        // Attempts are read again from st on every recomposition.
        val attempts = st.getJSONArray("attempts")
        // Each tab shows only its own attempts: processing on the processing tab, everything else
        // on the gathering tab.
        for (index in 0 until attempts.length()) { val attempt = attempts.getJSONObject(index); val id = attempt.getString("id"); val snapshot = attempt.getJSONObject("snapshot"); val operation = attempt.getString("operation"); if ((operation == "processing") != processing) continue
            // Any operation other than gathering is labelled as processing.
            Text(if (operation == "gathering") "Rohstoffsuche" else "Rohstoffverarbeitung", style = MaterialTheme.typography.titleMedium)
            // An unknown status shows "Unbekannt" and gets no actions, because the branches below
            // match only known statuses.
            val status = attempt.getString("status"); Text("Status: " + when (status) { "planned" -> "In Arbeit"; "paused" -> "Pausiert"; "completed" -> "Abgeschlossen"; "failed" -> "Fehlgeschlagen"; "cancelled" -> "Aufgegeben"; else -> "Unbekannt" })
            // Planned processing offers pause and paused processing offers resume, and both offer
            // cancel. Work and finish inputs appear only for status planned.
            if (operation == "processing" && status in setOf("planned", "paused")) { val resume = status == "paused"; TextButton({ pending = "/processing/" + id + "/" + (if (resume) "resume" else "pause") to JSONObject().put("expected_version", st.getInt("version")).put("confirm", true) }, enabled = writable) { Text(if (resume) "Arbeit fortsetzen …" else "Arbeit pausieren …") }
                // Cancel carries only the version and the confirm flag, no request_id.
                TextButton({ pending = "/processing/$id/cancel" to JSONObject().put("expected_version", st.getInt("version")).put("confirm", true) }, enabled = writable) { Text("Verarbeitung aufgeben …", color = MaterialTheme.colorScheme.error) }
            }
            // Inputs are keyed by attempt id so that each attempt keeps its own roll, quantity and
            // selection.
            if (status == "planned") { var roll by rememberSaveable(id) { mutableStateOf("") }; var quantity by rememberSaveable(id) { mutableStateOf("") }; var selected by rememberSaveable(id) { mutableStateOf("") }
            // pb and bonus come from the attempt's snapshot, and the total below is computed from
            // these same values.
            Text("Extern würfeln: 1W20 + ${snapshot.getInt("pb")} + ${snapshot.getInt("bonus")}")
            // The same roll field feeds the gathering confirm and the processing finish.
            OutlinedTextField(roll, { roll = it }, label = { Text("Nachweisbares rohes 1W20") })
            // The minutes shown come from the snapshot, not from the planning form above.
            if (operation == "gathering") { Text("Spieltag ${snapshot.getInt("game_day")}: ${snapshot.getInt("work_minutes")} Minuten Arbeit + ${snapshot.getInt("travel_minutes")} Minuten Reise. Eine Fundstelle.")
                // total stays null unless the roll parses, and candidates are listed only for a
                // raw die of 1..20. Roll 14 with pb 3 and bonus 2 gives 19, so DC 18 is listed and
                // DC 20 is not.
                val total = roll.toIntOrNull()?.plus(snapshot.getInt("pb"))?.plus(snapshot.getInt("bonus")); val validRoll = roll.toIntOrNull() in 1..20
                // The snapshot's region and profession are used, so changing the region picker has
                // no effect on an existing attempt.
                val candidates = if (validRoll && total != null) resourceCandidates(reference, snapshot.getString("region"), snapshot.getString("profession"), total) else emptyList()
                // selected stores the material id and is kept even when the candidate list
                // changes.
                candidates.forEach { option -> TextButton({ selected = option.getString("id") }, enabled = writable) { Text((if (selected == option.getString("id")) "✓ " else "") + option.getString("name") + " · DC " + option.getInt("gather_dc")) } }
                // The yield appears only while the selected id is still a candidate. If a new roll
                // drops that material, its yield disappears and confirm turns off.
                candidates.firstOrNull { it.getString("id") == selected }?.let { Text(it.getString("raw_yield"), color = ice); Text("Quellenbedingungen prüfen; mehrteilige Ausbeuten können serverseitig gesperrt sein.") }
                OutlinedTextField(quantity, { quantity = it }, label = { Text("Tatsächliche rohe Ausbeute") })
                // quantity must parse to a positive integer, so "0" or "2.5" keeps the button
                // disabled.
                val confirmEnabled = writable && candidates.any { it.getString("id") == selected } && validRoll && quantity.toIntOrNull()?.let { it > 0 } == true
                // roll.toInt() and quantity.toInt() run only when the button is enabled, and the
                // check above has already parsed both.
                Button({ pending = "/gathering/$id/confirm" to JSONObject().put("expected_version", st.getInt("version")).put("die", roll.toInt()).put("material_id", selected).put("quantity", quantity.toInt()).put("confirm", true).put("confirm_source_conditions", true) }, enabled = confirmEnabled) { Text("Ergebnis entschlossen übernehmen …") }
            } else { val progress = attempt.getInt("worked_minutes"); val required = snapshot.getInt("required_minutes")
                Text("${snapshot.getJSONObject("material").getString("name")} · DC ${snapshot.getJSONObject("material").getInt("process_dc")}"); Text("Reserviert: ${snapshot.getInt("raw_quantity")} Roh-Einheiten → ${snapshot.getInt("output_quantity")} verarbeitete Einheiten bei Erfolg"); Text("Arbeitszeit: ${workHours(progress)} / ${workHours(required)} Stunden")
                // Keyed on the attempt id, so each processing attempt keeps its own pending hours.
                var addedHours by rememberSaveable(id) { mutableStateOf("") }
                OutlinedTextField(addedHours, { addedHours = it }, label = { Text("Diese Arbeitszeit entschlossen buchen") })
                // Booked minutes must fit both the day's free budget and the work still required.
                // With required 600, progress 420 and 360 used that day, at most min(180, 120) =
                // 120 minutes can be booked.
                val progressAmount = workMinutes(addedHours); val progressEnabled = writable && (day.toIntOrNull() ?: 0) > 0 && progressAmount?.let { it > 0 && it <= 480 - usedDay && it <= required - progress } == true
                // The booking goes to the day currently chosen above, with a new request_id each
                // time the button is pressed.
                Button({ pending = "/processing/$id/work" to JSONObject().put("expected_version", st.getInt("version")).put("request_id", UUID.randomUUID()).put("game_day", day.toInt()).put("minutes", workMinutes(addedHours)).put("confirm", true) }, enabled = progressEnabled) { Text("Fortschritt entschlossen buchen …") }
                // Finishing needs all required minutes booked and reuses the same raw 1..20 roll
                // field as gathering.
                val finishEnabled = writable && progress >= required && (roll.toIntOrNull() in 1..20)
                // Once worked minutes reach required, the only open step is this check with the
                // raw die.
                Button({ pending = "/processing/$id/finish" to JSONObject().put("expected_version", st.getInt("version")).put("die", roll.toInt()).put("confirm", true) }, enabled = finishEnabled) { Text("Chemische Prüfung entschlossen ausführen …") } }
            } else if (status == "completed" || status == "failed") { val result = attempt.getJSONObject("result"); Text("Ergebnis: " + result.opt("total") + " · verbraucht " + (result.opt("consumed") ?: "–") + " · Ausgabe " + (result.opt("output_quantity") ?: result.opt("quantity"))) }
        }
        if (processing) {
            // batches starts at "1". workshop is an index from 0 to 2 into the labels below and is
            // sent as that number.
            Text("Vorhandenen Rohstoff verarbeiten", style = MaterialTheme.typography.titleMedium); var entry by rememberSaveable(target.id) { mutableStateOf("") }; var batches by rememberSaveable(target.id) { mutableStateOf("1") }; var workshop by rememberSaveable(target.id) { mutableIntStateOf(0) }
            // Only catalogue entries whose condition is "raw" can be chosen for processing.
            val rawMaterials = catalogue.getJSONArray("materials"); for (index in 0 until rawMaterials.length()) { val material = rawMaterials.getJSONObject(index); if (material.getString("condition") == "raw") TextButton({ entry = material.getString("entry_id") }, enabled = writable) { Text((if (entry == material.getString("entry_id")) "✓ " else "") + material.getString("material_id") + " · " + material.getString("unit")) } }
            // The marker shows the chosen workshop, and the first label is chosen by default.
            listOf("Auszubildenden-Arbeitsplatz", "Gesellen-Arbeitsplatz", "Meister-Arbeitsplatz").forEachIndexed { index, label -> TextButton({ workshop = index }, enabled = writable) { Text((if (workshop == index) "* " else "") + label) } }; Text("Werkstatt ist eine Voraussetzung, kein Würfelbonus.")
            // The number of batches is typed as text and parsed only in the check and the request.
            OutlinedTextField(batches, { batches = it }, label = { Text("Anzahl entschlossener Versuche") })
            // Between 1 and 1000 batches are accepted.
            val prepareEnabled = writable && entry.isNotBlank() && batches.toIntOrNull() in 1..1000
            // batches.toInt() runs only when the button is enabled, and that requires it to parse
            // within 1..1000.
            Button({ pending = "/processing" to JSONObject().put("request_id", UUID.randomUUID()).put("expected_version", st.getInt("version")).put("entry_id", entry).put("batches", batches.toInt()).put("workshop", workshop).put("confirm", true).put("confirm_source_conditions", true) }, enabled = prepareEnabled) { Text("Vorgang entschlossen vorbereiten …") }
        }
    }
    // The confirm button checks writable again when the dialog is shown. pending is cleared before
    // write runs, and dismissing never writes.
    pending?.let { (path, body) -> AlertDialog({ pending = null }, { TextButton({ pending = null; write(path, body) }, enabled = writable) { Text("Zustimmung festschreiben") } }, dismissButton = { TextButton({ pending = null }) { Text("Vorschlag") } }, title = { Text("Masterfreigabe erforderlich") }, text = { Text(resourceConfirmation(target.name, path, body)) }) }
}

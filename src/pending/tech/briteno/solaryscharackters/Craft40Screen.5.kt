package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.muted

@Composable private fun ColumnScope.reservedSection(reserved: JSONObject, d: JSONObject) {
    Text("Reserviert für offene Projekte", style = MaterialTheme.typography.titleMedium)
    Text("Reservierte Materialien können nicht entfernt, ausgerüstet oder doppelt verplant werden. Die Gesamtmenge bleibt bis zum bestätigten Ergebnis unverändert.")
    // Reserved keys are inventory ids. An id with no matching inventory entry still shows its
    // count under the fallback label "Material", and getInt throws if a count is not an integer.
    reserved.keys().forEach { key -> Text("${objects(d.getJSONArray("inventory")).firstOrNull { it.getString("id") == key }?.optString("name") ?: "Material"}: ${reserved.getInt(key)} Einheiten") }
}

@Composable private fun ColumnScope.craftDetails(
    target: CraftTarget,
    inventory: List<JSONObject>,
    materials: List<JSONObject>,
    entryIdState: MutableState<String>,
    materialIdState: MutableState<String>,
    stateRawState: MutableState<Boolean>,
    d: JSONObject,
    canWrite: Boolean,
    pendingState: MutableState<Boolean>
) {
    // A null campaign marks the player's own mapping rather than one set by the DM.
    Text(if (target.campaign == null) "Eigene Materialzuordnung" else "DM-Materialzuordnung", style = MaterialTheme.typography.titleLarge)
    Text("Ein Inventarstück entspricht exakt einer Quelleinheit. Keine automatische Umrechnung.", color = muted)
    inventory.forEach { entry -> TextButton(onClick = { selectEntry(entry, entryIdState) }) { entryRowContent(entry, entryIdState) } }
    // Saved across recreation, so the typed filter survives rotation.
    val filter = rememberSaveable { newFilterState() }
    OutlinedTextField(
        filterValue(filter),
        { setFilter(filter, it) },
        label = { Text("Filter") },
        modifier = Modifier.fillMaxWidth()
    )
    // Materials are only listed once a non-blank filter has been entered.
    materials.filter { filterValue(filter).isNotBlank() && (it.getString("name").contains(filterValue(filter), true) || it.getString("id").contains(filterValue(filter), true)) }.take(15).forEach { material -> TextButton(onClick = { selectMaterial(material, materialIdState) }) { materialRowContent(material, materialIdState) } }
    // Looked up in the full list rather than the filtered top 15, so a chosen material stays shown
    // after the filter text changes or is cleared.
    val material = materials.firstOrNull { it.getString("id") == materialIdValue(materialIdState) }
    if (material != null) {
        Text(material.getString("property_text"))
        Text("${material.getString("processed_unit")} · Crafting-DC ${material.getInt("dc")} · Richtpreis ${material.opt("price_copper")} K")
        Row(verticalAlignment = Alignment.Top) {
            Checkbox(
                checked = stateRawValue(stateRawState),
                onCheckedChange = { setStateRaw(stateRawState, it) }
            )
            Text("Rohzustand (nicht für Fertigung freigegeben)")
        }
        // Enabled only with write access and a chosen entry; a material is already guaranteed,
        // because the button only appears once one resolves.
        Button(onClick = { submitCraft(d, entryIdState, materialIdState, stateRawState, pendingState) }, enabled = canWrite && entryIdValue(entryIdState).isNotBlank()) { craftButtonLabel() }
    }
}

private fun selectEntry(entry: JSONObject, entryIdState: MutableState<String>) {
    setEntryId(entryIdState, entry.getString("id"))
}

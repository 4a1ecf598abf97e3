package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import org.json.JSONArray
import org.json.JSONObject

// Draws the production-plan section of the Craft screen: the processed bindings,
// the quantity and component fields, the allocation list, the workshop choices,
// and the output fields with their save button.
@Composable
private fun ColumnScope.craftPlanSection(
    bindings: List<JSONObject>,
    quantity: MutableState<String>,
    component: MutableState<String>,
    allocations: MutableState<String>,
    entryId: MutableState<String>,
    target: CraftTarget,
    outputQty: MutableState<String>,
    reason: MutableState<String>,
    outputId: MutableState<String>,
    d: JSONObject,
    recipeId: MutableState<String>,
    workshop: MutableState<String>,
    canWrite: Boolean,
    inventory: List<JSONObject>,
    s: State<CraftUiState>,
    pending: MutableState<Boolean>
) {
    Text("Fertigung planen", style = MaterialTheme.typography.titleLarge)
    // Only processed bindings can be picked as a source.
    bindings.filter { it.getString("condition") == "processed" }.forEach { binding ->
        TextButton(onClick = { entryId.value = binding.getString("entry_id") }) {
            // A binding whose entry is missing from the inventory stays selectable and is shown as
            // removed.
            val sourceName = inventory.firstOrNull { it.getString("id") == binding.getString("entry_id") }
                ?.getString("name") ?: "Bestand entfernt"
            Text(
                (if (entryId.value == binding.getString("entry_id")) "✓ " else "") +
                    sourceName + " · " + binding.getString("unit")
            )
        }
    }
    OutlinedTextField(quantity.value, { quantity.value = it }, label = { Text("Zugeordnete Menge") })
    OutlinedTextField(component.value, { component.value = it }, label = { Text("Herkunfts-Komponente") })
    // Enabled only for a selected entry, a positive whole quantity and a non-blank component, so
    // the fallback of 0 is never used.
    TextButton(
        onClick = {
            allocations.value = workshopBindingAllocations(
                allocations.value,
                WorkshopBinding(entryId.value, quantity.value.toIntOrNull() ?: 0, component.value)
            )
        },
        enabled = entryId.value.isNotBlank() && quantity.value.toIntOrNull()?.let { it > 0 } == true && component.value.isNotBlank()
    ) { Text("Zuordnen") }
    // Allocations are kept as JSON text and parsed again on every recomposition.
    objects(JSONArray(allocations.value)).forEach { binding ->
        val sourceName = inventory.firstOrNull { it.getString("id") == binding.getString("entry_id") }?.optString("name") ?: "Material"
        Text("$sourceName: ${binding.getInt("quantity")} · ${binding.getString("component")}")
    }
    // The save button compares against this exact text, so clearing must write "[]" for saving to
    // be disabled again.
    TextButton(onClick = { allocations.value = "[]" }) { Text("Zuordnungen leeren") }
    // The workshop is stored as the list index in text, "0" to "2", so reordering these names
    // changes what a stored value means.
    listOf("Auszubildenden-Werkstatt", "Gesellen-Werkstatt", "Meister-Werkstatt").forEachIndexed { index, name ->
        TextButton(onClick = { workshop.value = index.toString() }) { Text(if (workshop.value == index.toString()) "✓ $name" else name) }
    }
    Text(if (target.campaign == null) "Passende eigene private Ausgabevorlage:" else "Passende kampagnenfreigegebene Ausgabevorlage:")
    val catalog = objects(JSONArray(s.value.catalog))
    catalog.forEach { item ->
        TextButton(onClick = { outputId.value = item.getString("id") }) { Text(item.getString("name")) }
    }
    OutlinedTextField(outputQty.value, { outputQty.value = it }, label = { Text("Ausgabemenge") })
    OutlinedTextField(reason.value, { reason.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Rollenbegründung") })
    // The click only sets pending to true and writes nothing here.
    Button(
        onClick = {
            pending.value = true
        },
        enabled = canWrite && allocations.value != "[]" && outputId.value.isNotBlank() &&
            outputQty.value.toIntOrNull()?.let { it > 0 } == true && reason.value.isNotBlank()
    ) { Text("Speichern") }
}

package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.json.JSONObject

@Composable
fun RowScope.EntryLabel(entry: JSONObject, entryId: MutableState<String>) {
    // Prefixes "✓ " only when the stored id equals this entry's id. getString throws if the entry
    // has no "id".
    val selected = entryId.value == entry.getString("id")
    Text(
        "${if(selected) "✓ " else ""}${entry.getString("name")} × ${entry.getInt("quantity")}"
    )
}

@Composable
fun RowScope.MaterialLabel(material: JSONObject, materialId: MutableState<String>) {
    val selected = materialId.value == material.getString("id")
    Text("${if(selected) "✓ " else ""}${material.getString("name")}")
}

@Composable
fun MaterialControls(
    materials: List<JSONObject>,
    entryId: MutableState<String>,
    materialId: MutableState<String>,
    rawState: MutableState<Boolean>,
    detail: JSONObject,
    pending: MutableState<Pair<String, JSONObject>?>
) {
    var filter by remember { mutableStateOf("") }
    OutlinedTextField(filter, onValueChange = { filter = it })
    for (material in materials) {
        // Selecting replaces any earlier material id, so only one label shows the check mark.
        TextButton(onClick = { materialId.value = material.getString("id") }) { MaterialLabel(material, materialId) }
    }
    Row { Checkbox(rawState.value, onCheckedChange = { rawState.value = it }); Text("État brut") }
    // Only stores the path and body in pending. The checkbox becomes "raw" or "processed", and
    // expected_version is read from detail's copy_version, where getInt throws JSONException if
    // that key is missing or not numeric.
    Button(onClick = { pending.value = "/materials" to JSONObject().put("entry_id", entryId.value).put("material_id", materialId.value).put("condition", if(rawState.value) "raw" else "processed").put("expected_version", detail.getInt("copy_version")).put("confirm_unit_per_piece", true) }) { Text("Demander ce matériau unitaire") }
}

package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun RemovalNote(state: CopyState, index: Int) {
    // A missing draft or an out-of-range index leaves the name empty.
    val name = state.draft?.inventory?.getOrNull(index)?.name.orEmpty()
    Text("$name wird beim bestätigten Speichern entfernt. Private Gegenstände bleiben erhalten.")
}

@Composable
private fun DecisionDialog(decision: MutableState<Pair<CopyProposal, Boolean>?>, reason: MutableState<String>, enabled: Boolean, onDecision: (CopyProposal, Boolean, String) -> Unit) {
    val (p, approve) = decision.value ?: return
    AlertDialog(
        onDismissRequest = { setDecision(decision, null) },
        title = { Text(if (approve) "Antrag genehmigen?" else "Antrag ablehnen?") },
        text = {
            Column {
                Text(p.reason)
                OutlinedTextField(reasonText(reason), { setReason(reason, it) }, label = { Text("Begründung") })
            }
        },
        confirmButton = {
            // A reason of 1 to 2000 characters (after trimming) is required before confirming.
            TextButton({ onDecision(p, approve, reasonText(reason)); setDecision(decision, null) }, enabled = enabled && reasonText(reason).trim().length in 1..2000) {
                Text("Bestätigen")
            }
        },
        dismissButton = { TextButton({ setDecision(decision, null) }) { Text("Abbrechen") } }
    )
}

// Renders a JSON change set as one labelled line per known field; before/after pairs are shown as "before → after".
fun copyChangeText(text: String): String {
    // Malformed text throws JSONException here.
    val o = JSONObject(text)
    val labels = editorFields.map { it.key to it.label } + listOf("inventory" to "Inventar", "status" to "Status", "spell_summary" to "Zaubererg\u00e4nzung")
    // Null and JSON null show as an en dash; array items are joined by "; ", though each item
    // spans three lines.
    fun value(v: Any?): String = if (v == null || v == JSONObject.NULL) "\u2013" else if (v is JSONArray) (0 until v.length()).joinToString("; ") {
        // Every array element must be an object, or getJSONObject throws.
        val obj = v.getJSONObject(it)
        // A null slot shows "Frei"; a slot id missing from equipmentSlotIds, or with no label,
        // shows "Unbekannt".
        obj.optString("name") + " \u00d7 " + obj.optInt("quantity") + " \u00b7 " + obj.optString("category") + "\n" + obj.optString("description") + "\nZustand: " + obj.optString("condition") + " \u00b7 Slot: " + if (obj.isNull("slot")) "Frei" else (equipmentSlotIds.indexOf(obj.optString("slot")).takeIf { it >= 0 }?.let { equipmentSlotLabels[it] ?: "Unbekannt" } ?: "Unbekannt")
    } else v.toString()
    // Lines follow the order of labels, not the JSON key order, and keys without a label are
    // dropped, so an object with none of them yields an empty string.
    return labels.filter { o.has(it.first) }.joinToString("\n") { (key, label) ->
        val v = o.get(key)
        "$label: " + if (v is JSONObject && v.has("before") && v.has("after")) "${value(v.get("before"))} \u2192 ${value(v.get("after"))}" else value(v)
    }
}

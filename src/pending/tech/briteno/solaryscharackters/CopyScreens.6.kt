package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.Ice

// Pieces of the copy screen: the assign confirmation, the tab buttons, the editor
// panels and the card of a single copy item with its template menu and remove button.

// Marks the assign action as waiting for confirmation.
private fun requestAssign(confirm: MutableState<String>) {
    confirm.value = "assign"
}

/**
 * The selected tab is marked with a leading bullet.
 */
@Composable private fun TabButton(label:String,i:Int,tab: MutableIntState){TextButton({tab.intValue=i}){Text(if(tab.intValue==i)"• $label"else label)}}

// Editor field of the character part; the field is locked while the panel is disabled.
@Composable private fun EditorFieldPanel(f: EditorField, d: CopyDraft, enabled: Boolean, onChange: (EditorField, String) -> Unit) {
    // The lock is set on a copy, so the draft's own character keeps its locked value.
    EditorInput(f, d.character.copy(locked = !enabled), onChange)
}

@Composable private fun CopyTrainingPanel(d: CopyDraft, onChange: (EditorField, String) -> Unit, enabled: Boolean) {
    Training44(d.character, onChange, enabled)
}

@Composable private fun CopyItemPanel(
    item: CopyItem,
    i: Int,
    enabled: Boolean,
    onItem: (Int, CopyItem) -> Unit,
    d: CopyDraft,
    remove: MutableState<Int?>
) {
    item.definitionSnapshot?.let { snapshot ->
        Text("Unveränderlicher Itemstand", color = Ice)
        // org.json throws here if the snapshot is not valid JSON or has no "payload" object, so a
        // malformed snapshot breaks this panel.
        Text(workshopDescription(JSONObject(snapshot).getJSONObject("payload").toString()))
    }
    // The when below picks the field by position in this list, so reordering these pairs means
    // reordering its branches too.
    listOf(
        "Name" to item.name,
        "Beschreibung" to item.description,
        "Kategorie" to item.category,
        "Menge" to item.quantity,
        "Zustand" to item.condition
    ).forEachIndexed { k, p ->
        OutlinedTextField(
            p.second,
            { v ->
                onItem(
                    i,
                    when (k) {
                        0 -> item.copy(name = v)
                        1 -> item.copy(description = v)
                        2 -> item.copy(category = v)
                        3 -> item.copy(quantity = v)
                        else -> item.copy(condition = v)
                    }
                )
            },
            Modifier.fillMaxWidth(),
            // Items bound to a fixed definition only allow quantity and condition to change.
            enabled && (k >= 3 || item.definitionSnapshot == null),
            label = { Text(p.first) }
        )
    }
    // Keyed on item.id, so an open menu does not carry over to another item that takes this index
    // after a removal.
    var expanded by remember(item.id) { mutableStateOf(false) }
    Box(Modifier) {
        OutlinedButton({ expanded = true }, enabled = enabled) { Text(item.name) }
        DropdownMenu(expanded, { expanded = false }) {
            d.game.items.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.name) },
                    onClick = {
                        onItem(i, item.copy(name = option.name))
                        expanded = false
                    }
                )
            }
        }
    }
    // Only records the index; nothing is removed here.
    OutlinedButton({ remove.value = i }, enabled = enabled) { Text("Entfernen") }
}

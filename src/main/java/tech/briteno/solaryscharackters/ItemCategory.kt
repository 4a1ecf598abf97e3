/*
 * Lets the user set an item category either from a two-level menu built from categoryOptions or by
 * typing free text. The menu and the text field both write through onChange, so the caller holds
 * the single value. Only the menu's open flag and the category being browsed are kept locally.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import tech.briteno.solaryscharackters.ui.theme.muted

/**
 * linkedMapOf keeps insertion order, so the menu lists categories in the order written here.
 */
private val categoryOptions = linkedMapOf(
    "Waffe" to listOf("Einhandwaffen", "Zweihandwaffen", "Stangenwaffen", "Bögen", "Armbrüste", "Schusswaffen", "Zauberstäbe", "Zauberbücher"),
    "Rüstung" to listOf("Stoff / leicht", "Mittel", "Schwer"),
    "Schilde" to listOf("Klein", "Groß"),
    "Schmuck und Accessoires" to emptyList(),
    "Verbrauchsgegenstände" to emptyList(),
    "Werkzeuge" to emptyList(),
    "Materialien" to emptyList(),
    "Sonstige Gegenstände" to emptyList(),
)

/**
 * value is shown as it is. A typed string that matches no menu entry stays valid and is not
 * parsed.
 */
@Composable
fun ItemCategory(value: String, onChange: (String) -> Unit, enabled: Boolean) {
    // True while the dropdown is open. Dismissing it or choosing an entry sets it back to false.
    var menu by remember { mutableStateOf(false) }
    // null shows the top-level categories, otherwise the subcategories of that category
    var branch by remember { mutableStateOf<String?>(null) }
    Text("Kategorie", color = muted)
    Box(contentAlignment = Alignment.TopStart) {
        // Resetting branch makes each opening start at the top level, even if the menu was
        // dismissed inside a subcategory.
        OutlinedButton(onClick = { menu = true; branch = null }, modifier = Modifier.fillMaxWidth(), enabled = enabled) { Text(value.ifBlank { "Kategorie auswählen" }) }
        // Dismissing closes the menu but keeps branch. The button resets it on the next opening.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            if (branch == null) {
                // A category with no subcategories is chosen at once and closes the menu;
                // otherwise the menu switches to that category's subcategories.
                categoryOptions.keys.forEach { k -> DropdownMenuItem(text = { Text(k) }, onClick = { if (categoryOptions[k].orEmpty().isEmpty()) { onChange(k); menu = false } else branch = k }) }
            } else {
                // Going back only changes the view. The stored value stays untouched.
                DropdownMenuItem(text = { Text("← Zurück") }, onClick = { branch = null })
                // Stores the pair as "category · subcategory", for example "Waffe · Bögen"; the
                // free text field below shows and edits this same string.
                categoryOptions[branch].orEmpty().forEach { v -> DropdownMenuItem(text = { Text(v) }, onClick = { onChange("${branch} · $v"); menu = false }) }
            }
        }
    }
    // Typing replaces any menu choice, and a menu choice replaces typed text, because both write
    // through onChange.
    OutlinedTextField(value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Freie Kategorie") })
    // The category is only a label. The text states that it has no effect on slots or bonuses.
    Text("Beschreibende Einordnung. Keine automatische Slot-Eignung, Boni oder Wirkung. Bestehende Freitexte bleiben erhalten.", color = muted, style = MaterialTheme.typography.bodySmall)
}

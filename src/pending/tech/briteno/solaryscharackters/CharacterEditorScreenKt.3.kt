package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.briteno.solaryscharackters.ui.theme.muted

// Draws the input control for one editor field: a collapsible role text, an origin text box,
// the training block, an attribute stepper, a dropdown or a plain text field.
@Composable
fun EditorInput(field: EditorField, draft: CharacterDraft, onChange: (String, String) -> Unit) {
    // Every input is locked while the draft is saving or its state is uncertain.
    val enabled = !draft.saving && !draft.uncertain
    val error = draft.errors[field.key]
    if (field.key == "role") {
        // Keyed by draft.id, so opening another draft collapses the role text again, while the
        // state survives configuration changes.
        var expanded by rememberSaveable(draft.id) { mutableStateOf(false) }
        TextButton(onClick = { expanded = !expanded }, content = {
            Column(Modifier.fillMaxWidth()) {
                Text(field.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(4.dp))
                Text(
                    "Optionaler historischer Freitext ohne Funktion",
                    color = muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        })
        if (expanded) {
            Text(
                "Optionaler historischer Freitext zur Charakterrolle. Keine Gesinnung und keine Kampagnenberechtigung. Vorhandene Angaben bleiben erhalten.",
                color = muted,
            )
            OutlinedTextField((draft.values[field.key].orEmpty()), { onChange(field.key, it) }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(field.label) })
        }
        return
    }
    if (field.key == "origin") {
        // The origin field shows the error state but no error text; its supporting text is always
        // the fixed hint.
        OutlinedTextField((draft.values[field.key].orEmpty()), { onChange(field.key, it) }, Modifier.fillMaxWidth(), enabled = enabled,
            label = { Text(field.label + if (draft.canSubmit) " (empfohlen)" else "") },
            supportingText = { Text("Orientierung für Startauswahl; kein Pflichtamt") }, isError = error != null)
        return
    }
    if (field.key == "training") { Training44(draft, onChange, enabled); return }
    // A minimum of 8 marks an attribute stepper. A missing or non-numeric value counts as 8, so
    // the first step from blank writes "7" or "9"; canStepAttribute alone decides whether a step
    // is allowed.
    if (field.minimum == 8) {
        Text(
            field.label,
            color = muted,
        )
        if (field.key == "species") {
            // Level falls back to 1 when it is missing or not a number.
            SpeciesTraits44(draft.values[field.key].orEmpty(), draft.values["level"]?.toIntOrNull() ?: 1)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(
                onClick = { onChange(field.key, ((draft.values[field.key]?.toIntOrNull() ?: 8) - 1).toString()) },
                modifier = Modifier.semantics {
                    contentDescription = "${attrName43(field.key)} verringern"
                    // These texts state fixed bounds for screen readers. They are not checked
                    // against canStepAttribute.
                    stateDescription = "mindestens 8"
                },
                enabled = draft.canStepAttribute(field.key, -1),
                content = { Text("-") },
            )
            Text(draft.values[field.key].orEmpty(), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            OutlinedButton(
                onClick = { onChange(field.key, ((draft.values[field.key]?.toIntOrNull() ?: 8) + 1).toString()) },
                modifier = Modifier.semantics {
                    contentDescription = "${attrName43(field.key)} erhöhen"
                    stateDescription = "höchstens 18"
                },
                enabled = draft.canStepAttribute(field.key, 1),
                content = { Text("+") },
            )
        }
        if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
        return
    }
    if (field.key in listOf("class_name", "specialization", "profession", "species", "morality", "progression_mode", "origin_region")) {
        // Not saveable, so an open menu closes after configuration changes.
        var expanded by remember { mutableStateOf(false) }
        // Each list except species, profession, class and specialization starts with an empty
        // entry so the value can be cleared. Specialization has no choices while no known class is
        // selected, which disables the button below.
        val choices = if (field.key == "morality") listOf("", "Gut", "Neutral", "Böse") else if (field.key == "progression_mode") listOf("", "milestone", "xp") else if (field.key == "origin_region") listOf("") + regionNames42.values + "Sonstiges" else if (field.key == "species") canonicalSpecies44 else if (field.key == "profession") craftProfessions else if (field.key == "class_name") editorClasses.keys.toList() else editorClasses[draft.values["class_name"]].orEmpty()
        Text(field.label, color = muted)
        // A stored species outside the canonical list stays as it is until a new one is picked
        // from the menu.
        if (field.key == "species" && !draft.values[field.key].isNullOrBlank() && draft.values[field.key] !in canonicalSpecies44) {
            Text("Bisheriger Eintrag bleibt erhalten, bis du ausdrücklich eine Spezies auswählst.", color = muted)
        }
        Box {
            OutlinedButton(
                onClick = { expanded = !expanded },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = enabled && choices.isNotEmpty(),
                content = {
                    Text(draft.values[field.key].orEmpty(), Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("▾", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = muted)
                },
            )
            // Choosing a class also clears specialization, because the specialization choices come
            // from the selected class and an old value may not belong to the new one.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                content = {
                    choices.forEach { choice ->
                        DropdownMenuItem(
                            text = { Text(choice.ifBlank { "—" }) },
                            onClick = {
                                onChange(field.key, choice)
                                if (field.key == "class_name") onChange("specialization", "")
                                expanded = false
                            },
                        )
                    }
                },
            )
        }
        if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
        return
    }
    // A max of 5000 or more gives a multi-line field at least three lines tall. The numeric
    // keyboard is only an input hint and does not reject other text.
    OutlinedTextField(
        (draft.values[field.key].orEmpty()), { onChange(field.key, it) }, Modifier.fillMaxWidth(), enabled = enabled,
        label = { Text(field.label) },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        keyboardOptions = KeyboardOptions(keyboardType = if (field.minimum != null) KeyboardType.Number else KeyboardType.Text),
        singleLine = field.max < 5000,
        minLines = if (field.max >= 5000) 3 else 1,
    )
}

package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * Edits are never applied to draft here. Each change is reported as onChange(key, newValue), and
 * both bars offer the same onSave and onClose actions.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun CharacterEditorScreen(
    draft: CharacterDraft,
    onChange: (String, String) -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
    initialSection: Int = 0,
) {
    // Out-of-range sections are clamped rather than rejected: with three sections, 5 opens the
    // last and -1 opens the first. An empty section list makes coerceIn throw, so at least one
    // section must exist.
    val sectionIndex = initialSection.coerceIn(0, CHARACTER_EDITOR_SECTIONS.lastIndex)
    val section = CHARACTER_EDITOR_SECTIONS[sectionIndex]
    // testTagsAsResourceId exposes the test tags below as resource ids, so UI automation outside
    // Compose can find the modal by "character_editor_modal".
    Scaffold(
        modifier = Modifier.fillMaxSize().semantics { testTagsAsResourceId = true }.testTag("character_editor_modal"),
        topBar = {
            TopAppBar(
                title = { Text("${section.title} bearbeiten") },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Filled.Close, contentDescription = "Abbrechen")
                    }
                },
                actions = {
                    TextButton(onClick = onSave) { Text("Speichern") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
        bottomBar = {
            BottomAppBar {
                TextButton(onClick = onClose) { Text("Abbrechen") }
                // The weighted spacer pushes the save button to the far end of the bar.
                Spacer(Modifier.weight(1f))
                Button(onClick = onSave) { Text("Speichern") }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            section.fields.forEach { field ->
                EditorInput(field = field, draft = draft, onChange = onChange)
            }
        }
    }
}

@Composable
fun EditorInput(field: EditorField, draft: CharacterDraft, onChange: (String, String) -> Unit) {
    // This is declared before the when so every field kind calls it in the same order. It is
    // saveable, so the extended role view stays open across configuration changes.
    var rollExpanded by rememberSaveable { mutableStateOf(false) }
    when (field.kind) {
        EditorKind.TEXT, EditorKind.READONLY, EditorKind.LONG_TEXT -> {
            val isReadOnly = field.kind == EditorKind.READONLY
            val isRoleText = field.key == "role_description"
            val isSituationText = field.key == "current_situation"
            if (isRoleText) {
                Row(
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Kurz und Lang Beschreibung des Charakters")
                        Text(
                            "Kurzfassung für die Übersicht. Ausführlichkeit folgt automatisch dem Spielernamen und der Kampagne.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    TextButton(onClick = { rollExpanded = !rollExpanded }) {
                        Text(if (rollExpanded) "Erweiterten Rollentext schließen" else "Erweitert: bisheriger Rollentext")
                    }
                }
                // The full role text is only editable once the extended view is open.
                if (rollExpanded) OutlinedTextField(
                    value = draft.values[field.key].orEmpty(),
                    onValueChange = { onChange(field.key, it) },
                    supportingText = { Text("Kann regelbezogen, atmosphärisch, taktisch oder einfach so bleiben, wie gespielt wird.") },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Returning here skips the generic label and text field below, so role_description
                // never gets the standard input.
                return
            }
            Text(field.label)
            // The origin hint appears above every text, read-only and long-text field except
            // current_situation.
            if (!isSituationText) {
                Text(
                    "Herkunft: wo der Charakter herkommt. Gruppe/Orden: fachliche oder soziale Zugehörigkeit. Stamm/Siedlung/Volk: konkrete Herkunft.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (field.key == "origin_region") {
                OutlinedTextField(
                    value = draft.values[field.key].orEmpty(),
                    onValueChange = { onChange(field.key, it) },
                    label = { Text(if (draft.values["origin_region"] == "Sonstiges") "Eigene Herkunft: Stamm oder Siedlung" else "Herkunft / Stamm / Siedlung (optional)") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // origin_region gets its own field with a value-dependent label and no read-only
                // handling, so the generic field below is skipped.
                return
            }
            OutlinedTextField(
                value = draft.values[field.key].orEmpty(),
                onValueChange = { onChange(field.key, it) },
                label = { Text(field.label) },
                readOnly = isReadOnly,
                enabled = !isReadOnly,
                supportingText = when (field.key) {
                    "short_text" -> "Maximal 20 Zeichen, ein Wort, lowercase und verbesserbar."
                    else -> "Änderungen werden erst durch „Speichern“ übernommen."
                }.let { { Text(it) } },
                minLines = if (field.kind == EditorKind.LONG_TEXT) 3 else 1,
                singleLine = field.kind != EditorKind.LONG_TEXT,
                keyboardOptions = KeyboardOptions(
                    imeAction = if (field.kind == EditorKind.LONG_TEXT) ImeAction.Default else ImeAction.Done,
                ),
                modifier = Modifier.fillMaxWidth().optionalReadOnlySemantics(field.key),
            )
        }
        EditorKind.STEPPER -> {
            // A missing or non-numeric value is displayed as default(field.key). The buttons read
            // the stored value directly instead.
            val value = draft.values[field.key]?.toIntOrNull() ?: default(field.key)
            // The decrease button is disabled at this minimum. The increase button has no upper
            // bound.
            val min = if (field.key in listOf("level", "initiative_bonus", "proficiency_bonus")) 1 else 0
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text("${field.label}: $value", modifier = Modifier.weight(1f))
                IconButton(
                    onClick = { onChange(field.key, (draft.values.getValue(field.key).toInt() - 1).toString()) },
                    enabled = value > min,
                    modifier = Modifier.size(48.dp).semantics { contentDescription = "${field.label} verringern" },
                ) { Icon(Icons.Filled.Remove, null) }
                Text(value.toString(), modifier = Modifier.width(64.dp))
                IconButton(
                    onClick = { onChange(field.key, (draft.values.getValue(field.key).toInt() + 1).toString()) },
                    modifier = Modifier.size(48.dp).semantics { contentDescription = "${field.label} erhöhen" },
                ) { Icon(Icons.Filled.Add, null) }
            }
            // This text must stay in step with the key list that sets the minimum.
            Text(if (field.key in listOf("level", "initiative_bonus", "proficiency_bonus")) "Senkt nie unter 1." else "Senkt nie unter 0.")
        }
        EditorKind.DROPDOWN -> {
            // The menu's open state uses plain remember, so it closes on configuration changes.
            var expanded by remember { mutableStateOf(false) }
            // Every dropdown key other than progression_mode offers the origin values plus
            // "Sonstiges". Picking "Sonstiges" switches the origin label to the custom-origin
            // wording.
            val choices = if (field.key == "progression_mode") CHARACTER_PROGRESSION_MODE_VALUES else CHARACTER_ORIGIN_REGION_VALUES + listOf("Sonstiges")
            Column {
                Text(field.label)
                if (field.key == "origin_region") Text("Freier Text bleibt als Standard erlaubt. Nur echte Kampagnen-Charaktere zeigen empfohlene Herkünfte. Leer lassen ist gültig.")
                OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
                    // A blank value becomes "Bitte wählen" before mapping, so optionLabel44 never
                    // receives "" here.
                    Text((draft.values[field.key].orEmpty().ifBlank { "Bitte wählen" }).let { if (field.key == "progression_mode") optionLabel44(it) else it })
                }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    // Labels pass through optionLabel44 for every key, but the raw choice is what
                    // gets stored. Unmapped origin names therefore display unchanged.
                    choices.forEach { choice -> DropdownMenuItem(text = { Text(optionLabel44(choice)) }, onClick = { onChange(field.key, choice); expanded = false }, modifier = Modifier.heightIn(min = 48.dp)) }
                }
            }
        }
    }
}

/** Display text for a stored option value; unknown values are shown unchanged. */
fun optionLabel44(value: String): String = when (value) { "milestone" -> "Meilenstein · ausdrücklich bestätigtes Level"; "xp" -> "XP · DM-bestätigter Levelaufstieg"; "" -> "Nicht festgelegt"; else -> value }

package tech.briteno.solaryscharackters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.briteno.solaryscharackters.ui.theme.background

/**
 * Order matters: fieldSection returns positions in this list, so reordering or inserting entries
 * breaks error navigation.
 */
private val editorSections = listOf("Profil", "Werte", "Attribute", "Ausrüstung", "Eigenheiten & Ausbildung", "Story")

// Index into editorSections of the section that shows the given field.
private fun fieldSection(field: EditorField): Int = when (field.key) {
    "role" -> 5
    "training" -> 4
    in listOf("biography", "strengths_weaknesses", "emotional_triggers", "story_hooks", "notes") -> 5
    in listOf("strength", "dexterity", "constitution", "intelligence", "wisdom", "charisma") -> 2
    else -> if (field.minimum != null) 1 else 0
}

@Composable
fun CharacterEditorScreen(draft: CharacterDraft, onChange: (String, String) -> Unit, onSave: () -> Unit, onClose: () -> Unit, initialSection: Int = 0) {
    // Keyed on draft.id so another draft starts at initialSection, while rotation keeps the open
    // section.
    var currentSection by rememberSaveable(draft.id) {
        val state = mutableIntStateOf(initialSection)
        state
    }
    var confirmClose by rememberSaveable { val state = mutableStateOf(false); state }
    // Keyed on draft so the lambda reads current saving and dirty flags.
    val requestClose = remember(draft, onClose) {
        {
            // Close requests, including Back, are ignored while saving; unsaved or uncertain
            // drafts ask for confirmation first.
            if (!draft.saving) if (draft.dirty || draft.uncertain) confirmClose = true else onClose()
        }
    }
    BackHandler(onBack = requestClose)
    // When errors change, jump to the section of the first erroring field in editorFields order;
    // with no errors the section stays put.
    LaunchedEffect(draft.errors) {
        editorFields.firstOrNull { field -> draft.errors.containsKey(field.key) }
            ?.let { currentSection = fieldSection(it) }
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
        // Between 760dp and 1000dp the two-pane layout is used without wide content.
        val wide = maxWidth >= 1000.dp
        if (maxWidth >= 760.dp) Row(Modifier.fillMaxSize()) {
            Column {
                BrandBlock()
                DerivedStatsPanel(draft, Modifier.fillMaxWidth().weight(1f)) { SaveActionSummary(draft.saving, currentSection) }
            }
            EditorContent(
                draft,
                wide,
                requestClose,
                onChange,
                currentSection,
                { currentSection = it },
                Modifier.fillMaxHeight().weight(1f),
                compact = false
            )
            SaveAction(draft.saving, currentSection, onSave)
            // Leaves the lambda so the compact column below is not also composed.
            return@BoxWithConstraints
        }
        Column {
            EditorContent(
                draft,
                wide,
                requestClose,
                onChange,
                currentSection,
                { currentSection = it },
                Modifier.weight(1f),
                compact = true
            )
            DerivedStatsPanel(draft, Modifier.fillMaxWidth().height(112.dp)) { SaveActionSummary(draft.saving, currentSection) }
            SaveAction(draft.saving, currentSection, onSave)
        }
    }
    if (confirmClose) AlertDialog(onDismissRequest = { confirmClose = false }, confirmButton = { confirmAction(draft) { confirmClose = false; onClose() } }, dismissButton = { dismissAction { confirmClose = false } }, title = { confirmTitle(draft) }, text = { confirmText(draft) })
}

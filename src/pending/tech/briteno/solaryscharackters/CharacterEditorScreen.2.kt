package tech.briteno.solaryscharackters

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted

private val editorSections = listOf(
    "Profil",
    "Werte",
    "Attribute",
    "Ausrüstung",
    "Eigenheiten & Ausbildung",
    "Story",
)

// Body of the editor screen: background, header, section tabs or menu, the panels of the
// chosen section, status text and the action buttons.
@Composable
private fun BoxWithConstraintsScope.CharacterEditorBody(
    draft: CharacterDraft,
    leave: () -> Unit,
    sectionState: MutableIntState,
    onChange: (EditorField, Any?) -> Unit,
    onSave: () -> Unit,
) {
    // Tablet layout needs both a width of at least 840 dp and a font scale of at most 1.3, so
    // large fonts fall back to the phone menu even on wide screens.
    val tablet = maxWidth >= 840.dp && LocalDensity.current.fontScale <= 1.3f
    Image(
        painter = painterResource(if (tablet) R.drawable.briteno_bg_creation_tablet else R.drawable.briteno_bg_creation_mobile),
        contentDescription = null,
        modifier = Modifier.matchParentSize(),
        contentScale = ContentScale.Crop,
    )
    // System bars and the keyboard inset the content; the background image above still fills the
    // whole box.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(horizontal = if (tablet) 32.dp else 16.dp),
    ) {
        BackTopBar(draft, leave)
        Text(if (draft.id == null) "Charakter erstellen" else "Charakter bearbeiten", color = ink, style = MaterialTheme.typography.headlineMedium)
        if (!tablet) {
            val menuOpen = remember { mutableStateOf(false) }
            Box {
                // Switching sections is blocked while a save runs. The back button is disabled on
                // the same condition.
                OutlinedButton({ menuOpen.value = true }, modifier = Modifier.fillMaxWidth(), enabled = !draft.saving) {
                    MenuButtonLabel(sectionState)
                }
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    MenuItems(sectionState, draft, menuOpen)
                }
            }
        } else {
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .selectableGroup(),
            ) {
                editorSections.forEachIndexed { index, title ->
                    TextButton(
                        onClick = { selectSection(index, sectionState) },
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .semantics(mergeDescendants = false) { sectionSemantics(index, sectionState) },
                    ) { SectionTabContent(title, index, draft, sectionState) }
                }
            }
        }
        // Only this middle column scrolls and takes the leftover height, so the header, status
        // text and actions stay visible.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Messages are drawn in the error colour above the section content.
            draft.message?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.semantics(mergeDescendants = false) { messageSemantics() },
                )
            }
            // Section indices follow the order of editorSections, which the tabs pass to
            // selectSection. Index 3 ("Ausrüstung") shows only this notice and never any field
            // editors.
            if (sectionIndex(sectionState) == 3) {
                BritenoPanel {
                    Text(
                        "Ausrüstung, Geld und Last sind in dieser App derzeit nur anzeigbar. Änderungen sind ohne Vertrag und Audit-Grundlage nicht verfügbar.",
                        color = muted,
                    )
                }
            } else {
                if (sectionIndex(sectionState) == 1) BritenoPanel { ProfilePanel(draft, onChange) }
                if (sectionIndex(sectionState) == 2) {
                    // A null total shows "–" for both the sum and the remainder. Otherwise the
                    // remainder is 27 minus the total, e.g. a total of 20 leaves 7, and a total of
                    // 30 shows -3.
                    val total = draft.pointBuyTotal()
                    Text(
                        "Point Buy: ${total?.toString() ?: "–"} / 27. Der bestehende Server verlangt für neue oder geänderte Attribute insgesamt exakt 27 Point-Buy-Punkte. Verbleibend: ${total?.let { 27L - it } ?: "–"}. Die abschließende Regelprüfung erfolgt beim Speichern.",
                        color = muted,
                    )
                }
                // Profession is left out once the draft has an id, so it can only be set while
                // creating. Tablets pair fields two per row, except in section 4, which stays one
                // per row.
                editorFields
                    .filter { fieldSection(it) == sectionIndex(sectionState) && !(draft.id != null && it.key == "profession") }
                    .chunked(if (tablet && sectionIndex(sectionState) != 4) 2 else 1)
                    .forEach { row ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { field -> BritenoPanel(Modifier.weight(1f)) { FieldEditor(field, draft, onChange) } }
                            // A lone field in a two-column row gets a spacer of equal weight, so
                            // it keeps half the width instead of stretching across.
                            if (tablet && sectionIndex(sectionState) != 4 && row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                if (sectionIndex(sectionState) == 0) Text(
                    "Notizen sind allgemeine Charakteraufzeichnungen. Kampagnen- und Questnotizen sind hier nicht angebunden.",
                    color = muted,
                )
            }
        }
        // Order sets priority: a running save hides the uncertain and dirty states, and an
        // uncertain result hides unsaved changes.
        Text(
            when {
                draft.saving -> "Speicherung läuft …"
                draft.uncertain -> "Ergebnis unklar – Archiv prüfen"
                draft.dirty -> "Nicht gespeicherte Änderungen"
                else -> "Noch keine Änderungen"
            },
            color = muted,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.semantics(mergeDescendants = false) { statusSemantics() },
        )
        // Above a 1.3 font scale the actions stack full-width in a column; otherwise they share
        // one row with equal weights.
        if (LocalDensity.current.fontScale > 1.3f) {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { Actions(draft, leave, onSave, Modifier.fillMaxWidth()) }
        } else {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) { Actions(draft, leave, onSave, Modifier.weight(1f)) }
        }
    }
}

@Composable
private fun BackTopBar(draft: CharacterDraft, leave: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(leave, enabled = !draft.saving, modifier = Modifier.size(48.dp)) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Zurück") }
        Image(
            painter = painterResource(R.drawable.briteno_logo_horizontal),
            contentDescription = "Briteno Characters",
            modifier = Modifier.height(44.dp).weight(1f),
            contentScale = ContentScale.Fit,
        )
    }
}

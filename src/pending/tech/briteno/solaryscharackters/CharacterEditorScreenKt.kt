package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import tech.briteno.solaryscharackters.ui.theme.Ice
import tech.briteno.solaryscharackters.ui.theme.Muted

/**
 * The order is load-bearing: section indices held in state and returned by fieldSection point into
 * this list, so reordering moves fields and error marks to other sections.
 */
private val editorSections = listOf(
    "Profil",
    "Werte",
    "Attribute",
    "Ausrüstung",
    "Eigenheiten & Ausbildung",
    "Story"
)

private fun MutableState<Boolean>.openSections() {
    value = true
}

private fun MutableState<Boolean>.closeSections() {
    value = false
}

@Composable
private fun RowScope.SectionTitle(section: MutableIntState) {
    // The section index must stay within 0..5; any other value throws IndexOutOfBoundsException
    // here.
    Text(
        "Bereich: ${editorSections[section.intValue]}"
    )
}

@Composable
private fun ColumnScope.SectionMenuItems(
    section: MutableIntState,
    draft: CharacterDraft,
    sectionsOpen: MutableState<Boolean>
) {
    editorSections.forEachIndexed { index, label ->
        DropdownMenuItem(
            text = { SectionMenuLabel(label, index, draft) },
            onClick = { sectionsOpen.selectSection(index, section) }
        )
    }
}

@Composable
private fun SectionMenuLabel(label: String, index: Int, draft: CharacterDraft) {
    // A section is marked with " !" when one of its fields has an error.
    val hasError = editorFields.any {
        // Only errors keyed by a field mapped to this section's index count, so an error on an
        // unmapped key marks no section.
        fieldSection(it) == index && draft.errors.containsKey(it.key)
    }
    Text("$label${if (hasError) " !" else ""}")
}

private fun MutableState<Boolean>.selectSection(index: Int, section: MutableIntState) {
    section.showSection(index)
    closeSections()
}

private fun MutableIntState.showSection(index: Int) {
    intValue = index
}

private fun SemanticsPropertyReceiver.tabSemantics(index: Int, section: MutableIntState) {
    selected = section.intValue == index
    role = Role.Tab
}

@Composable
private fun RowScope.TabLabel(
    label: String,
    index: Int,
    draft: CharacterDraft,
    section: MutableIntState
) {
    // This repeats the menu label's error check; both must change together or tab and menu
    // disagree.
    val hasError = editorFields.any {
        fieldSection(it) == index && draft.errors.containsKey(it.key)
    }
    Text(
        "$label${if (hasError) " !" else ""}",
        color = if (section.intValue == index) Ice else Muted
    )
}

private fun SemanticsPropertyReceiver.politeLiveRegion() {
    // Polite announces changes after current speech instead of interrupting it.
    liveRegion = LiveRegionMode.Polite
}

@Composable
private fun ColumnScope.SectionBody(
    draft: CharacterDraft,
    onChange: (String, String) -> Unit
) {
    Text(
        "Leveländerungen ausdrücklich bestätigen. In Kampagnen gelten die DM-bestätigten XP-/Milestone-Abläufe;" +
            " kein automatischer Aufstieg."
    )
    Text(
        "TP bei Start und Levelaufstieg",
        style = MaterialTheme.typography.titleLarge
    )
    HpDevelopment45(draft, onChange)
    // A missing or non-numeric constitution gives null, and the text below falls back to the "noch
    // offen" note.
    val con = draft.values["constitution"]?.toIntOrNull()
    // floorDiv rounds down for negatives: 15 gives 2, 9 gives -1 (plain division would give 0).
    val modifier = con?.let { Math.floorDiv(it - 10, 2) }
    Text("Leicht: 2W8 · Mittel: 2W10 · Schwer: 2W12", color = Ice)
    Text(
        buildString {
            append("Jeweils ")
            append(modifier?.signed() ?: "KON-Modifikator noch offen")
            append(
                ". Eigentümerregel vom 25.10.2026, für " +
                    "den Start und jedes weitere Level."
            )
        }
    )
    Text(
        "Bestätigtes Rüstungsprofil verwenden, nicht den RK-Verteidigungswert. Externes Ergebnis " +
            "anschließend als bestätigten TP-Wert eintragen. Bestehende TP bleiben " +
            "erhalten; keine automatische Heilung oder Level-Freigabe.",
        color = Muted
    )
}

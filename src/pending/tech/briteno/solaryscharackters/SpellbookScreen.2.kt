package tech.briteno.solaryscharackters

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted

// Draws the spellbook screen: the backdrop, the header, the tabs, the spell panels
// and the confirm and refresh controls.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SpellScreen(
    s: SpellState,
    back: () -> Unit,
    summary: @Composable () -> Unit,
    actions: @Composable () -> Unit,
    resources: @Composable () -> Unit,
    onReason: (String) -> Unit,
    onRefresh: () -> Unit,
    onChoose: (SpellAbility) -> Unit,
) {
    // Keyed on the target id, so switching to another character returns to the first tab. A
    // rotation on the same target keeps the current tab.
    var tab by rememberSaveable(s.target?.id) { mutableIntStateOf(0) }
    var equipmentOpen by rememberSaveable { mutableStateOf(false) }
    // Keyed on the target id and the selection, so any change to either drops a pending
    // confirmation.
    var confirm by rememberSaveable(s.target?.id, s.selected) { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Two-column layout only on wide screens with moderate font scaling.
        val wide = maxWidth >= 840.dp && LocalDensity.current.fontScale <= 1.3f
        // The tablet background is used exactly when the two-column layout is active.
        Image(
            painterResource(if (wide) R.drawable.briteno_bg_character_tablet else R.drawable.briteno_bg_character_mobile),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().imePadding()
                .padding(horizontal = if (wide) 32.dp else 16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Leaving the screen is blocked while a save is running.
                IconButton(back, enabled = !s.saving) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                Text(
                    "Fähigkeiten & Zauberbuch",
                    Modifier.weight(1f),
                    color = ink,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            Text(s.target?.name ?: "", color = ink)
            Text(
                if (s.target?.campaign == null) "Privates Original"
                else "Unabhängige Kampagnenkopie · DM-Autorität",
                color = ice,
            )
            // One bar covers both loading and saving.
            if (s.loading || s.saving) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            FlowRow(Modifier.fillMaxWidth()) {
                // These indices are what the tab checks below compare against, so reordering the
                // labels changes which content each chip shows.
                listOf("Zauber", "Fähigkeiten", "Ressourcen", "Aktionen").forEachIndexed { index, label ->
                    FilterChip(
                        selected = tab == index,
                        onClick = { tab = index },
                        label = { Text(label) },
                        enabled = !s.saving,
                    )
                }
            }
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).testTag("spell-content"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                s.message?.let { message ->
                    BritenoPanel { Text(message, color = ink) }
                }
                val book = s.book
                if (book != null) {
                    // The summary and everything below it wait until a book has loaded.
                    summary()
                    book.equipmentPreview?.let { preview ->
                        TextButton({ equipmentOpen = !equipmentOpen }) {
                            Text(if (equipmentOpen) "Ausrüstung ausblenden" else "Ausrüstung anzeigen")
                        }
                        if (equipmentOpen) {
                            EquipmentPreview47(preview)
                        }
                    }
                    BritenoPanel {
                        // This count covers every kind of known entry, not just the ones the
                        // current tab shows.
                        Text("Bekannte Einträge: ${book.known.size}", color = ink)
                    }
                    when {
                        // The order of these branches matters. The resources and actions tabs
                        // render even while generation is null, but the spell and ability tabs
                        // wait for it.
                        tab == 3 -> actions()
                        tab == 2 -> resources()
                        book.generation == null -> BritenoPanel {
                            Text("Der Zauberstand wird noch berechnet.", color = muted)
                        }
                        tab == 1 -> {
                            // Only the kinds passive and technique appear here. Cantrips and
                            // spells are shown only on the spell tab.
                            val abilities = book.known.filter { it.kind in setOf("passive", "technique") }
                            if (abilities.isEmpty()) {
                                Text("Keine Fähigkeiten für den aktuellen Charakterstand vorhanden.", color = ink)
                            }
                            // Each row holds two entries on wide screens. With weight(1f), an odd
                            // last entry fills its whole row. For example, five abilities give
                            // rows of 2, 2 and 1.
                            abilities.chunked(if (wide) 2 else 1).forEach { row ->
                                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    row.forEach { ability ->
                                        BritenoPanel(Modifier.weight(1f)) {
                                            Text(ability.name, color = ink)
                                        }
                                    }
                                }
                            }
                        }
                        else -> {
                            // Cantrips are listed when allowed or when one is already chosen.
                            val grades = (if (book.cantripAllowed || book.choices.any { it.grade == 0 }) listOf(0)
                            else emptyList()) + (1..4)
                            // Grades 1 to 4 are always listed, even when locked. Grade 0 is listed
                            // only under the condition above.
                            grades.forEach { grade ->
                                val chosen = book.choices.filter { it.grade == grade }
                                // Grade 0 takes every cantrip whatever its grade field. Spells are
                                // matched by grade. Anything already chosen is dropped by id, so
                                // it never appears both as a choice and as open.
                                val open = book.known.filter { ability ->
                                    (grade == 0 && ability.kind == "cantrip" ||
                                        ability.kind == "spell" && ability.grade == grade) &&
                                        book.choices.none { it.ability.id == ability.id }
                                }
                                // Locked grades still list their open entries. Only the header
                                // marks them, and the choose button below is disabled.
                                val locked = grade == 0 && !book.cantripAllowed ||
                                    grade != 0 && grade !in book.grades
                                // This reads, for example, "Grad 2 · 3/4 festgelegt · noch
                                // gesperrt". Each grade holds at most four choices.
                                Text(
                                    (if (grade == 0) "Zaubertricks · " else "Grad $grade · ") +
                                        "${chosen.size}/4 festgelegt" +
                                        (if (locked) " · noch gesperrt" else ""),
                                    color = ice,
                                    style = MaterialTheme.typography.titleLarge,
                                )
                                chosen.forEach { choice ->
                                    BritenoPanel { Text(choice.ability.name, color = ink) }
                                }
                                open.chunked(if (wide) 2 else 1).forEach { row ->
                                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                        row.forEach { ability ->
                                            BritenoPanel(Modifier.weight(1f)) {
                                                Text(ability.name, color = ink)
                                                // This applies the same gate as the lock test, per
                                                // ability kind, plus the cap of four choices per
                                                // grade.
                                                Button(
                                                    { onChoose(ability) },
                                                    enabled = !s.saving && chosen.size < 4 &&
                                                        (if (ability.kind == "cantrip") book.cantripAllowed
                                                        else ability.grade in book.grades),
                                                ) { Text("Wählen") }
                                            }
                                        }
                                    }
                                }
                                // The message appears only when a grade has neither choices nor
                                // open entries, not merely when everything is locked.
                                if (chosen.isEmpty() && open.isEmpty()) {
                                    Text("Keine Zauber dieses Grades verfügbar.", color = muted)
                                }
                            }
                            // The reason field and the confirm button exist only on the spell tab,
                            // and only while something is selected.
                            if (s.selected.isNotEmpty()) {
                                if (s.target?.campaign != null) {
                                    OutlinedTextField(
                                        s.reason,
                                        onReason,
                                        Modifier.fillMaxWidth(),
                                        enabled = !s.saving,
                                        label = { Text("Begründung") },
                                    )
                                }
                                // Campaign copies need a reason before the selection can be confirmed.
                                Button(
                                    { confirm = true },
                                    enabled = !s.saving && !s.loading && !s.uncertain &&
                                        (s.target?.campaign == null || s.reason.trim().isNotEmpty()),
                                ) {
                                    Text(if (s.saving) "Wird gespeichert …" else "Auswahl übernehmen")
                                }
                            }
                        }
                    }
                }
                // This sits outside the book branch, so it shows on every tab. Its expanded state
                // collapses when the target changes.
                s.book?.unavailable?.takeIf { it.isNotEmpty() }?.let { unavailable ->
                    var showUnavailable by rememberSaveable(s.target?.id) { mutableStateOf(false) }
                    TextButton({ showUnavailable = !showUnavailable }) {
                        Text("Nicht verfügbar (${unavailable.size})" + if (showUnavailable) " ▲" else " ▼")
                    }
                    if (showUnavailable) {
                        unavailable.forEach { spell ->
                            BritenoPanel { Text(spell.name, color = muted) }
                        }
                    }
                }
                // Refresh is disabled while any selection is pending, as well as during loading or
                // saving.
                OutlinedButton(onRefresh, enabled = !s.loading && !s.saving && s.selected.isEmpty()) {
                    Text("Aktualisieren")
                }
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

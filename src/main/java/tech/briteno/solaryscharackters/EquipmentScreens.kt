/*
 * Shows a character's equipment slots and lets the user put an inventory entry into a slot, swap
 * it, or clear the slot after a confirmation dialog. EquipmentRoute collects the controller's
 * state and hands it, with the controller's callbacks, to EquipmentScreen. EquipmentScreen only
 * renders that state and keeps two local values that drive the dialog. With no slot selected it
 * lists every slot. With a slot selected it shows that slot's current entry and the entries that
 * can be chosen, and the dialog's confirm button passes the chosen entry id, or null to clear, to
 * onAssign.
 */
package tech.briteno.solaryscharackters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import tech.briteno.solaryscharackters.ui.theme.background
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted

@Composable
fun EquipmentRoute(controller: EquipmentController) {
    // collectAsState turns the controller's state flow into Compose state, so each new emission
    // recomposes EquipmentScreen with the latest value.
    val s by controller.state.collectAsState()
    EquipmentScreen(
        s,
        controller::back,
        controller::refresh,
        controller::select,
        controller::assign
    )
}

@Composable
fun EquipmentScreen(
    s: EquipmentState,
    onBack: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onSelect: (String) -> Unit = {},
    onAssign: (String?) -> Unit = {}
) {
    // Both dialog values are keyed on s.selected, so switching to another slot or back to the list
    // closes any open dialog and forgets the chosen target.
    var confirm by remember(s.selected) { mutableStateOf(false) }
    // A null target means the confirmed action clears the slot, and a non-null target is the entry
    // id to assign.
    var target by remember(s.selected) { mutableStateOf<String?>(null) }
    // This one flag gates the slot buttons, entry buttons and confirm button; for example, ready
    // with saving in progress gives false, so nothing can be changed mid-save.
    val enabled = s.ready && !s.loading && !s.saving
    // The handler is always enabled, so a system back press during saving is consumed and ignored
    // instead of leaving the screen.
    BackHandler(true) { if (!s.saving) onBack() }
    BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
        // Both conditions must hold; a 900dp-wide window with fontScale 1.5 is treated as a phone,
        // so large text gets one full-width column and smaller padding.
        val tablet = maxWidth >= 840.dp && LocalDensity.current.fontScale <= 1.3f
        Image(
            painterResource(
                if (tablet) R.drawable.briteno_bg_main_tablet else R.drawable.briteno_bg_main_mobile
            ),
            null,
            Modifier.matchParentSize(),
            contentScale = ContentScale.Crop
        )
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = if (tablet) 32.dp else 16.dp), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onBack, Modifier.size(48.dp), enabled = !s.saving) {
                    Icon(
                        painterResource(R.drawable.briteno_icon_back),
                        "Zurück"
                    )
                }
                Image(
                    painterResource(R.drawable.briteno_logo_horizontal), "Briteno Characters",
                    Modifier.weight(1f).height(44.dp), contentScale = ContentScale.Fit
                )
            }
            // Keying on the selection rebuilds the scrolling column, so its scroll state starts at
            // the top whenever the view switches between the slot list and a slot's detail.
            key(s.selected) {
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).testTag("equipment-content"),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // This is null when nothing is selected or the selected id matches no loaded
                    // slot, and both cases fall back to the slot list.
                    val slot = s.slots.firstOrNull { it.id == s.selected }
                    Text(slot?.label ?: "Ausrüstung", color = ink, style = MaterialTheme.typography.headlineMedium)
                    Text(s.characterName, color = ice)
                    Text(
                        "Ein Stück je belegtem Slot reserviert. Gesamtmenge bleibt erhalten. Passive Vorschau getrennt von Basiswerten. Keine automatische Zweihand- oder Munitionsberechnung.",
                        color = muted
                    )
                    if (s.loading || s.saving) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                        // Saving takes precedence in the label when both flags are set.
                        Text(if (s.saving) "Speichern und Bestand abgleichen …" else "Ausrüstung wird geladen …", color = ice)
                    }
                    s.message?.let { Text(it, color = ice) }
                    s.error?.let { BritenoPanel { Text(it, color = MaterialTheme.colorScheme.error); Text("Bis zum erfolgreichen Neuladen sind alle Änderungen gesperrt.", color = muted) } }
                    // Reloading stays possible while an error is shown, since it depends only on
                    // loading and saving, not on ready.
                    TextButton(
                        onClick = onRefresh,
                        enabled = !s.loading && !s.saving
                    ) { Text("Ausrüstung neu laden") }
                    // The preview is hidden until the state reports ready, even if a preview value
                    // is present.
                    if (s.ready) s.preview?.let { EquipmentPreview(it) }
                    if (slot == null) {
                        val columns = if (tablet) 2 else 1
                        // The slots are chunked into rows by column count; for example, five slots
                        // on a tablet give rows of 2, 2 and 1.
                        s.slots.chunked(columns).forEach { rowSlots ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                rowSlots.forEach { current ->
                                    BritenoPanel(Modifier.weight(1f)) {
                                        Text(current.label, style = MaterialTheme.typography.titleLarge)
                                        // An assigned entry missing from the loaded inventory asks for a reload
                                        val name = current.entryId?.let { id -> s.entries.firstOrNull { it.id == id }?.name ?: "Eintrag neu laden" } ?: "Frei"
                                        Text(name, color = ice)
                                        // Quantity figures appear only for assigned slots, because
                                        // a free slot has no entry to count.
                                        if (current.entryId != null) Text("Gesamt ${current.total} · reserviert 1 · verfügbar ${current.available}", color = muted)
                                        OutlinedButton(
                                            onClick = { onSelect(current.id) },
                                            Modifier.testTag("equipment-slot-${current.id}"),
                                            enabled = enabled
                                        ) { Text(if (current.entryId == null) "Ausrüsten" else "Austauschen / Ablegen") }
                                    }
                                }
                                // A weighted spacer fills the second column, so a lone last panel
                                // stays half width like the panels above it.
                                if (tablet && rowSlots.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                    } else {
                        // The clear panel appears only when the selected slot holds an entry; it
                        // opens the dialog with target set to null.
                        slot.entryId?.let {
                            BritenoPanel {
                                // If the assigned entry is not among the loaded entries, the name
                                // falls back to an empty string.
                                val current = s.entries.firstOrNull { entry -> entry.id == it }
                                Text("Aktuell: ${current?.name.orEmpty()}", style = MaterialTheme.typography.titleLarge)
                                Text("Gesamt ${slot.total} · reserviert 1 · verfügbar ${slot.available}", color = ice)
                                OutlinedButton(
                                    {
                                        target = null
                                        confirm = true
                                    },
                                    enabled = enabled
                                ) { Text("Ausrüstung ablegen") }
                            }
                        }
                        Text("Eigenen Inventareintrag auswählen", color = ink, style = MaterialTheme.typography.titleLarge)
                        // The empty hint waits until loading finishes, so it does not appear while
                        // entries are still arriving.
                        if (s.entries.isEmpty() && !s.loading) BritenoPanel { Text("Keine Ausrüstungseinträge mit freiem Bestand.", color = muted); Text("Briteno Inventar zuerst dort erfassen.", color = muted) }
                        val columns = if (tablet) 2 else 1
                        s.entries.chunked(columns).forEach { rowEntries ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                rowEntries.forEach { entry ->
                                    val occupied = s.slots.firstOrNull { it.entryId == entry.id }
                                    BritenoPanel(Modifier.weight(1f)) {
                                        Text(entry.name, style = MaterialTheme.typography.titleLarge)
                                        Text("Gesamtmenge: ${entry.quantity}", color = ice)
                                        Text(
                                            occupied?.let { "Bereits zugeordnet: ${it.label}. Zuerst dort ablegen." } ?: "Frei zuordenbar · keine Eignungsprüfung",
                                            color = muted
                                        )
                                        Button(
                                            {
                                                // Setting target before confirm means the dialog
                                                // composes with this entry's id already in place.
                                                target = entry.id
                                                confirm = true
                                            },
                                            Modifier.testTag("equipment-entry-${entry.id}"),
                                            enabled = enabled && occupied == null
                                        ) { Text(if (slot.entryId == null) "Auswählen" else "Damit austauschen") }
                                    }
                                }
                                if (tablet && rowEntries.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
    // Tapping outside the dialog or pressing back closes it only when no save is running, while
    // the cancel button closes it in any case.
    if (confirm) AlertDialog(
        { if (!s.saving) confirm = false },
        {
            TextButton(
                {
                    // The dialog closes first, then onAssign receives the target as read at click
                    // time.
                    confirm = false
                    onAssign(target)
                },
                enabled = enabled
            ) { Text("Bestätigen") }
        },
        dismissButton = { TextButton({ confirm = false }) { Text("Abbrechen") } },
        title = { Text(if (target == null) "Ausrüstung ablegen?" else "Zuordnung bestätigen?") },
        text = {
            Text(
                when (val id = target) {
                    // A null target yields the clear-slot wording; any other id looks up the
                    // entry's name, which becomes empty if that entry is no longer loaded.
                    null -> "Die Reservierung wird aufgehoben. Die Gesamtmenge bleibt unverändert."
                    else -> "${s.entries.firstOrNull { it.id == id }?.name.orEmpty()} wird diesem Slot zugeordnet. Eine vorhandene Zuordnung wird ersetzt, keine Inventarmenge verändert."
                }
            )
        }
    )
}

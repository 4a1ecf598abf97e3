package tech.briteno.solaryscharackters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import tech.briteno.solaryscharackters.ui.theme.background
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.panel

/**
 * Stateless screen: all data comes from s and every change goes out through callbacks, which
 * default to no-ops.
 */
@Composable
fun SpellScreen(
    s: SpellState,
    onBack: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onChoose: (String) -> Unit = {},
    onReason: (String) -> Unit = {},
    onSave: () -> Unit = {},
    resources: @Composable () -> Unit = {},
    actions: @Composable () -> Unit = {},
    summary: @Composable () -> Unit = {}
) {
    // Plain remember, so an open dialog is dropped on configuration change.
    val confirm = remember { mutableStateOf(false) }
    val discard = remember { mutableStateOf(false) }
    val target = s.target
    // Keyed on target, so switching characters closes the equipment overlay.
    val equipmentOpen = remember(target) { mutableStateOf<Boolean>(false) }
    // Saveable and keyed on the target id: the tab survives recreation but resets to 0 for a
    // different character or a new one (null id).
    val tab = rememberSaveable(target?.id) {
        mutableIntStateOf(0)
    }

    // Ignored while saving; asks before dropping pending selections.
    val back = { if (!s.saving) if (s.selected.isNotEmpty()) discard.value = true else onBack() }
    // System back goes through the same guard as the screen's own back action.
    BackHandler(onBack = back)
    BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
        if (!maxWidth.isSpacious) {
            Column {
                Box(Modifier.weight(1f)) {
                    equipmentOverlay(equipmentOpen, resources, onReason, actions, summary)
                }

            }
        } else Row(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxHeight()) {
                Box(Modifier.fillMaxSize()) {
                    equipmentOverlay(equipmentOpen, resources, onReason, actions, summary)
                }
            }

        }
    }
    // Shown only while a book is loaded. A null target means a new character, so the wording
    // switches between create and update.
    if (confirm.value && s.book != null) AlertDialog(
        containerColor = panel,
        titleContentColor = ink,
        textContentColor = ink,
        onDismissRequest = { confirm.value = false },
        confirmButton = {
            TextButton(
                onClick = {
                    confirm.value = false
                    onSave()
                },
                colors = ButtonDefaults.textButtonColors(contentColor = ink)
            ) { Text(if (s.target == null) "Create" else "Save") }
        },
        dismissButton = {
            TextButton(
                onClick = { confirm.value = false },
                colors = ButtonDefaults.textButtonColors(contentColor = ink)
            ) { Text("Keep editing") }
        },
        title = {
            Text(
                if (s.target == null) "Create character?" else "Save changes?",
                color = ink,
                style = MaterialTheme.typography.titleLarge
            )
        },
        text = {
            val p = s.plan
            Text(
                if (s.target == null) "${p?.name} will be created with your selections."
                else "This will update ${p?.name}.",
                color = ink,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    )
    if (discard.value) AlertDialog(
        containerColor = panel,
        onDismissRequest = { discard.value = false },
        confirmButton = {
            TextButton(
                onClick = {
                    discard.value = false
                    onBack()
                },
                colors = ButtonDefaults.textButtonColors(contentColor = Color.Red)
            ) { Text("Discard") }
        },
        dismissButton = {
            TextButton(
                onClick = { discard.value = false },
                colors = ButtonDefaults.textButtonColors(contentColor = ink)
            ) { Text("Keep editing") }
        },
        title = { Text("Discard changes?") },
        text = { Text("Your level, class, species, spell, and feat selections on this screen will be lost.") }
    )
}

package tech.briteno.solaryscharackters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import tech.briteno.solaryscharackters.ui.theme.background

@Composable
fun QuestScreen(
    state: QuestState,
    onBack: () -> Unit = {},
    onRefresh: (Boolean) -> Unit = {},
    onSelect: (String) -> Unit = {},
    onEdit: (Boolean) -> Unit = {},
    onChange: (String, String) -> Unit = { _, _ -> },
    onSave: () -> Unit = {},
    onRelease: () -> Unit = {},
    onToggle: (String) -> Unit = {},
    onPublish: () -> Unit = {},
    completion: CompletionState = CompletionState(),
    onCompletionRefresh: () -> Unit = {},
    onCompletionAct: (String) -> Unit = {},
    onReward: (QuestCompletion) -> Unit = {},
    onOwnRewards: () -> Unit = {},
    onCorrect: (String, CompletionStatus, String) -> Unit = { _, _, _ -> },
    onHistory: (String) -> Unit = {},
    onMoney: () -> Unit = {},
    npcPanel: @Composable () -> Unit = { QuestNpcPanel() }
) {
    // Plain remember, not rememberSaveable, so an open dialog closes on configuration change.
    val discard = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    // Keyed on state and onBack so the back handler and on-screen back read the current state and
    // callback, not stale ones captured at first composition.
    val leave = remember(state, onBack) { { state.questScreenLeave(onBack, discard) } }
    // Controls stay disabled while loading, saving, blocked or denied.
    val enabled = !state.loading && !state.saving && !state.blocked && !state.denied
    // System back takes the same leave path as the on-screen back action.
    BackHandler(onBack = leave)
    BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
        questScreenContent(state, enabled, onSave, leave, onEdit, onRefresh, completion, onCompletionRefresh, onCompletionAct, onReward, onCorrect, onHistory, onOwnRewards, onMoney, npcPanel, onRelease, onSelect, onChange, onToggle, confirm)
    }
    if (questScreenShowDiscard(discard)) {
        // Each button clears the flag first so the dialog closes whatever the callback does.
        AlertDialog(
            onDismissRequest = { questScreenDismissDiscard(discard) },
            confirmButton = { TextButton(onClick = { discard.value = false; onBack() }) { Text("Discard") } },
            dismissButton = { TextButton(onClick = { discard.value = false }) { Text("Stay") } },
            title = { Text("Discard changes?") },
            text = { Text("Leaving will discard unsaved changes.") }
        )
    }
    // A null quest means creating, otherwise republishing; title, button and text follow that.
    if (questScreenShowConfirm(confirm)) {
        AlertDialog(
            onDismissRequest = { questScreenDismissConfirm(confirm) },
            confirmButton = { TextButton(onClick = { confirm.value = false; onPublish() }) { Text(if (state.quest == null) "Create" else "Republish") } },
            dismissButton = { TextButton(onClick = { confirm.value = false }) { Text("Cancel") } },
            title = { Text(if (state.quest == null) "Create quest?" else "Republish quest?") },
            text = { Text(if (state.quest == null) "Only members with Quest:Admin will see it." else "Optional shared data will become visible. Personal data will not.") }
        )
    }
}

internal fun questScreenShowDiscard(discard: MutableState<Boolean>) = discard.value

internal fun questScreenDismissDiscard(discard: MutableState<Boolean>) {
    discard.value = false
}

/**
 * All conditions must hold. Scope "All" keeps everything and "Errors" keeps failed entries. Any
 * other scope must equal cat exactly. The query matches case-insensitively over the fields joined
 * by spaces, so it can span two adjacent fields.
 */
internal fun QuestState.questScreenLogVisible(
    errorsOnly: Boolean,
    query: String,
    scope: String,
) = log.filter {
    (!errorsOnly || it.failed) &&
        (scope == "All" ||
            (scope == "Errors" && it.failed) ||
            it.cat == scope) &&
        (query.isBlank() ||
            listOf(it.time, it.status, it.cat, it.source, it.route, it.summary)
                .joinToString(" ")
                .contains(query, true))
}

internal fun QuestState.questScreenLeave(
    onBack: () -> Unit,
    discard: MutableState<Boolean>,
) {
    questScreenLeaveTo(questScreenLeaveDestination(dirty, onBack), discard)
}

internal fun questScreenLeaveDestination(
    dirty: Boolean,
    onBack: () -> Unit,
): () -> Unit = onBack

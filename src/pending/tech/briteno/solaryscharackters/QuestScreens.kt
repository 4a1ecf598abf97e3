package tech.briteno.solaryscharackters

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun QuestRoute(controller: QuestController) {
    val state by controller.state.collectAsStateWithLifecycle()
    val completion by controller.completion.state.collectAsStateWithLifecycle()
    val rewards by controller.rewards.state.collectAsStateWithLifecycle()
    val money by controller.money.state.collectAsStateWithLifecycle()
    // This returns before the effect below, so completion is neither opened nor cleared while the
    // money screen is shown.
    if (money.campaign != null) {
        MoneyScreen44(controller.money)
        return
    }
    // The draft wins over the released quest. Revision falls back to 0 when neither exists.
    val questId = state.draft?.id ?: state.released?.id
    val questRevision = state.draft?.revision ?: state.released?.revision ?: 0
    // Keys include revision and the campaign's isDm, so a new quest revision or a role change
    // reopens completion even when the page stays the same.
    LaunchedEffect(
        state.page,
        questId,
        questRevision,
        state.campaign?.id,
        state.campaign?.isDm
    ) {
        if (state.page == QuestPage.DETAIL && questId != null && state.campaign != null) {
            controller.completion.open(
                state.campaign!!.id,
                questId,
                state.campaign!!.isDm,
                questRevision
            )
        } else {
            // Any page other than DETAIL, or a missing quest or campaign, drops completion state.
            controller.completion.clear()
        }
    }
    // The rewards screen returns after the effect, so completion stays loaded behind it.
    if (rewards.visible) {
        RewardRoute(controller.rewards)
        return
    }
    // The screen shows saving while either the quest or completion is saving.
    val shown = state.copy(saving = state.saving || completion.saving)
    QuestScreen(
        state = shown,
        onBack = remember(controller) { controller::back },
        onRefresh = remember(controller) { controller::refresh },
        onSelect = remember(controller) { controller::select },
        onEdit = remember(controller) { controller::edit },
        onChange = remember(controller) { controller::change },
        onSave = remember(controller) { controller::save },
        onReleaseForm = remember(controller) { controller::releaseForm },
        onToggle = remember(controller) { controller::toggle },
        onPublish = remember(controller) { controller::publish },
        completionState = completion,
        onCompletionRefresh = remember(controller.completion) { controller.completion::refresh },
        onCompletionAct = remember(controller.completion) { controller.completion::act },
        onCompletionContextOpen = remember(state, controller, questId, completion) {
            { row: QuestCompletion -> controller.completion.openContext(row, questId) }
        },
        onCompletionContextClose = remember(state, controller, questId) {
            { controller.completion.closeContext(questId) }
        },
        onCompletionCorrect = remember(controller.completion) { controller.completion::correct },
        onCompletionHistory = remember(controller.completion) { controller.completion::history },
        onCompletionDraft = remember(state, questId, controller) {
            { controller.completion.submit(questId) }
        },
        content = {
            when (state.page) {
                QuestPage.EDIT -> QuestEdit(controller)
                QuestPage.DETAIL -> QuestDetail(controller)
                QuestPage.LIST -> QuestList(controller)
            }
        }
    )
}

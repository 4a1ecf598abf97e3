package tech.briteno.solaryscharackters

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

// This file holds part of the top-level functions of the quest screens: small readers of the
// quest, completion, reward and money states, the click handlers that open rewards and money,
// and the composable body of the quest route.

private val questState: (State<QuestState>) -> QuestState = { it.value }

private val completionState: (State<CompletionState>) -> CompletionState = { it.value }
private val rewardState: (State<RewardState>) -> RewardState = { it.value }
private val moneyState: (State<MoneyState44>) -> MoneyState44 = { it.value }

// Opens the reward screen for one completion row; the title comes from the draft, else the release.
private fun openRewardForRow(
    controller: QuestController,
    questId: String?,
    state: State<QuestState>,
    completion: State<CompletionState>,
    row: QuestCompletion,
) {
    // Reading the state once keeps every field from the same snapshot. The !! and getValue calls
    // throw when the campaign, the quest id, both draft and release, or a "title" field is
    // missing. A user with no known character name gets an empty string.
    val snapshot = questState(state)
    controller.rewards.open(
        RewardContext(
            campaignId = snapshot.campaign!!.id,
            questId = questId!!,
            questTitle = (snapshot.draft?.fields ?: snapshot.released!!.fields).getValue("title"),
            userId = row.userId,
            characterName = completionState(completion).names[row.userId] ?: "",
            revision = row.revision,
            cycle = row.cycle,
        )
    )
}

/**
 * Unlike openMoney, this throws instead of returning when the campaign, the quest id, the release
 * or its "title" field is missing.
 */
private fun openRewardForRelease(controller: QuestController, questId: String?, state: State<QuestState>) {
    val snapshot = questState(state)
    controller.rewards.open(
        RewardContext(
            campaignId = snapshot.campaign!!.id,
            questId = questId!!,
            questTitle = snapshot.released!!.fields.getValue("title"),
        )
    )
}

// Does nothing when the campaign or the quest id is missing.
private fun openMoney(state: State<QuestState>, questId: String?, controller: QuestController) {
    val snapshot = questState(state)
    val campaign = snapshot.campaign
    if (campaign == null || questId == null) return
    controller.money.open(campaign, questId)
}

// The controller's function references are remembered per controller instance.
@Composable
private fun questRouteContent(state: State<QuestState>, controller: QuestController) {
    val s = questState(state)
    // The NPC panel is only shown while a draft exists.
    val npc44 = s.draft
    if (npc44 != null) {
        // Recompositions with the same controller reuse these references, and a new controller
        // instance gets fresh ones.
        val openRecord = remember(controller) { controller::openRecord }
        val recordPromotion = remember(controller) { controller::recordPromotion }
        val dismissNpc = remember(controller) { controller::dismissNpc }
        QuestNpcPanel44(
            npc44.revision,
            openRecord,
            recordPromotion,
            dismissNpc,
        )
    }
}

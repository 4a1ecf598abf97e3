package tech.briteno.solaryscharackters

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle

// Binds the CopyController callbacks and the collected screen state to CopyScreen.
@Composable
public fun CopyRoute(
    controller: CopyController,
    onCraft: (CampaignCopy) -> Unit = {},
    onSpellbook: (CampaignCopy) -> Unit = {},
    actionSummary: @Composable ((CampaignCopy) -> Unit) = {}
) {
    // Collection pauses while the lifecycle is below STARTED, so state stops updating in the
    // background; reading value here makes this route recompose on each emission.
    val state = controller.state.collectAsStateWithLifecycle()
    // Arguments are positional, so their order must track CopyScreen's parameter list; swapping
    // two callbacks of the same type would still compile.
    CopyScreen(
        state.value,
        controller::back,
        controller::refresh,
        controller::select,
        controller::assignment,
        controller::assignmentOptions,
        controller::assign,
        controller::edit,
        controller::change,
        controller::item,
        controller::save,
        controller::cancelEdit,
        controller::decide,
        controller::archive,
        controller::archiveSelect,
        controller::prepareDeath,
        controller::deathReason,
        controller::confirmDeath,
        controller::cancelDeath,
        onCraft,
        onSpellbook,
        controller::resurrect,
        { row -> actionSummary(row) },
        { text -> controller.mutate("effect-intent") { effectIntent(text) } }
    )
}

package tech.briteno.solaryscharackters

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

// Top-level wrapper that collects the spell controller's state and the ability
// actions controller's state and forwards everything to the stateless SpellScreen.
// Inline panels are passed as @Composable lambdas.
@Composable
fun SpellRoute(
    controller: SpellController,
    onBack: () -> Unit
) {
    // Collection pauses while the lifecycle is below STARTED, so no updates arrive while the
    // screen is in the background.
    val state by controller.state.collectAsStateWithLifecycle()
    // The ability panel reads this separate flow, but its refresh still calls controller.refresh,
    // not the actions controller.
    val abilityState by controller.actions.state.collectAsStateWithLifecycle()
    // The resource and conditions panels render nothing while state.target is null, and their rest
    // and access-loss calls use the target they rendered.
    SpellScreen(
        state = state,
        onBack = onBack,
        onRefresh = controller::refresh,
        onSelect = controller::choose,
        onReason = controller::reason,
        onSave = controller::save,
        resourceContent = {
            state.target?.let { target ->
                ResourcePanel(
                    target = target,
                    onRest = { controller.rest(target) },
                    onGrant = { delta -> controller.grant(target, delta) },
                    onAccessLost = { error -> controller.resourceAccessLost(target, error) },
                    onBack = onBack
                )
            }
        },
        abilityContent = {
            AbilityActionsPanel(
                state = abilityState,
                onRefresh = controller::refresh,
                onUse = controller.actions::use,
                onCancel = controller.actions::cancel,
                onRetry = controller.actions::retry,
                onBack = onBack
            )
        },
        conditionsContent = {
            state.target?.let { target ->
                ActionSummary44(
                    target = target,
                    onRest = { controller.rest(target) },
                    onAccessLost = { error -> controller.resourceAccessLost(target, error) },
                    compact = true
                )
            }
        }
    )
}

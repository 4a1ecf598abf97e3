package tech.briteno.solaryscharackters

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle

// Watches the workshop state and hands it, with the controller's actions, to WorkshopScreen.
@Composable
internal fun WorkshopRoute(
    c: WorkshopController,
    onPrivate: () -> Unit = {},
) {
    // Collection pauses whenever the lifecycle drops below STARTED, so updates arrive only while
    // the screen is visible.
    val uiState = c.state.collectAsStateWithLifecycle()
    // Character loading is pinned to BritenoResource.Characters, so the screen passes only an id
    // and the editable flag.
    WorkshopScreen(
        state = uiState.value,
        onBack = c::back,
        onRefresh = c::refresh,
        onCreate = c::create,
        onSelect = c::select,
        onView = c::view,
        onQuery = c::query,
        onText = c::change,
        onToggle = c::toggle,
        onSave = c::save,
        onPreview = c::preview,
        onDiscard = c::prepareDiscard,
        onReason = c::reason,
        onConfirm = c::confirm,
        onCancel = c::cancel,
        onFollowUp = c::followup,
        onSelectParameter = c::parameter,
        onFinish = c::prepareFinish,
        onPrivate = onPrivate,
        loadCharacter = { id, editable -> c.loadResource(id, BritenoResource.Characters, editable) },
    )
}

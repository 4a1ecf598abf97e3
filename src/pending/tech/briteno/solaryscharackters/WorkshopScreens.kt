package tech.briteno.solaryscharackters

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.briteno.solaryscharackters.ui.theme.background
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.panel

// Actions whose confirmation requires consent for the attached image.
private fun confirmNeedsImage(action: String) = action == WorkshopBackend.ActionSubmitCreate || action == WorkshopBackend.ActionPublishShared || action == WorkshopBackend.ActionSubmitImprovement

@Composable
fun WorkshopScreen(
    state: WorkshopState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRegisterPrivate: () -> Unit,
    onNew: () -> Unit,
    onOpenTemplate: (WorkshopDraft) -> Unit,
    onEdit: (WorkshopItem) -> Unit,
    onField: (String, String) -> Unit,
    onHeader: (WorkshopComponent) -> Unit,
    onComponent: (String, String, String) -> Unit,
    onImage: (String, String, String, String) -> Unit,
    onSave: () -> Unit,
    onPreview: () -> Unit,
    onSubmitCreate: () -> Unit,
    onDiscard: () -> Unit,
    onChangeRequested: () -> Unit,
    onImageSearch: (String) -> Unit,
    onSubmitImprovement: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    onImageReason: (String) -> Unit,
) {
    // Keyed on the pending action and preview URL, so consent resets to false whenever a different
    // confirmation or image appears, and survives configuration changes otherwise.
    var imageConsent by rememberSaveable(state.confirm, state.confirmImagePreviewUrl) { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
        // maxHeight comes from BoxWithConstraints and is used for the proportional bottom padding
        // of the scrolling column.
        WorkshopContent(
            state, onBack, onRefresh, onRegisterPrivate, onNew, onOpenTemplate, onEdit,
            onField, onHeader, onComponent, onImage, onSave, onPreview, onSubmitCreate,
            onDiscard, onChangeRequested, onImageSearch, onSubmitImprovement, maxHeight,
        )
    }
    val pending = state.confirm
    if (pending != null) {
        AlertDialog(
            onDismissRequest = onCancel,
            containerColor = panel, titleContentColor = ink, textContentColor = ink,
            title = { Text(confirmTitle(pending)) },
            text = {
                val needsImage = confirmNeedsImage(pending) && state.confirmImagePreviewUrl.isNotBlank()
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(confirmBody(pending, state))
                    if (needsImage) {
                        ImageConsent(state.confirmImagePreviewUrl, imageConsent, onImageReason) { imageConsent = it }
                    }
                    if (state.confirmInfo.isNotBlank()) {
                        Text(state.confirmInfo, color = neonOrange, fontSize = 12.sp, fontFamily = mono)
                    }
                    // This hint stays visible until consent is given, explaining why the confirm
                    // button is disabled.
                    if (needsImage && !imageConsent) {
                        Text("Seleziona il consenso per confermare.", color = magenta, fontSize = 12.sp, fontFamily = mono)
                    }
                }
            },
            confirmButton = {
                val needsImage = confirmNeedsImage(pending) && state.confirmImagePreviewUrl.isNotBlank()
                TextButton(
                    enabled = !needsImage || imageConsent,
                    onClick = { if (!needsImage || imageConsent) onConfirm() },
                ) {
                    // While busy only the label changes; the enabled state depends on consent
                    // alone.
                    Text(if (state.busy) "…" else "Conferma", color = neonCyan)
                }
            },
            dismissButton = {
                TextButton(onClick = onCancel) { Text("Annulla", color = gray) }
            },
        )
    }

}

@Composable
private fun WorkshopContent(
    state: WorkshopState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRegisterPrivate: () -> Unit,
    onNew: () -> Unit,
    onOpenTemplate: (WorkshopDraft) -> Unit,
    onEdit: (WorkshopItem) -> Unit,
    onField: (String, String) -> Unit,
    onHeader: (WorkshopComponent) -> Unit,
    onComponent: (String, String, String) -> Unit,
    onImage: (String, String, String, String) -> Unit,
    onSave: () -> Unit,
    onPreview: () -> Unit,
    onSubmitCreate: () -> Unit,
    onDiscard: () -> Unit,
    onChangeRequested: () -> Unit,
    onImageSearch: (String) -> Unit,
    onSubmitImprovement: () -> Unit,
    maxHeight: Dp,
) {
    // The search text is held above the mode switch, so it persists when leaving Main for another
    // mode and returning.
    var query by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = maxHeight * 0.22f),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Back navigation is allowed only from Main; other modes offer their own way back.
            WorkshopBackButton(onBack, enabled = state.mode == WorkshopMode.Main)
            Text(workshopFriendlyPageTitle(state), Modifier.weight(1f).padding(horizontal = 8.dp), color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            TextButton(onClick = onRefresh, enabled = !state.busy) {
                Text("Aggiorna", color = neonCyan, fontFamily = mono, fontWeight = FontWeight.SemiBold)
            }
        }

        val registered = state.mode == WorkshopMode.Registered
        val banError = when {
            !registered -> "PRIVATE_PROVIDER"
            state.mode == WorkshopMode.Banned -> state.banReason.ifBlank { "UTENTE_BANNATO" }
            else -> ""
        }
        ResultCard(state.error, state.notice, banError)

        // Unregistered: explain and register. Banned gets no extra banner.
        if (!registered && state.mode != WorkshopMode.Banned) {
            WBanner("Crea schede", "$WorkshopTitle richiede il provider pubblico registrato. Registrati pubblicamente per creare e condividere le schede di community; il provider speciale resta disponibile solo nella pagina del tuo account personale.")
            AppRetryRefresh(!state.busy, onRegisterPrivate, "Registrati pubblico", onRefresh, "Aggiorna stato")
        }
        if (state.mode == WorkshopMode.Banned) {
            AppRetryRefresh(!state.busy, onRegisterPrivate, "Riprova", onRefresh, "Aggiorna account")
        }

        when (state.mode) {
            WorkshopMode.Main -> WorkshopMain(
                state = state, onOpenTemplate = onOpenTemplate, onField = onField,
                onImage = onImage,
                onImageBack = { update ->
                    onComponent(WorkshopBackend.ComponentContent, update, state.content.ifBlank { state.draft.content })
                },
                activeTab = state.activeTab,
                query = query, onQuery = { query = it }, onEdit = onEdit,
            )
            WorkshopMode.Editor -> WorkshopEditor(state, onField, onHeader, onComponent, onImage, onSave, onPreview, onNew, onSubmitCreate, onDiscard)
            WorkshopMode.Preview -> WorkshopPreview(
                state = state,
                onBack = onEdit@{ onEdit(state.selected ?: return@onEdit) },
                onImageSearch = onImageSearch,
                onChangeRequest = onChangeRequested,
                onImprovement = state.selected?.let { { onSubmitImprovement() } },
            )
            WorkshopMode.Change -> WorkshopChange(state, onChangeRequested)
            else -> Unit
        }
    }
}

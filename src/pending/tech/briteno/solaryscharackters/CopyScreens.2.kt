package tech.briteno.solaryscharackters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.briteno.solaryscharackters.ui.theme.Background
import tech.briteno.solaryscharackters.ui.theme.IconAction
import tech.briteno.solaryscharackters.ui.theme.Typography

@Composable
fun CopyScreen(
    s: CopyState,
    onBack: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onSelect: (CampaignCopy) -> Unit = {},
    onAssignment: () -> Unit = {},
    onOptions: (String, Boolean, Boolean) -> Unit = { _, _, _ -> },
    onAssign: () -> Unit = {},
    onEdit: () -> Unit = {},
    onChange: (String, String) -> Unit = { _, _ -> },
    onItem: (Int, CopyItem?) -> Unit = { _, _ -> },
    onSave: () -> Unit = {},
    onCancel: () -> Unit = {},
    onDecision: (CopyProposal, Boolean, String) -> Unit = { _, _, _ -> },
    onArchive: () -> Unit = {},
    onArchiveSelect: (DeathRecord) -> Unit = {},
    onDeath: () -> Unit = {},
    onDeathReason: (String) -> Unit = {},
    onConfirmDeath: () -> Unit = {},
    onCancelDeath: () -> Unit = {},
    onCraft: (CampaignCopy) -> Unit = {},
    onSpellbook: (CampaignCopy) -> Unit = {},
    onResurrect: (String) -> Unit = {},
    actionSummary: @Composable (CampaignCopy) -> Unit = {},
    image: @Composable (String) -> Unit = {},
) {
    // Holds the pending confirmation kind. Any value other than "salvar" or "descartar" runs
    // onAssign, though its button and title still read as discard.
    var confirm by remember { mutableStateOf<String?>(null) }
    var remove by remember { mutableStateOf<Int?>(null) }
    var decision by remember { mutableStateOf<Pair<CopyProposal, Boolean>?>(null) }
    var reason by remember { mutableStateOf("") }
    val selectedId = s.selected?.id
    val hasDraft = s.draft != null
    // The tab starts over when another copy is selected or editing starts or ends.
    var tab by remember(selectedId, hasDraft) { mutableIntStateOf(0) }
    // Gates only the confirming buttons of the save/discard and decision dialogs. Their cancel
    // buttons stay active while loading, saving or uncertain.
    val enabled = !s.loading && !s.saving && !s.uncertain
    // Remembered per state snapshot, so the lambda always sees the current draft and saving flag.
    // With a draft open, back asks to discard instead of leaving, and while a save is running it
    // does nothing.
    val back = remember(s, onBack) {
        {
            when {
                s.draft != null -> if (!s.saving) confirm = "descartar"
                else -> onBack()
            }
        }
    }
    // Always enabled, so system back goes through the same draft check as the on-screen back
    // buttons and never leaves an unsaved edit silently.
    BackHandler(enabled = true, onBack = back)
    BoxWithConstraints(Modifier.fillMaxSize().background(Background)) {
        val wide = maxWidth >= 900.dp
        // Order decides which view wins. Proposal and death views take priority even over an open
        // draft. An open draft hides the detail of the selected copy. The archive takes priority
        // over the death copy list.
        when {
            s.view == CopyMode.Proposal -> ProposalView(s, onOptions)
            s.view == CopyMode.Death -> DeathList(
                config = s.deathConfig,
                records = s.death,
                current = s.notice == "Histórica",
                resurrecting = s.resurrecting,
                loading = s.deathLoading,
                legacy = s.deathLegacySource,
                error = s.deathError,
                query = s.deathQuery,
                page = s.deathPage,
                pages = s.deathPages,
                actionsEnabled = !s.loading && !s.saving && !s.deathLoading && !s.uncertain,
                onBack = back,
                onQuery = { onOptions("death_query", it, false) },
                onPage = { onOptions("death_page", it.toString(), false) },
                onRefresh = { onOptions("death", "", false) },
                onRemove = { onOptions("death_remove", it.toString(), false) },
                onResurrect = onResurrect,
                onRecord = onArchiveSelect
            )
            // Removal is not applied here. The index opens a confirmation first, and the item only
            // goes away when that is accepted.
            s.draft != null -> EditView(s, wide, onAssignment, onEdit, onChange, onItem) { remove = it }
            s.selected != null -> DetailView(s, tab, { tab = it }, back, onRefresh, onEdit, onItem, onAssignment, onCraft, onSpellbook, actionSummary, image)
            s.archive -> CopyArchive(
                campaign = s.campaign,
                records = s.historic,
                loading = s.archiveLoading,
                error = s.archiveError,
                onBack = back,
                onRefresh = { onArchive() },
                onRecord = onArchiveSelect
            )
            s.deathConfirm -> DeathCopyList(
                config = s.deathConfig,
                copies = s.list,
                searching = s.deathLoading,
                saving = s.saving,
                uncertain = s.uncertain,
                query = s.deathQuery,
                loading = s.loading,
                error = s.deathError,
                onBack = back,
                onQuery = { onOptions("death_query", it, false) },
                onSelect = onDeath,
                onArchive = onArchive
            )
            else -> CopyList(
                copies = s.list,
                loading = s.loading,
                error = s.error,
                deathEnabled = s.config?.death == true,
                watchlist = s.watchlist,
                proposals = s.proposals,
                assignments = s.assignments,
                onBack = back,
                onRefresh = onRefresh,
                onSelect = onSelect,
                onAssignment = onAssignment,
                proposalEnabled = s.config?.copy == true,
                onResurrect = onResurrect,
                onProposal = onOptions,
                onWatch = { onOptions("watch_$it", it.toString(), false) },
                onDecision = { copy, accepted -> decision = copy to accepted },
                card = {
                    Card(s, onCraft, onSpellbook, onResurrect, actionSummary, image)
                }
            )
        }
        // Drawn on top of whichever view is active, at the box's default top-start position.
        s.message?.let { Text(it, color = IconAction, style = Typography.bodyMedium) }
    }
    // Shown outside the box, so it overlays the death copy list. The name falls back to empty when
    // nothing is selected or the copy has no "name" field.
    if (s.deathConfirm) DeathConfirmation(
        name = s.selected?.fields?.get("name") ?: "",
        reason = s.deathReason,
        saving = s.saving,
        uncertain = s.uncertain,
        onReason = onDeathReason,
        onConfirm = onConfirmDeath,
        onCancel = onCancelDeath
    )
    confirm?.let {
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(enabled = enabled, onClick = {
                    val value = it
                    confirm = null
                    when (value) {
                        "salvar" -> onSave()
                        "descartar" -> onCancel()
                        else -> onAssign()
                    }
                }) { Text(if (it == "salvar") "Salvar" else "Descartar") }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }) { Text("Cancelar") }
            },
            title = { Text(if (it == "salvar") "Salvar cópia" else "Descartar edição") },
            text = { Text(if (it == "salvar") "Salvar as alterações desta ficha?" else "Alterações não salvas serão perdidas.") }
        )
    }
    // Confirming passes null for the index, which tells onItem to remove that item. The dialog
    // text says removal takes effect when the copy is saved.
    remove?.let {
        AlertDialog(
            onDismissRequest = { remove = null },
            confirmButton = {
                TextButton(onClick = {
                    onItem(it, null)
                    remove = null
                }) { Text("Remover") }
            },
            dismissButton = { TextButton(onClick = { remove = null }) { Text("Cancelar") } },
            title = { Text("Remover item") },
            text = { Text("O item será removido ao salvar esta ficha.") }
        )
    }
    // The reason is cleared only after a confirmed decision. Cancelling keeps the typed text for
    // the next proposal dialog.
    decision?.let { (proposal, accepted) ->
        AlertDialog(
            onDismissRequest = { decision = null },
            confirmButton = {
                TextButton(
                    enabled = enabled,
                    onClick = {
                        onDecision(proposal, accepted, reason)
                        reason = ""
                        decision = null
                    }
                ) { Text(if (accepted) "Aprovar" else "Recusar") }
            },
            dismissButton = { TextButton(onClick = { decision = null }) { Text("Cancelar") } },
            title = { Text(if (accepted) "Aprovar proposta" else "Recusar proposta") },
            text = {
                DiceField(
                    label = "Motivo opcional",
                    value = reason,
                    onChange = { reason = it },
                    readOnly = false,
                    multiline = true
                )
            }
        )
    }
}

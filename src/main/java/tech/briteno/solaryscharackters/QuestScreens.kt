/*
 * Shows the quest feature of a campaign app: browsing quests, editing private drafts, releasing
 * them to chosen members and viewing one quest's details. QuestRoute collects four controller
 * state flows and picks one screen: the money screen first, then the reward screen, otherwise
 * QuestScreen fed with controller callbacks. A keyed effect opens completion data for the quest on
 * the detail page and clears it elsewhere. QuestScreen owns only two local dialog flags, for
 * discarding unsaved input and confirming a release, and routes both back paths through one leave
 * check. Its content switches on the page and uses two columns on wide screens.
 */
package tech.briteno.solaryscharackters

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.State
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import tech.briteno.solaryscharackters.ui.theme.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Checkbox
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import tech.briteno.solaryscharackters.ui.theme.amber
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.material3.Icon
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import org.json.JSONArray

@Composable
fun QuestRoute(controller: QuestController) {
    // Each flow is collected with the lifecycle-aware collector, so updates are gathered only
    // while the owner is at least started; any emission recomposes this route.
    val state by controller.state.collectAsStateWithLifecycle()
    val completion by controller.completion.state.collectAsStateWithLifecycle()
    val rewards by controller.rewards.state.collectAsStateWithLifecycle()
    val money by controller.money.state.collectAsStateWithLifecycle()
    // State holders for the openers below, which read the latest values when a button is pressed.
    val stateHolder = rememberUpdatedState(state)
    // Read by openRewardForRow to look up the member name for a completion row when the reward
    // button is pressed.
    val completionHolder = rememberUpdatedState(completion)
    // The money screen wins over everything else, including a visible reward screen, and the
    // effect below is not composed while it shows; the effect starts again when the quest screen
    // returns.
    if (money.campaign != null) {
        MoneyScreen(controller.money)
        return
    }
    // The draft's id is preferred, so a DM viewing a draft works on the draft rather than on a
    // release.
    val questId = state.draft?.id ?: state.released?.id
    // Revision 0 stands in only when neither a draft nor a release is loaded, and the effect then
    // clears anyway because questId is null.
    val questRevision = state.draft?.revision ?: state.released?.revision ?: 0
    // The effect restarts whenever one of these keys changes: saving a draft that moves from
    // revision 3 to 4 cancels the running block and reopens completion with revision 4.
    LaunchedEffect(
        state.page,
        questId,
        questRevision,
        state.campaign?.id,
        state.campaign?.isDm
    ) {
        // Completion data is loaded only on the detail page with both a quest and a campaign; the
        // null check on the campaign is what lets the two !! below hold.
        if (state.page == QuestPage.DETAIL && questId != null && state.campaign != null) {
            controller.completion.open(
                state.campaign!!.id,
                questId,
                state.campaign!!.isDm,
                questRevision
            )
        } else {
            controller.completion.clear()
        }
    }
    // This check comes after the effect, so completion stays open behind the reward screen and is
    // still current when the user comes back.
    if (rewards.visible) {
        RewardRoute(controller.rewards)
        return
    }
    // Merging the completion's saving flag disables the quest screen's buttons during completion
    // actions too, since QuestScreen derives its enabled flag from saving.
    val shown = state.copy(saving = state.saving || completion.saving)
    // The callbacks are remembered per controller so their identity holds across recompositions;
    // the reward and money openers read the state holders, so they see the values at click time.
    QuestScreen(
        state = shown,
        onBack = remember(controller) { controller::back },
        onRefresh = remember(controller) { controller::refresh },
        onSelect = remember(controller) { controller::select },
        onEdit = remember(controller) { controller::edit },
        onChange = remember(controller) { controller::change },
        onSave = remember(controller) { controller::save },
        onRelease = remember(controller) { controller::releaseForm },
        onToggle = remember(controller) { controller::toggle },
        onPublish = remember(controller) { controller::publish },
        completion = completion,
        onCompletionRefresh = remember(controller.completion) { controller.completion::refresh },
        onCompletionAct = remember(controller.completion) { controller.completion::act },
        onReward = remember(state, controller, questId, completion) {
            { row: QuestCompletion -> openRewardForRow(controller, questId, stateHolder, completionHolder, row) }
        },
        onOwnRewards = remember(state, controller, questId) {
            { openRewardForRelease(controller, questId, stateHolder) }
        },
        onCorrect = remember(controller.completion) { controller.completion::correct },
        onHistory = remember(controller.completion) { controller.completion::history },
        onMoney = remember(state, questId, controller) {
            { openMoney(stateHolder, questId, controller) }
        },
        npcPanel = { questRouteContent(stateHolder, controller) },
    )
}

// This file holds part of the top-level functions of the quest screens: small readers of the
// quest, completion, reward and money states, the click handlers that open rewards and money,
// and the composable body of the quest route.

private val questState: (State<QuestState>) -> QuestState = { it.value }

/**
 * Each reader returns the holder's current value when called, so a handler built earlier sees the
 * newest state instead of the one it captured.
 */
private val completionState: (State<CompletionState>) -> CompletionState = { it.value }
private val rewardState: (State<RewardState>) -> RewardState = { it.value }
private val moneyState: (State<MoneyState>) -> MoneyState = { it.value }

// Opens the reward screen for one completion row; the title comes from the draft, else the release.
private fun openRewardForRow(
    controller: QuestController,
    questId: String?,
    state: State<QuestState>,
    completion: State<CompletionState>,
    row: QuestCompletion,
) {
    // Requires a campaign, a quest id and either a draft or a release; a missing one makes the !!
    // throw, and a field map without "title" makes getValue throw.
    val snapshot = questState(state)
    // The member name falls back to an empty string when the completion state holds no name for
    // the row's user id.
    controller.rewards.open(
        RewardContext(
            campaign = snapshot.campaign!!.id,
            quest = questId!!,
            title = (snapshot.draft?.fields ?: snapshot.released!!.fields).getValue("title"),
            member = row.userId,
            memberName = completionState(completion).names[row.userId] ?: "",
            revision = row.revision,
            cycle = row.cycle,
        )
    )
}

/**
 * Builds a context without member, revision or cycle; it is reached from the own-rewards button,
 * which is shown only when a release exists and the viewer is not the DM.
 */
private fun openRewardForRelease(controller: QuestController, questId: String?, state: State<QuestState>) {
    val snapshot = questState(state)
    controller.rewards.open(
        RewardContext(
            campaign = snapshot.campaign!!.id,
            quest = questId!!,
            title = snapshot.released!!.fields.getValue("title"),
        )
    )
}

// Does nothing when the campaign or the quest id is missing.
private fun openMoney(state: State<QuestState>, questId: String?, controller: QuestController) {
    val snapshot = questState(state)
    val campaign = snapshot.campaign
    if (campaign == null || questId == null) return
    // The whole campaign object is passed here, while the reward openers pass only its id.
    controller.money.open(campaign, questId)
}

// The controller's function references are remembered per controller instance.
@Composable
private fun questRouteContent(state: State<QuestState>, controller: QuestController) {
    // Reading the holder's value inside this composable subscribes the panel to state changes, so
    // it recomposes when a draft appears or its revision changes.
    val s = questState(state)
    // The NPC panel is only shown while a draft exists.
    val npcDraft = s.draft
    if (npcDraft != null) {
        val npcCall = remember(controller) { controller::npcCall }
        val npcLost = remember(controller) { controller::npcLost }
        val reloadDraft = remember(controller) { controller::reloadNpcDraft }
        // Only the draft revision and the three controller functions reach the panel.
        QuestNpcPanel(
            npcDraft.revision,
            npcCall,
            npcLost,
            reloadDraft,
        )
    }
}

/**
 * Every callback has a no-op default, so the screen can be drawn from a state alone; the route
 * supplies the real handlers.
 */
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
    npcPanel: @Composable () -> Unit = {}
) {
    // Both dialog flags are kept with remember, not rememberSaveable, so they return to false when
    // the composition is recreated.
    val discard = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    // Rebuilt whenever the state or onBack changes, so the leave check always sees the current
    // page and form.
    val leave = remember(state, onBack) { { state.questScreenLeave(onBack, discard) } }
    // Any of loading, saving, blocked or denied turns off the page's inputs and most of its
    // buttons.
    val enabled = !state.loading && !state.saving && !state.blocked && !state.denied
    // System back runs the same leave check as the header's back button, so a dirty form asks
    // before it is left.
    BackHandler(onBack = leave)
    // BoxWithConstraints provides the maxWidth that questScreenContent uses to choose the wide
    // layout.
    BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
        questScreenContent(state, enabled, onSave, leave, onEdit, onRefresh, completion, onCompletionRefresh, onCompletionAct, onReward, onCorrect, onHistory, onOwnRewards, onMoney, npcPanel, onRelease, onSelect, onChange, onToggle, confirm)
    }
    // Confirming runs DiscardButton, which hides the dialog and then calls onBack; cancelling or
    // dismissing only hides it.
    if (questScreenShowDiscard(discard)) {
        AlertDialog(
            onDismissRequest = { questScreenDismissDiscard(discard) },
            confirmButton = { DiscardButton(onBack, discard) },
            dismissButton = { TextButton(onClick = { hideDiscard(discard) }) { Text("Abbrechen") } },
            title = { Text("Ungespeicherte Änderungen verwerfen?") },
            text = { Text("Nicht gespeicherte Eingaben werden verworfen.") }
        )
    }
    // Confirming hides the dialog before onPublish runs; the text counts the recipients currently
    // selected.
    if (questScreenShowConfirm(confirm)) {
        AlertDialog(
            onDismissRequest = { questScreenDismissConfirm(confirm) },
            confirmButton = { TextButton(onClick = { confirm.value = false; onPublish() }) { Text("Freigeben") } },
            dismissButton = { TextButton(onClick = { confirm.value = false }) { Text("Abbrechen") } },
            title = { Text("Revision ${state.draft?.revision} freigeben?") },
            text = {
                Text(
                    "${state.recipients.size} ausgewählte Mitglieder erhalten den angezeigten Entwurfsstand ohne DM-Notizen. Frühere Freigaben dieser Mitglieder werden ersetzt."
                )
            },
        )
    }
}

/**
 * Tapping outside the dialog or pressing back while it shows only resets the flag and never
 * navigates.
 */
internal fun questScreenShowDiscard(discard: MutableState<Boolean>) = discard.value

internal fun questScreenDismissDiscard(discard: MutableState<Boolean>) {
    discard.value = false
}

internal fun questScreenShowConfirm(confirm: MutableState<Boolean>) = confirm.value

internal fun questScreenDismissConfirm(confirm: MutableState<Boolean>) {
    confirm.value = false
}

/**
 * The form counts as dirty only on the form page with a form whose dirty flag is true; a null form
 * counts as clean.
 */
internal fun QuestState.questScreenLeave(
    onBack: () -> Unit,
    discard: MutableState<Boolean>,
) {
    // On the form page with edited fields the destination is null and the discard dialog opens; on
    // any other page onBack runs at once.
    questScreenLeaveTo(questScreenLeaveDestination(page == QuestPage.FORM && form?.dirty == true, onBack), discard)
}

/**
 * A null result means "ask first", which questScreenLeaveTo turns into showing the discard dialog.
 */
internal fun questScreenLeaveDestination(
    dirty: Boolean,
    onBack: () -> Unit,
): (() -> Unit)? = if (dirty) null else onBack

// Without a destination, the unsaved form asks first through the discard dialog.
internal fun questScreenLeaveTo(destination: (() -> Unit)?, discard: MutableState<Boolean>) {
    if (destination != null) destination() else discard.value = true
}

// Content of the quest screen, laid out inside a BoxWithConstraints: the background,
// the header row, the page-specific sections for list, form, release and detail,
// and the save and release buttons.
@Composable
private fun BoxWithConstraintsScope.questScreenContent(
    state: QuestState,
    enabled: Boolean,
    onSave: () -> Unit,
    leave: () -> Unit,
    onEdit: (Boolean) -> Unit,
    onRefresh: (Boolean) -> Unit,
    completion: CompletionState,
    onCompletionRefresh: () -> Unit,
    onCompletionAct: (String) -> Unit,
    onReward: (QuestCompletion) -> Unit,
    onCorrect: (String, CompletionStatus, String) -> Unit,
    onHistory: (String) -> Unit,
    onOwnRewards: () -> Unit,
    onMoney: () -> Unit,
    npcPanel: @Composable () -> Unit,
    onRelease: () -> Unit,
    onSelect: (String) -> Unit,
    onChange: (String, String) -> Unit,
    onToggle: (String) -> Unit,
    confirm: MutableState<Boolean>,
) {
    // Both conditions must hold: a 900 dp wide window at font scale 1.5 still gets the one-column
    // layout.
    val wide = maxWidth >= 840.dp && LocalDensity.current.fontScale <= 1.3f
    // A missing campaign counts as a non-DM view.
    val dm = state.campaign?.isDm() == true

    // The background is decorative, so it has no content description; it is cropped to fill the
    // whole box behind the column.
    Image(
        painter = painterResource(
            if (wide) R.drawable.briteno_bg_main_tablet else R.drawable.briteno_bg_main_mobile,
        ),
        contentDescription = null,
        modifier = Modifier.matchParentSize(),
        contentScale = ContentScale.Crop,
    )
    // The insets and keyboard padding come before the side padding, so the column and its bottom
    // buttons stay clear of system bars and the keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .padding(horizontal = if (wide) 32.dp else 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back is disabled while saving, which also blocks leaving in the middle of a save
            // through this button.
            IconButton(
                leave,
                enabled = !state.saving,
                modifier = Modifier.size(48.dp),
            ) { BackChevron() }
            Image(
                painter = painterResource(R.drawable.briteno_logo_horizontal),
                contentDescription = "Briteno Characters",
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                contentScale = ContentScale.Fit,
            )
        }
        // Keyed by page so each page starts with its own scroll state.
        key(state.page) {
            // The weight gives the scrolling area all the space between the header and the bottom
            // buttons, so the save and release buttons stay fixed.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .testTag("quest-content"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // On the form page, a form without an original means a new quest rather than an
                // edited draft.
                val title = when (state.page) {
                    QuestPage.LIST -> if (dm) "Quests verwalten" else "Freigegebene Quests"
                    QuestPage.FORM -> if (state.form?.original == null) "Quest erstellen" else "Entwurf bearbeiten"
                    QuestPage.RELEASE -> "Gezielt freigeben"
                    // A draft always wins; without one, the DM sees a member's released state and
                    // a member sees their own.
                    QuestPage.DETAIL -> if (state.draft != null) "Privater DM-Entwurf" else if (dm) "Freigegebener Mitgliedsstand" else "Dein freigegebener Stand"
                }
                Text(title, style = MaterialTheme.typography.headlineMedium, color = ink)
                Text(state.campaign?.name.orEmpty(), color = ice)
                state.notice?.let {
                    Text(it, color = ice, modifier = Modifier.semantics(properties = ::noticeSemantics))
                }
                // The error panel replaces nothing; the page below is still drawn, but the
                // new-quest button is disabled while an error is set.
                state.error?.let {
                    BritenoPanel {
                        ErrorAndActions(it, state, onRefresh, leave)
                    }
                }
                if (state.loading) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text("Quests werden geladen …", color = muted)
                }

                when (state.page) {
                    QuestPage.LIST -> {
                        if (dm) {
                            // editClick passes true, which marks a new quest; the detail page's
                            // edit button passes false.
                            Button(
                                onClick = editClick(onEdit),
                                enabled = enabled && state.error == null,
                            ) { Text("Neue Quest") }
                        }
                        Text(
                            if (dm) "Entwürfe sind privat. Änderungen werden erst durch ausdrückliche Freigabe für ausgewählte Mitglieder sichtbar." else "Hier siehst du ausschließlich die von deiner Spielleitung für dich freigegebenen Stände.",
                            color = muted,
                        )
                        // Each entry is id, title and subtitle. Release ids get the form
                        // "released:<id>:<recipient>", so one quest released to two members yields
                        // two distinct ids, for example "released:q1:u7"; the prefixed id is what
                        // onSelect receives, and the prefix decides the grouping below.
                        val items = if (dm) {
                            state.drafts.map { Triple(it.id, it.fields.getValue("title"), "Privater Entwurf · Revision ${it.revision}") } +
                                state.releases.map { Triple("released:${it.id}:${it.recipientId}", it.fields.getValue("title"), "Freigegeben für ${it.recipientName.orEmpty()} · Revision ${it.revision}") }
                        } else {
                            state.releases.map { Triple(it.id, it.fields.getValue("title"), "Freigegebener Stand · Revision ${it.revision}") }
                        }
                        // The empty panel waits until loading is done and there is no error, so it
                        // does not flash during the first load.
                        if (items.isEmpty() && !state.loading && state.error == null) {
                            BritenoPanel { EmptyState(state) }
                        }
                        // The DM's entries split by the id prefix; a member gets one group with
                        // all entries.
                        val groups = if (dm) {
                            listOf(
                                "Private Entwürfe bearbeiten" to items.filterNot { it.first.startsWith("released:") },
                                "Freigegebene Spielerstände · Abschlüsse und Belohnungen" to items.filter { it.first.startsWith("released:") },
                            )
                        } else {
                            listOf("Deine Quests" to items)
                        }
                        groups.forEach { (heading, groupItems) ->
                            if (groupItems.isNotEmpty()) Text(heading, color = ice, style = MaterialTheme.typography.titleLarge)
                            // Five entries on a wide screen form rows of 2, 2 and 1; the last row
                            // gets a spacer so its single panel keeps half width.
                            groupItems.chunked(if (wide) 2 else 1).forEach { chunk ->
                                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                                    chunk.forEach { (id, itemTitle, subtitle) ->
                                        BritenoPanel(
                                            modifier = Modifier
                                                .weight(1f)
                                                .clickable(enabled, onClickLabel = "Quest öffnen", role = Role.Button, onClick = openQuestClick(onSelect, id)),
                                        ) { QuestHeader(itemTitle, subtitle, id) }
                                    }
                                    if (wide && chunk.size == 1) Spacer(Modifier.weight(1f))
                                }
                            }
                        }
                        // The refresh flag is false for "Aktualisieren" and true for "Weitere
                        // laden".
                        TextButton(onClick = refreshClick(onRefresh), enabled = !state.loading) { Text("Aktualisieren") }
                        // Shown only while the state reports more entries to load.
                        if (state.more) TextButton(onClick = loadMoreClick(onRefresh), enabled = !state.loading) { Text("Weitere laden") }
                    }
                    // Without a form the page shows no fields, only the shared title and notices.
                    QuestPage.FORM -> state.form?.let { form ->
                        Text(
                            "Speichern ändert nur den privaten Entwurf. Öffentlich beschriftete Felder werden bei Freigabe vollständig geteilt; Geheimnisse gehören ausschließlich in DM-Notizen.",
                            color = muted,
                        )
                        // questLabels sets the fields and their order; every labeled name must
                        // exist in the form's fields or getValue throws.
                        questLabels.entries.chunked(if (wide) 2 else 1).forEach { fields ->
                            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                                // Title and quest giver are single-line inputs; every other field
                                // starts with at least three lines.
                                fields.forEach { (name, label) ->
                                    OutlinedTextField(
                                        value = form.fields.getValue(name),
                                        onValueChange = { fieldChange(onChange, name, it) },
                                        modifier = Modifier
                                            .weight(1f)
                                            .testTag("quest-field-$name"),
                                        enabled = enabled,
                                        label = { fieldLabel(label) },
                                        supportingText = { fieldHint(state, name) },
                                        isError = state.errors.containsKey(name),
                                        singleLine = name in setOf("title", "quest_giver"),
                                        minLines = if (name in setOf("title", "quest_giver")) 1 else 3,
                                    )
                                }
                            }
                        }
                    }
                    // The release page needs a draft; without one only the title block is drawn.
                    QuestPage.RELEASE -> state.draft?.let { draft ->
                        BritenoPanel { DraftSummary(draft) }
                        // The limit of 100 is enforced per checkbox in RecipientRow.
                        Text("${state.recipients.size} ausgewählt · höchstens 100 pro Freigabe", color = ice)
                        state.members.chunked(if (wide) 2 else 1).forEach { row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                                row.forEach { member ->
                                    BritenoPanel(modifier = Modifier.weight(1f)) { RecipientRow(state, member, enabled, onToggle) }
                                }
                                if (wide && row.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                    // Draft fields win over released fields; with neither, the detail page shows
                    // nothing below the title block.
                    QuestPage.DETAIL -> {
                        (state.draft?.fields ?: state.released?.fields)?.let { fields ->
                            Text("Revision ${state.draft?.revision ?: state.released?.revision}", color = ice)
                            state.released?.let {
                                Text("Freigegeben: ${SessionDate.display(it.releasedAt)}", color = muted)
                                it.recipientName?.let { name -> Text("Mitglied: $name", color = ice) }
                            }
                            Text(fields.getValue("title"), color = ink, style = MaterialTheme.typography.titleLarge)
                            // The completion panel gets the completion state from the route,
                            // loaded by the route's effect for this quest and revision.
                            CompletionPanel(
                                completion,
                                wide,
                                onCompletionRefresh,
                                onCompletionAct,
                                onReward,
                                onCorrect,
                                onHistory,
                            )
                            // Only a member viewing a release can open their own credited rewards.
                            if (state.released != null && !dm) {
                                OutlinedButton(
                                    onClick = onOwnRewards,
                                    enabled = enabled,
                                ) { Text("Meine gutgeschriebenen Belohnungen") }
                            }
                            // The money button appears for every detail view, DM or member, draft
                            // or release.
                            OutlinedButton(onClick = onMoney, enabled = enabled) {
                                Text("Geld anfordern oder zurückgeben")
                            }
                            if (state.draft != null) npcPanel()
                            // Participants come from the release's JSON text; unreadable text
                            // simply adds no lines.
                            state.released?.let { released ->
                                visibleQuestPeople(released.participants).forEach { person ->
                                    Text(person, color = ice)
                                }
                            }
                            // Every entry of the field map is shown, including dm_notes when
                            // present.
                            QuestFields(fields, wide)
                            // Editing and releasing are offered only to a DM looking at a draft.
                            if (state.draft != null && dm) {
                                Button(
                                    onClick = editDetailClick(onEdit),
                                    enabled = enabled,
                                ) { Text("Privaten Entwurf bearbeiten") }
                                // onRelease is the route's releaseForm, which the release page's
                                // bottom button then confirms through the dialog.
                                OutlinedButton(
                                    onClick = onRelease,
                                    enabled = enabled,
                                ) { Text("Auf dem aktuellen Stand freigeben") }
                                Text(
                                    "Der Entwurf kann neuer sein als die Stände deiner Mitglieder. Freigaben verwalten zeigt ihre jeweilige Revision.",
                                    color = muted,
                                )
                            }
                        }
                    }
                }
                // The footer note appears on every page except the form.
                if (state.page != QuestPage.FORM) {
                    Text(
                        "Weitere Fortschrittsfunktionen und Quest-Charakterzuordnung sind noch nicht verfügbar. Item-Angebote erfordern eine ausdrückliche Annahme; keine automatischen Belohnungen.",
                        color = muted,
                    )
                }
                Spacer(Modifier.height(12.dp))
            }
        }
        // The bottom buttons sit outside the scrolling area and stay visible while the fields
        // scroll.
        if (state.page == QuestPage.FORM) {
            val form = state.form
            Button(
                onClick = onSave,
                enabled = enabled && (form?.original == null || form.dirty),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            ) { SaveDraftLabel(state) }
        }
        // The release button only opens the confirmation dialog; publishing happens from the
        // dialog, and at least one recipient must be selected.
        if (state.page == QuestPage.RELEASE) {
            Button(
                onClick = confirmReleaseClick(confirm),
                enabled = enabled && state.recipients.isNotEmpty(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            ) { ReleaseLabel(state) }
        }
    }

}

@Composable
private fun BackChevron() {
    Icon(painterResource(R.drawable.briteno_icon_back), "Zurück", tint = ink)
}

// A notice is announced politely, after what the screen reader is saying.
private fun noticeSemantics(receiver: SemanticsPropertyReceiver) {
    receiver.liveRegion = LiveRegionMode.Polite
}

/**
 * These builders turn the page's callbacks into no-argument click handlers with the flag or id
 * fixed.
 */
private fun editClick(onEdit: (Boolean) -> Unit): () -> Unit = { onEdit(true) }

private fun editDetailClick(onEdit: (Boolean) -> Unit): () -> Unit = { onEdit(false) }

private fun openQuestClick(onSelect: (String) -> Unit, id: String): () -> Unit = { onSelect(id) }

private fun refreshClick(onRefresh: (Boolean) -> Unit): () -> Unit = { onRefresh(false) }

private fun loadMoreClick(onRefresh: (Boolean) -> Unit): () -> Unit = { onRefresh(true) }

private fun fieldChange(onChange: (String, String) -> Unit, name: String, value: String) = onChange(name, value)

private fun confirmReleaseClick(confirm: MutableState<Boolean>): () -> Unit = { requestConfirm(confirm) }

/**
 * One line per participant of a released quest: username and, when given, the character name.
 * Text that is not a JSON array gives no lines.
 */
internal fun visibleQuestPeople(participants: String): List<String> = runCatching {
    // Text that is not a JSON array makes this constructor throw, which runCatching turns into an
    // empty list.
    val rows = JSONArray(participants)
    (0 until rows.length()).mapNotNull { index ->
        val row = rows.optJSONObject(index) ?: return@mapNotNull null
        // optString gives an empty string for a missing key and blank names are dropped;
        // {"username":"user1","character_name":""} gives "Beteiligt: user1", and an entry with
        // both names blank gives no line.
        listOf(row.optString("username"), row.optString("character_name")).filter(String::isNotBlank)
            .joinToString(" · ").takeIf(String::isNotBlank)?.let { "Beteiligt: $it" }
    }
}.getOrDefault(emptyList())

// Helpers that draw the quest screen's error text, empty state,
// list entries, edit field labels and hints, and draft summary.

@Composable
private fun ColumnScope.ErrorAndActions(text: String, state: QuestState, onRefresh: (Boolean) -> Unit, onLeave: () -> Unit) {
    // Errors are announced assertively, interrupting speech, while notices wait politely.
    Text(text, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive }, color = MaterialTheme.colorScheme.error)
    // Away from the list, the "Liste" button runs the leave check, so a dirty form still asks
    // before it is left.
    if (state.page == QuestPage.LIST) TextButton(onClick = { onRefresh(false) }, enabled = !state.loading) { Text("Aktualisieren") } else TextButton(onClick = onLeave, enabled = !state.saving) { Text("Liste") }
}

@Composable
private fun ColumnScope.EmptyState(state: QuestState) {
    val dm = state.campaign?.isDm() == true
    Text(if (dm) "Noch keine Entwürfe" else "Noch keine Freigaben", style = MaterialTheme.typography.titleLarge)
    Text(
        if (dm) "Lege eine Quest an. Deine DM-Notizen bleiben privat."
        else "Sobald deine Spielleitung eine Quest mit dir teilt, erscheint sie hier.",
        color = muted,
    )
}

@Composable
private fun ColumnScope.QuestHeader(title: String, label: String, id: String) {
    Text(title, style = MaterialTheme.typography.titleLarge)
    Text(label, color = ice)
    // Released entries get a hint about managing completion; drafts and member releases get a
    // plain open hint.
    Text(if (id.startsWith("released:")) "Spielerstand öffnen · Abschluss verwalten" else "Quest öffnen", color = muted)
}

@Composable
private fun fieldLabel(label: String) {
    Text(label)
}

@Composable
private fun fieldHint(state: QuestState, key: String) {
    // A field error replaces the hint; otherwise the hint tells whether the field stays private
    // (only dm_notes) or is shared on release, plus its length limit from questLimits.
    val text = state.errors[key]
        ?: "${if (key == "dm_notes") "Nur für dich" else "Bei Freigabe sichtbar"} · bis ${questLimits[key]} Zeichen"
    Text(text)
}

@Composable
private fun ColumnScope.DraftSummary(draft: QuestDraft) {
    Text(draft.fields.getValue("title"), style = MaterialTheme.typography.titleLarge)
    Text("Aktueller Entwurf: Revision ${draft.revision}", color = ice)
    Text("Freigabe teilt alle fünf Inhaltsfelder, niemals DM-Notizen. Nicht ausgewählte Mitglieder behalten ihren bisherigen Stand. Ältere Inhalte sind hier nicht abrufbar.", color = muted)
}

@Composable
private fun RecipientRow(state: QuestState, member: CampaignMember, enabled: Boolean, onToggle: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        val checked = member.id in state.recipients
        // Already selected members stay toggleable; new ones only while fewer than 100 are selected.
        Checkbox(checked = checked, enabled = enabled && (checked || state.recipients.size < 100), onCheckedChange = { onToggle(member.id) }, modifier = Modifier.semantics { contentDescription = "Freigabe für ${member.username}" })
        // Only the role value "dm" is shown as game master; every other role shows as member.
        Column(Modifier.weight(1f)) { Text(member.username, style = MaterialTheme.typography.titleMedium); Text(if (member.role == "dm") "Spielleitung" else "Mitglied", color = muted) }
    }
    // The first receipt for this member gives the last released revision; without one the member
    // is marked as not yet released.
    val receipt = state.receipts.firstOrNull { it.userId == member.id }
    Text(receipt?.let { "Zuletzt freigegeben: Revision ${it.revision}" } ?: "Noch nicht freigegeben", color = ice)
    // The release time is shown as stored here, while the detail page formats its release time
    // through SessionDate.
    receipt?.let { Text(it.releasedAt, color = muted) }
}
/**
 * Both labels switch to a progress text while saving, when their buttons are also disabled.
 */
@Composable private fun RowScope.SaveDraftLabel(state: QuestState) { Text(if (state.saving) "Wird gespeichert …" else "Entwurf speichern") }
@Composable private fun RowScope.ReleaseLabel(state: QuestState) { Text(if (state.saving) "Wird freigegeben …" else "Ausgewählte freigeben") }
private fun requestConfirm(confirm: MutableState<Boolean>) { setConfirm(confirm, true) }
private fun hideDiscard(discard: MutableState<Boolean>) { setDiscard(discard, false) }
/**
 * The flag is reset before onBack runs, so the dialog is closed when navigation happens.
 */
@Composable private fun DiscardButton(onBack: () -> Unit, discard: MutableState<Boolean>) { TextButton(onClick = { setDiscard(discard, false); onBack() }) {
    Text("Verwerfen")
} }
private fun setConfirm(confirm: MutableState<Boolean>, value: Boolean) { confirm.value = value }
private fun setDiscard(discard: MutableState<Boolean>, value: Boolean) { discard.value = value }

@Composable
private fun QuestFields(fields: Map<String, String>, wide: Boolean) {
    // Each field id must have an entry in questLabels or getValue throws; wide screens pair two
    // fields per row.
    fields.entries.chunked(if (wide) 2 else 1).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            row.forEach { (id, value) ->
                BritenoPanel(Modifier.weight(1f)) {
                    Text(questLabels.getValue(id), color = ice, style = MaterialTheme.typography.titleMedium)
                    // Blank values show "Keine Angabe" instead of an empty panel.
                    Text(value.ifBlank { "Keine Angabe" })
                    // Only these two field ids get an extra note.
                    if (id == "possible_rewards") Text("Beschreibung, keine automatische Vergabe", color = muted)
                    if (id == "dm_notes") Text("Privat · wird niemals freigegeben", color = muted)
                }
            }
            // Keeps a lone field in a wide row at half width
            if (wide && row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

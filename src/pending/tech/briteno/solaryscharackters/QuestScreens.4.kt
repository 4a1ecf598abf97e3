package tech.briteno.solaryscharackters

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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

// Content of the quest screen, laid out inside a BoxWithConstraints: the background,
// the header row, the page-specific sections for list, form, release and detail,
// and the save and release buttons.
@Composable
fun BoxWithConstraintsScope.QuestScreen(
    state: QuestState,
    enabled: Boolean,
    onSave: () -> Unit,
    leave: () -> Unit,
    onEdit: (String) -> Unit,
    onRefresh: (Boolean) -> Unit,
    completion: CompletionState,
    onCompletionRefresh: () -> Unit,
    onCompletionAct: (String) -> Unit,
    onReward: (String) -> Unit,
    onCorrect: (String, String, String) -> Unit,
    onHistory: (String) -> Unit,
    onOwnRewards: () -> Unit,
    onMoney: () -> Unit,
    npcPanel: @Composable () -> Unit,
    onRelease: () -> Unit,
    onSelect: (String) -> Unit,
    onChange: (String, String) -> Unit,
    onToggle: (CampaignMember) -> Unit,
    confirm: MutableState<Boolean>,
) {
    // Two-column layout needs at least 840 dp and a font scale of at most 1.3, so large system
    // text keeps even tablets in one column where two fields side by side would not fit.
    val wide = maxWidth >= 840.dp && LocalDensity.current.fontScale <= 1.3f
    // Without a loaded campaign the user is treated as non-DM.
    val dm = state.campaign?.isDm() == true

    // Drawn first so it lies behind the column; matchParentSize comes from the BoxWithConstraints
    // receiver.
    Image(
        painter = painterResource(
            if (wide) R.drawable.briteno_bg_main_tablet else R.drawable.briteno_bg_main_mobile,
        ),
        contentDescription = null,
        modifier = Modifier.matchParentSize(),
        contentScale = ContentScale.Crop,
    )
    // Insets for system bars and the keyboard are applied before the side padding so fields stay
    // above the IME.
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
            // Leaving is blocked while a save is in progress.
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
            // weight(1f) gives the scroll area only the height left after the header and the
            // bottom buttons, so the save and release buttons stay pinned below it.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .testTag("quest-content"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                val title = when (state.page) {
                    QuestPage.LIST -> if (dm) "Quests verwalten" else "Freigegebene Quests"
                    // A form without an original is a new quest rather than an edit of an existing
                    // draft.
                    QuestPage.FORM -> if (state.form?.original == null) "Quest erstellen" else "Entwurf bearbeiten"
                    QuestPage.RELEASE -> "Gezielt freigeben"
                    QuestPage.DETAIL -> if (state.draft != null) "Privater DM-Entwurf" else if (dm) "Freigegebener Mitgliedsstand" else "Dein freigegebener Stand"
                }
                Text(title, style = MaterialTheme.typography.headlineMedium, color = ink)
                Text(state.campaign?.name.orEmpty(), color = ice)
                state.notice?.let {
                    Text(it, color = ice, modifier = Modifier.semantics(properties = ::noticeSemantics))
                }
                state.error?.let {
                    BritenoPanel {
                        errorPanel(it, state, onRefresh, leave)
                    }
                }
                if (state.loading) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text("Quests werden geladen …", color = muted)
                }

                when (state.page) {
                    QuestPage.LIST -> {
                        if (dm) {
                            Button(
                                onClick = editClick(onEdit),
                                enabled = enabled && state.error == null,
                            ) { Text("Neue Quest") }
                        }
                        Text(
                            if (dm) "Entwürfe sind privat. Änderungen werden erst durch ausdrückliche Freigabe für ausgewählte Mitglieder sichtbar." else "Hier siehst du ausschließlich die von deiner Spielleitung für dich freigegebenen Stände.",
                            color = muted,
                        )
                        // DM list merges drafts with releases. Release ids become
                        // "released:<id>:<recipientId>", so one quest released to several members
                        // yields distinct ids, e.g. quest "q1" for member "m7" gives
                        // "released:q1:m7". Every entry's fields must hold "title"; getValue
                        // throws otherwise.
                        val items = if (dm) {
                            state.drafts.map { Triple(it.id, it.fields.getValue("title"), "Privater Entwurf · Revision ${it.revision}") } +
                                state.releases.map { Triple("released:${it.id}:${it.recipientId}", it.fields.getValue("title"), "Freigegeben für ${it.recipientName.orEmpty()} · Revision ${it.revision}") }
                        } else {
                            state.releases.map { Triple(it.id, it.fields.getValue("title"), "Freigegebener Stand · Revision ${it.revision}") }
                        }
                        // The empty panel waits until loading ends and stays hidden while an error
                        // is shown, so a failed load is not reported as an empty list.
                        if (items.isEmpty() && !state.loading && state.error == null) {
                            BritenoPanel { emptyListPanel(state) }
                        }
                        // The DM groups are split only by the "released:" prefix set above, so
                        // release entries must keep that prefix.
                        val groups = if (dm) {
                            listOf(
                                "Private Entwürfe bearbeiten" to items.filterNot { it.first.startsWith("released:") },
                                "Freigegebene Spielerstände · Abschlüsse und Belohnungen" to items.filter { it.first.startsWith("released:") },
                            )
                        } else {
                            listOf("Deine Quests" to items)
                        }
                        // A group heading appears only when that group has entries.
                        groups.forEach { (heading, groupItems) ->
                            if (groupItems.isNotEmpty()) Text(heading, color = ice, style = MaterialTheme.typography.titleLarge)
                            // Wide layout pairs cards per row, e.g. 5 items give rows of 2, 2 and
                            // 1.
                            groupItems.chunked(if (wide) 2 else 1).forEach { chunk ->
                                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                                    chunk.forEach { (id, itemTitle, subtitle) ->
                                        BritenoPanel(
                                            modifier = Modifier
                                                .weight(1f)
                                                .clickable(enabled, onClickLabel = "Quest öffnen", role = Role.Button, onClick = openQuestClick(onSelect, id)),
                                        ) { questCardContent(itemTitle, subtitle, id) }
                                    }
                                    // A lone card in the last wide row gets an equal-weight spacer
                                    // so it keeps half width like the cards above it.
                                    if (wide && chunk.size == 1) Spacer(Modifier.weight(1f))
                                }
                            }
                        }
                        TextButton(onClick = refreshClick(onRefresh), enabled = !state.loading) { Text("Aktualisieren") }
                        if (state.more) TextButton(onClick = loadMoreClick(onRefresh), enabled = !state.loading) { Text("Weitere laden") }
                    }
                    // With no form loaded the form page shows no fields.
                    QuestPage.FORM -> state.form?.let { form ->
                        Text(
                            "Speichern ändert nur den privaten Entwurf. Öffentlich beschriftete Felder werden bei Freigabe vollständig geteilt; Geheimnisse gehören ausschließlich in DM-Notizen.",
                            color = muted,
                        )
                        // Each label key in questLabels must exist in form.fields, or getValue
                        // throws. Title and quest giver are single-line; every other field starts
                        // at three lines.
                        questLabels.entries.chunked(if (wide) 2 else 1).forEach { fields ->
                            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                                fields.forEach { (name, label) ->
                                    OutlinedTextField(
                                        value = form.fields.getValue(name),
                                        onValueChange = { fieldChange(onChange, name, it) },
                                        modifier = Modifier
                                            .weight(1f)
                                            .testTag("quest-field-$name"),
                                        enabled = enabled,
                                        label = { fieldLabel(label) },
                                        supportingText = { fieldContent(state, name) },
                                        isError = state.errors.containsKey(name),
                                        singleLine = name in setOf("title", "quest_giver"),
                                        minLines = if (name in setOf("title", "quest_giver")) 1 else 3,
                                    )
                                }
                            }
                        }
                    }
                    QuestPage.RELEASE -> state.draft?.let { draft ->
                        BritenoPanel { releaseDraftPanel(draft) }
                        // The count reflects the current selection; the limit is only stated here.
                        Text("${state.recipients.size} ausgewählt · höchstens 100 pro Freigabe", color = ice)
                        state.members.chunked(if (wide) 2 else 1).forEach { row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                                row.forEach { member ->
                                    BritenoPanel(modifier = Modifier.weight(1f)) { memberPanel(state, member, enabled, onToggle) }
                                }
                                if (wide && row.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                    // Detail prefers the draft over the released state for fields and revision;
                    // with neither present nothing below is shown.
                    QuestPage.DETAIL -> {
                        (state.draft?.fields ?: state.released?.fields)?.let { fields ->
                            Text("Revision ${state.draft?.revision ?: state.released?.revision}", color = ice)
                            state.released?.let {
                                Text("Freigegeben: ${SessionDate44.display(it.releasedAt)}", color = muted)
                                it.recipientName?.let { name -> Text("Mitglied: $name", color = ice) }
                            }
                            Text(fields.getValue("title"), color = ink, style = MaterialTheme.typography.titleLarge)
                            CompletionPanel(
                                completion,
                                wide,
                                onCompletionRefresh,
                                onCompletionAct,
                                onReward,
                                onCorrect,
                                onHistory,
                            )
                            // Own credited rewards are offered only to members viewing a released
                            // state, never to the DM.
                            if (state.released != null && !dm) {
                                OutlinedButton(
                                    onClick = onOwnRewards,
                                    enabled = enabled,
                                ) { Text("Meine gutgeschriebenen Belohnungen") }
                            }
                            OutlinedButton(onClick = onMoney, enabled = enabled) {
                                Text("Geld anfordern oder zurückgeben")
                            }
                            // The NPC panel belongs to the private draft only, not to released
                            // states.
                            if (state.draft != null) npcPanel()
                            state.released?.let { released ->
                                visibleQuestPeople44(released.participants).forEach { person ->
                                    Text(person, color = ice)
                                }
                            }
                            QuestFields(fields, wide)
                            // Editing and releasing require both a draft and DM rights.
                            if (state.draft != null && dm) {
                                Button(
                                    onClick = editDetailClick(onEdit),
                                    enabled = enabled,
                                ) { Text("Privaten Entwurf bearbeiten") }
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
                // The form page omits this note to keep the field list short.
                if (state.page != QuestPage.FORM) {
                    Text(
                        "Weitere Fortschrittsfunktionen und Quest-Charakterzuordnung sind noch nicht verfügbar. Item-Angebote erfordern eine ausdrückliche Annahme; keine automatischen Belohnungen.",
                        color = muted,
                    )
                }
                // Bottom gap so the last item does not touch the pinned buttons.
                Spacer(Modifier.height(12.dp))
            }
        }
        // Save sits outside the scroll column so it stays visible. A new quest (no original) can
        // always be saved; an existing draft only once it is dirty. A null form also counts as
        // new.
        if (state.page == QuestPage.FORM) {
            val form = state.form
            Button(
                onClick = onSave,
                enabled = enabled && (form?.original == null || form.dirty),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            ) { saveButtonContent(state) }
        }
        // Release needs at least one selected recipient, and the click goes through the confirm
        // state instead of calling onRelease directly.
        if (state.page == QuestPage.RELEASE) {
            Button(
                onClick = confirmReleaseClick(confirm),
                enabled = enabled && state.recipients.isNotEmpty(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            ) { releaseButtonContent(state) }
        }
    }

}

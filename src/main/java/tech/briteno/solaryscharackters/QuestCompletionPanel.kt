/*
 * Renders a quest's completion state for each member as cards, in either a DM view or a player
 * view, and passes every action back to the caller through callbacks. Cards are laid out one or
 * two per row. Which buttons a card shows depends on `isDm`, the member's `active` flag and its
 * status. Button clicks only set local state (`selected`, `correcting`), and that state opens one
 * of two dialogs. The report/confirm dialog calls `onAct`. The correction dialog needs a target
 * status and a reason, plus two clicks, before it calls `onCorrect`. Two helpers format history
 * entries: one turns a stored status string into a label, the other formats a timestamp.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import tech.briteno.solaryscharackters.ui.theme.border
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted
import tech.briteno.solaryscharackters.ui.theme.panel

@Composable
fun CompletionPanel(
    s: CompletionState,
    wide: Boolean,
    onRefresh: () -> Unit = {},
    onAct: (String) -> Unit = {},
    onReward: (QuestCompletion) -> Unit = {},
    onCorrect: (String, CompletionStatus, String) -> Unit = { _, _, _ -> },
    onHistory: (String) -> Unit = {},
) {
    // Keyed on quest, rows and readiness, so any new `rows` list or change in `ready` drops the
    // selection and closes the dialog instead of leaving it open on a stale row.
    var selected by remember(s.questId, s.rows, s.ready) { mutableStateOf<QuestCompletion?>(null) }
    var correcting by remember(s.questId, s.rows, s.ready) { mutableStateOf<QuestCompletion?>(null) }
    // These three are keyed on `correcting`, so opening the correction dialog for another member,
    // or closing it, starts again with no target, an empty reason and the first step.
    var target by remember(correcting) { mutableStateOf<CompletionStatus?>(null) }
    var reason by remember(correcting) { mutableStateOf("") }
    var confirmCorrection by remember(correcting) { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Switching to the confirmation step removes the reason field, so focus is cleared and the
    // soft keyboard hidden; otherwise the keyboard could stay up over the summary.
    LaunchedEffect(confirmCorrection) {
        if (confirmCorrection) {
            focusManager.clearFocus()
            keyboard?.hide()
        }
    }
    // Every action button uses this gate. Refresh uses only the loading/saving part, so it stays
    // usable before the state is ready, for example after an error.
    val enabled = s.ready && !s.loading && !s.saving

    Text(
        if (s.isDm) "Individuelle Questabschlüsse" else "Dein Queststatus",
        style = MaterialTheme.typography.titleLarge,
        color = ice,
    )
    if (s.isDm) {
        Text(
            "Bestätige ausschließlich die Meldung des ausgewählten Mitglieds. Der private Entwurf kann neuer sein; maßgeblich ist dessen freigegebene Revision. Der Verlauf zeigt die zugehörigen freigegebenen Inhalte ohne private DM-Notizen.",
            color = muted,
        )
    }
    if (s.loading || s.saving) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        Text(if (s.saving) "Speichern und Status prüfen …" else "Abschlussstand laden …", color = ice)
    }
    s.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    TextButton(onClick = onRefresh, enabled = !s.loading && !s.saving) { Text("Erneut laden") }
    if (s.ready && s.rows.isEmpty()) {
        Text(
            "Noch keine freigegebenen Mitglieder. Erst die Quest gezielt freigeben; danach meldet der Spieler den Abschluss. Anschließend erscheint hier die individuelle DM-Bestätigung.",
            color = muted,
        )
    }
    // Splits the members into rows of two in wide mode. For example, three members give rows [a,
    // b] and [c]; the spacer below pads the single card so it keeps half width.
    s.rows.chunked(if (wide) 2 else 1).forEach { rowItems ->
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            rowItems.forEach { c ->
                BritenoPanel(Modifier.weight(1f)) {
                    if (s.isDm) {
                        // Missing names fall back to an empty string rather than the user id.
                        Text(s.names[c.userId].orEmpty(), style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(end = 32.dp))
                        if (!c.active) Text("Historischer Stand · keine aktiven Rechte", color = muted)
                    }
                    Text(c.status.label, color = ice, modifier = Modifier.testTag("completion-status-${c.userId}"))
                    Text("Freigegebene Revision ${c.revision}", color = muted)
                    // Reward management appears only in the DM view and only for active members
                    // whose status is CONFIRMED.
                    if (s.isDm && c.active && c.status == CompletionStatus.CONFIRMED) {
                        OutlinedButton(
                            onClick = { onReward(c) },
                            enabled = enabled,
                            modifier = Modifier.testTag("reward-member-${c.userId}"),
                        ) { Text("Belohnung verwalten") }
                    }
                    Text("Bearbeitungszyklus ${c.cycle}", color = muted)
                    TextButton(
                        onClick = { onHistory(c.userId) },
                        enabled = enabled,
                        modifier = Modifier.testTag("history-${c.userId}"),
                    ) { Text("Verlauf anzeigen") }
                    // Corrections are offered only to the DM and only for members who still have
                    // active rights; historical rows stay read-only.
                    if (s.isDm && c.active) {
                        OutlinedButton(
                            onClick = { correcting = c },
                            enabled = enabled,
                            modifier = Modifier.testTag("correct-${c.userId}"),
                        ) { Text("Korrigieren") }
                    }
                    // `s.history` is a single list shared by the whole panel, so it is drawn only
                    // under the card whose user matches `historyUser`.
                    if (s.historyUser == c.userId) {
                        if (s.history.isEmpty()) Text("Noch keine protokollierten Änderungen.", color = muted)
                        // `asReversed` walks the list from its last entry to its first through a
                        // reversed view, without copying it.
                        s.history.asReversed().forEach { entry ->
                            HorizontalDivider(color = border)
                            Text(
                                "${questHistoryTime(entry.createdAt)} · Zyklus ${entry.cycle} · Revision ${entry.revision}",
                                color = muted,
                            )
                            Text("${statusLabel(entry.oldStatus)} → ${statusLabel(entry.newStatus)}", color = ice)
                            if (entry.reason.isNotEmpty()) Text("Begründung: ${entry.reason}", color = ink)
                            Text("Freigegebener Inhalt: ${entry.snapshot["title"].orEmpty()}", color = ink)
                            // Only these snapshot fields are shown, always in this order. Missing
                            // or blank values are skipped, so no empty lines appear.
                            listOf("quest_giver", "description", "objectives", "possible_rewards").forEach { key ->
                                entry.snapshot[key]?.takeIf { it.isNotBlank() }?.let { Text(it, color = muted) }
                            }
                        }
                    }
                    c.reportedAt?.let { Text("Gemeldet: ${SessionDate.display(it)}", color = muted) }
                    // Unlike `reportedAt`, the confirmation time is printed as stored, without
                    // date formatting.
                    c.confirmedAt?.let { Text("Bestätigt: $it", color = muted) }
                    if (c.status == CompletionStatus.REPORTED && !s.isDm) {
                        Text("Die Bestätigung durch deine Spielleitung steht aus.", color = ice)
                    }
                    // The action depends on role: the DM confirms rows in REPORTED, a player
                    // reports rows in RELEASED. Inactive members never get the button.
                    if (c.active && c.status == if (s.isDm) CompletionStatus.REPORTED else CompletionStatus.RELEASED) {
                        Button(
                            onClick = { selected = c },
                            enabled = enabled,
                            modifier = Modifier.testTag("completion-action-${c.userId}"),
                        ) { Text(if (s.isDm) "Abschluss bestätigen" else "Abschluss melden") }
                    }
                }
            }
            if (wide && rowItems.size == 1) Spacer(Modifier.weight(1f))
        }
    }
    // The confirm button clears `selected` before calling `onAct`, so the dialog closes on the
    // same click. Cancel and dismiss work even while `enabled` is false.
    selected?.let { sel ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(enabled = enabled, onClick = { selected = null; onAct(sel.userId) }) {
                    Text(if (s.isDm) "Bestätigen" else "Melden")
                }
            },
            dismissButton = { TextButton(onClick = { selected = null }) { Text("Abbrechen") } },
            title = { Text(if (s.isDm) "Abschluss bestätigen?" else "Abschluss melden?") },
            text = {
                Text(
                    if (s.isDm) {
                        "Nur ${s.names[sel.userId].orEmpty()} wird für die freigegebene Revision ${sel.revision} bestätigt. Keine Belohnungsvergabe. Korrekturen sind nur durch den DM mit Begründung möglich."
                    } else {
                        "Du meldest den Abschluss von Revision ${sel.revision}. Erst die DM-Bestätigung schließt deine Quest ab. Korrekturen sind nur durch den DM mit Begründung möglich."
                    },
                )
            },
            containerColor = panel,
            titleContentColor = ink,
            textContentColor = ink,
        )
    }
    correcting?.let { sel ->
        val targets = correctionTargets(sel.status)
        // Needs a chosen target and a trimmed reason of 1 to 2000 characters. For example, a
        // reason of only spaces trims to length 0 and keeps the button disabled.
        val canConfirm = enabled && target != null && reason.trim().length in 1..2000
        AlertDialog(
            onDismissRequest = { correcting = null },
            confirmButton = {
                TextButton(
                    enabled = canConfirm,
                    modifier = Modifier.testTag("correction-confirm"),
                    onClick = {
                        // First click shows the consequences, the second one applies the correction.
                        if (!confirmCorrection) confirmCorrection = true
                        else {
                            // `target` and `reason` are still read in this same click handler; the
                            // reset keyed on `correcting` only happens on the next recomposition.
                            // `target` is non-null here because the button is enabled only when
                            // `canConfirm` holds.
                            correcting = null
                            onCorrect(sel.userId, target!!, reason.trim())
                        }
                    },
                ) { Text(if (confirmCorrection) "Jetzt verbindlich korrigieren" else "Folgen prüfen") }
            },
            dismissButton = { TextButton(onClick = { correcting = null }) { Text("Abbrechen") } },
            title = { Text(if (confirmCorrection) "Korrektur ausdrücklich bestätigen?" else "Individuellen Queststatus korrigieren") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Header shows the member's current status, so the DM can compare it with the
                    // chosen target.
                    Text("${s.names[sel.userId].orEmpty()} · Revision ${sel.revision} · ${sel.status.label}")
                    if (!confirmCorrection) {
                        targets.forEach { status ->
                            OutlinedButton(
                                onClick = { target = status },
                                modifier = Modifier.fillMaxWidth().testTag("target-${status.name}"),
                            ) { Text(("✓ ".takeIf { target == status } ?: "") + if (status == CompletionStatus.RELEASED) "Erneut freigeben" else status.label) }
                        }
                        OutlinedTextField(
                            value = reason,
                            onValueChange = { if (it.length <= 2000) reason = it },
                            label = { Text("Verpflichtende Begründung") },
                            minLines = 3,
                            modifier = Modifier.fillMaxWidth().testTag("correction-reason"),
                        )
                        Text("Die Begründung ist für den betroffenen Spieler sichtbar. Keine privaten DM-Notizen eintragen.", color = muted)
                    } else {
                        // Second step: shows the pending change and the consequences that apply to
                        // it, with no way to edit.
                        Text("Neuer Zustand: ${target?.label}", color = ice)
                        Text("Begründung: ${reason.trim()}")
                        Text("Nur dieses Mitglied wird geändert. Der freigegebene Questinhalt bleibt unverändert.")
                        // This warning depends on the current status, while the next one depends
                        // on the chosen target; both can appear together.
                        if (sel.status == CompletionStatus.CONFIRMED) Text("Offene Belohnungsangebote werden dauerhaft gesperrt. Bereits angenommene Gegenstände bleiben erhalten.")
                        if (target == CompletionStatus.RELEASED) Text("Eine neue Abschlussmeldung und eine neue DM-Bestätigung sind erforderlich.")
                    }
                }
            },
            containerColor = panel,
            titleContentColor = ink,
            textContentColor = ink,
        )
    }
}

/**
 * Matches a stored status string against enum names, ignoring case. For example, "reported" gives
 * the REPORTED label. Any unknown or empty value gives the fallback text.
 */
fun statusLabel(value: String): String =
    CompletionStatus.entries.firstOrNull { it.name.equals(value, ignoreCase = true) }?.label ?: "Unbekannter Zustand"

/**
 * Parses an ISO timestamp with an offset, converts it to the device's time zone and prints it as
 * day.month.year hours:minutes. If parsing fails for any reason, the raw input is returned
 * unchanged.
 */
fun questHistoryTime(value: String): String = runCatching {
    OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.GERMAN))
}.getOrElse { value }

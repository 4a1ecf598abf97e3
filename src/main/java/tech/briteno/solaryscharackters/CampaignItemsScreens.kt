/*
 * Renders a campaign's item catalog, wish lists and, for a DM campaign, catalog version updates as
 * one Compose screen driven by a single CampaignItemsState snapshot. The route collects the
 * controller's state and binds every user event to a controller method, so the screen itself holds
 * no state beyond scroll positions: it only reads s and calls its callbacks. Write controls share
 * one gate, actionsActive, which closes while the state is busy or a confirmation is pending; back
 * and reload are gated separately by saving and loading. When s.pending is set, an AlertDialog
 * overlays the content, and its confirm and cancel go back through the same callbacks. At 840dp
 * width and above the layout switches to the tablet background, wider padding and a two-column
 * catalog.
 */
package tech.briteno.solaryscharackters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.briteno.solaryscharackters.ui.theme.background
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted

/**
 * Connects CampaignItemsController to the stateless screen by collecting its state and passing a
 * bound method reference for each callback.
 */
@Composable
fun CampaignItemsRoute(controller: CampaignItemsController, onInventory: (Campaign, CampaignCopy) -> Unit) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new state value recomposes the screen below.
    val s by controller.state.collectAsStateWithLifecycle()
    // Method references forward the screen's raw arguments, such as tab ids, item or line ids and
    // typed text, to the controller unchanged.
    CampaignItemsScreen(
        s = s,
        onBack = controller::back,
        onRefresh = controller::refresh,
        onTab = controller::tab,
        onAmount = controller::amount,
        onReason = controller::reason,
        onTarget = controller::target,
        onWish = controller::wishlist,
        onDecision = controller::decision,
        onDirect = controller::direct,
        onVersion = controller::version,
        onConfirm = controller::confirm,
        onCancel = controller::cancel,
        onInventory = onInventory,
    )
}

/**
 * Shared item header for catalog cards, update comparisons and wish lines; ifBlank also treats
 * whitespace-only category or description as missing and substitutes the fallback text.
 */
@Composable
private fun CatalogText(item: CatalogItem) {
    Text(item.name, style = MaterialTheme.typography.titleLarge)
    Text("Version ${item.version} · ${item.category.ifBlank { "Ohne Kategorie" }}", color = ice)
    Text(item.description.ifBlank { "Keine Beschreibung vorhanden." })
}

/**
 * Every callback defaults to a no-op, so the screen can be composed from a state value alone.
 */
@Composable
fun CampaignItemsScreen(
    s: CampaignItemsState,
    onBack: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onTab: (String) -> Unit = {},
    onAmount: (String, String) -> Unit = { _, _ -> },
    onReason: (String) -> Unit = {},
    onTarget: (String) -> Unit = {},
    onWish: () -> Unit = {},
    onDecision: (String, String, Boolean) -> Unit = { _, _, _ -> },
    onDirect: (String) -> Unit = {},
    onVersion: (String, Boolean) -> Unit = { _, _ -> },
    onConfirm: () -> Unit = {},
    onCancel: () -> Unit = {},
    onInventory: (Campaign, CampaignCopy) -> Unit = { _, _ -> },
) {
    val b = s.bundle
    // One flag gates every write control, tab switching and inventory navigation: nothing new can
    // start while work runs or while a confirmation dialog is still open.
    val actionsActive = !s.busy && s.pending == null
    // The handler is always enabled, so system back is consumed; while saving it does nothing at
    // all instead of falling through to the system.
    BackHandler { if (!s.saving) onBack() }
    // Makes ink the default colour for every Text below that does not set its own.
    CompositionLocalProvider(LocalContentColor provides ink) {
        BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
            // Width decides the layout, for example 900dp gives the tablet background, 32dp
            // padding and two catalog columns, while 600dp gives the mobile variant with one
            // column.
            val expanded = maxWidth >= 840.dp
            // Decorative background with no content description, cropped to fill the whole box
            // behind the content.
            Image(
                painterResource(
                    if (expanded) R.drawable.briteno_bg_main_tablet
                    else R.drawable.briteno_bg_main_mobile
                ),
                null,
                Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            // safeDrawingPadding keeps content clear of system bars, and imePadding then lifts it
            // above the keyboard so the amount and reason fields stay visible.
            Column(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .imePadding()
                    .padding(if (expanded) 32.dp else 16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Disabled under the same saving condition that makes the BackHandler swallow
                    // back, so both exits are blocked together.
                    IconButton(onClick = onBack, enabled = !s.saving) { Text("←") }
                    Image(
                        painterResource(R.drawable.briteno_logo_horizontal),
                        "Briteno",
                        Modifier.weight(1f).height(44.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
                Text(
                    "Kampagnengegenstände",
                    style = MaterialTheme.typography.headlineMedium,
                )
                // Shows an empty line while no campaign is loaded.
                Text(s.campaign?.name.orEmpty(), color = ice)
                // One indeterminate bar covers both the initial or refresh load and a running
                // save.
                if (s.loading || s.saving) LinearProgressIndicator(Modifier.fillMaxWidth())
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                ) {
                    // The updates tab appears only when the bundle is loaded and its campaign
                    // reports isDm() as true; with a null bundle only the first two tabs exist.
                    val tabs = buildList {
                        add("catalog" to "Katalog")
                        add("wishes" to "Wunschlisten")
                        if (b?.campaign?.isDm() == true) add("updates" to "Versionsfreigaben")
                    }
                    // The active tab is marked with a bullet prefix rather than a selection style,
                    // and the tab ids passed to onTab are the same strings the when below matches.
                    tabs.forEach { (id, label) ->
                        TextButton(
                            onClick = { onTab(id) },
                            enabled = actionsActive,
                        ) { Text("${if (s.tab == id) "• " else ""}$label") }
                    }
                }
                // weight(1f) gives this scrolling column all height left under the header, so only
                // the body scrolls.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Any message from state is shown first, above all tab content.
                    s.message?.let { message ->
                        BritenoPanel {
                            Text(message)
                        }
                    }
                    // On this screen the flag only adds this notice; no control here reads it, and
                    // enabling still follows actionsActive.
                    if (s.uncertain) {
                        Text(
                            "Schreibaktionen sind bis zum erfolgreichen Serverabgleich gesperrt.",
                            color = ice,
                        )
                    }
                    // All tab content depends on the bundle; while it is null only the message,
                    // the notice and the reload button render.
                    b?.let { data ->
                        Text(
                            "Kampagnenbestand – private Originale und private Inventare bleiben unverändert.",
                            color = muted,
                        )
                        // An id matching no branch, or "updates" for a non-DM campaign, renders no
                        // tab content, though the character buttons below still appear.
                        when (s.tab) {
                            "catalog" -> {
                                // The empty-catalog notice is shown to both roles; the DM target
                                // picker and the reason field are also skipped when there are no
                                // items.
                                if (data.items.isEmpty()) {
                                    BritenoPanel {
                                        Text("Der Katalog ist leer.")
                                    }
                                }
                                // The DM picks a target from copies that are actively assigned,
                                // living and owned by an active owner; the selected one gets a
                                // check mark, and the owner label falls back to ownerId when names
                                // has no entry.
                                if (data.campaign.isDm() && data.items.isNotEmpty()) {
                                    Text("Direkte Vergabe: Ziel ausdrücklich wählen.")
                                    data.copies
                                        .filter { it.activeAssignment && it.status == "living" && it.ownerActive }
                                        .forEach { copy ->
                                            OutlinedButton(
                                                onClick = { onTarget(copy.id) },
                                                enabled = actionsActive,
                                            ) {
                                                Text(
                                                    "${if (s.target == copy.id) "✓ " else ""}${copy.fields["name"]} · ${data.names[copy.ownerId] ?: copy.ownerId}"
                                                )
                                            }
                                        }
                                } else if (!data.campaign.isDm()) {
                                    // For a player, the heading names the character from
                                    // ownLiving; when that is null the text explains why no wish
                                    // list is possible, and the send button below stays disabled.
                                    val own = s.ownLiving
                                    Text(
                                        own?.let { "Wunschliste für ${it.fields["name"]}" }
                                            ?: "Kein eindeutiger lebender Kampagnencharakter. Zuerst zuweisen; Verstorbene sind ausgeschlossen."
                                    )
                                }
                                // Items are split into rows of the column count, so 5 items on a
                                // wide screen give rows of 2, 2 and 1.
                                data.items.chunked(if (expanded) 2 else 1).forEach { row ->
                                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                                        row.forEach { item ->
                                            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                                BritenoPanel {
                                                    CatalogText(item)
                                                    // Amounts are looked up by item id; a missing entry
                                                    // shows an empty field, which the player label
                                                    // describes as not selected.
                                                    val amount = s.amounts[item.id].orEmpty()
                                                    // Every keystroke goes to onAmount with the item id
                                                    // unfiltered; the Number keyboard only changes the
                                                    // on-screen keyboard and does not restrict the
                                                    // input.
                                                    OutlinedTextField(
                                                        amount,
                                                        { onAmount(item.id, it) },
                                                        Modifier.fillMaxWidth(),
                                                        enabled = actionsActive,
                                                        label = {
                                                            Text(
                                                                if (data.campaign.isDm()) "Vergabemenge"
                                                                else "Gewünschte Menge (leer = nicht ausgewählt)"
                                                            )
                                                        },
                                                        keyboardOptions = KeyboardOptions(
                                                            keyboardType = KeyboardType.Number,
                                                        ),
                                                    )
                                                    // Only the item id is passed; the chosen target and
                                                    // typed amount live in state, not in this callback.
                                                    if (data.campaign.isDm()) {
                                                        Button(
                                                            { onDirect(item.id) },
                                                            enabled = actionsActive,
                                                        ) { Text("Direkt vergeben") }
                                                    }
                                                }
                                            }
                                        }
                                        // Keeps a lone item in an incomplete row at column width
                                        if (row.size < if (expanded) 2 else 1) Spacer(Modifier.weight(1f))
                                    }
                                }
                                // The catalog, updates and wishes tabs all bind the same s.reason,
                                // so text typed on one tab still shows in the others.
                                if (data.items.isNotEmpty()) {
                                    OutlinedTextField(
                                        s.reason,
                                        onReason,
                                        Modifier.fillMaxWidth(),
                                        enabled = actionsActive,
                                        label = { Text("Begründung für DM-Entscheidungen") },
                                    )
                                }
                                // Player-only request section, whose send button also needs a
                                // resolved ownLiving character.
                                if (!data.campaign.isDm()) {
                                    Text("Ein Antrag ist keine Vergabe. Der DM entscheidet je Position und kann kleinere Mengen genehmigen.")
                                    Button(
                                        onClick = onWish,
                                        enabled = actionsActive && s.ownLiving != null,
                                    ) { Text("Antrag an den Spielleiter senden") }
                                }
                            }
                            "updates" -> {
                                // The updates branch renders only for a DM, matching the condition
                                // that adds its tab.
                                if (data.campaign.isDm()) {
                                    Text(
                                        "Nur ausdrückliche Übernahme ändert den Kampagnenkatalog. Bestehende Anträge und Gegenstände behalten ihre Snapshots.",
                                    )
                                    // A notice shows when there are no updates, and the reason
                                    // field appears only if at least one update can still be
                                    // decided.
                                    if (data.updates.isEmpty()) {
                                        BritenoPanel {
                                            Text("Keine erwarteten Freigaben.")
                                        }
                                    }
                                    if (data.updates.any { it.actionable }) {
                                        OutlinedTextField(
                                            s.reason,
                                            onReason,
                                            Modifier.fillMaxWidth(),
                                            enabled = actionsActive,
                                            label = {
                                                Text("Begründung für die Entscheidung")
                                            },
                                        )
                                    }
                                    // Each update compares the version the campaign currently uses
                                    // with the latest global one.
                                    data.updates.forEach { update ->
                                        BritenoPanel {
                                            Text("Bisheriger Kampagnenstand", color = muted)
                                            // With no selected version yet, a placeholder text
                                            // replaces the previous-state block.
                                            update.selected?.let { CatalogText(it) }
                                                ?: Text("Noch nicht freigegeben")
                                            HorizontalDivider()
                                            Text("Neuer globaler Stand", color = ice)
                                            CatalogText(update.latest)
                                            // Accept and reject both send the latest version's id,
                                            // differing only in the boolean, true to adopt and
                                            // false to discard.
                                            if (update.actionable) {
                                                Button(
                                                    onClick = { onVersion(update.latest.id, true) },
                                                    enabled = actionsActive,
                                                ) { Text("Diese Version übernehmen") }
                                                OutlinedButton(
                                                    onClick = { onVersion(update.latest.id, false) },
                                                    enabled = actionsActive,
                                                ) { Text("Diese Version verwerfen") }
                                            } else {
                                                // Updates that are not actionable are shown for
                                                // reference only, with no controls.
                                                Text("Dieser Stand ist bereits entschieden oder übernommen. Keine automatische Änderung.")
                                            }
                                        }
                                    }
                                }
                            }
                            "wishes" -> {
                                // Empty state for the wishes tab, shown to both roles.
                                if (data.wishes.isEmpty()) {
                                    BritenoPanel {
                                        Text("Keine Anträge vorhanden.")
                                    }
                                }
                                // The DM reason field appears only when at least one line in any
                                // wish can be decided.
                                if (data.campaign.isDm() && data.wishes.any { it.lines.any { line -> line.canDecide } }) {
                                    OutlinedTextField(
                                        s.reason,
                                        onReason,
                                        Modifier.fillMaxWidth(),
                                        enabled = actionsActive,
                                        label = { Text("Begründung") },
                                    )
                                }
                                // A wish's copy is looked up among the bundle's copies; if absent,
                                // the header falls back to copyId and the decision and inventory
                                // controls are hidden.
                                data.wishes.forEach { wish ->
                                    val copy = data.copies.firstOrNull { it.id == wish.copyId }
                                    BritenoPanel {
                                        Text(
                                            "${data.names[wish.authorId] ?: wish.authorId} · ${copy?.fields?.get("name") ?: wish.copyId}",
                                            style = MaterialTheme.typography.titleLarge,
                                        )
                                        Text(wish.reason)
                                        wish.lines.forEach { line ->
                                            HorizontalDivider()
                                            CatalogText(line.item)
                                            Text("Beantragt: ${line.quantity}")
                                            // Branch order matters: approved and rejected win
                                            // first, then a DM sees a non-decidable note, and
                                            // everything else, including an undecidable line seen
                                            // by a player, reads as plain open.
                                            Text(
                                                when {
                                                    line.status == "approved" -> "Genehmigt: ${line.granted} von ${line.quantity}"
                                                    line.status == "rejected" -> "Abgelehnt · keine Vergabe"
                                                    !line.canDecide && data.campaign.isDm() -> "Offen · derzeit nicht entscheidbar"
                                                    else -> "Offen"
                                                },
                                                color = ice,
                                            )
                                            // The DM's reason is shown only when the line carries
                                            // one.
                                            line.reason?.let { Text("DM-Begründung: $it") }
                                            // Decision controls need a DM, a decidable pending
                                            // line and a copy passing the same living, assigned
                                            // and active-owner filter as the target picker.
                                            if (
                                                data.campaign.isDm() &&
                                                line.canDecide &&
                                                line.status == "pending" &&
                                                copy != null &&
                                                copy.status == "living" &&
                                                copy.activeAssignment &&
                                                copy.ownerActive
                                            ) {
                                                // Line amounts share the amounts map with item
                                                // amounts, keyed by line id; with no entry the field
                                                // shows the full requested quantity, so quantity 3
                                                // starts as "3".
                                                val amount = s.amounts[line.id] ?: line.quantity.toString()
                                                OutlinedTextField(
                                                    amount,
                                                    { onAmount(line.id, it) },
                                                    Modifier.fillMaxWidth(),
                                                    enabled = actionsActive,
                                                    label = { Text("Genehmigen: 1 bis ${line.quantity}") },
                                                    keyboardOptions = KeyboardOptions(
                                                        keyboardType = KeyboardType.Number,
                                                    ),
                                                )
                                                // Approve and reject pass both wish and line id, and
                                                // the approved amount stays in state under the line
                                                // id.
                                                Button(
                                                    onClick = { onDecision(wish.id, line.id, true) },
                                                    enabled = actionsActive,
                                                ) {
                                                    Text("Menge genehmigen")
                                                }
                                                OutlinedButton(
                                                    onClick = { onDecision(wish.id, line.id, false) },
                                                    enabled = actionsActive,
                                                ) {
                                                    Text("Ablehnen")
                                                }
                                            }
                                        }
                                        // The inventory link appears whenever the copy was found,
                                        // whatever its status or assignment.
                                        if (copy != null) {
                                            OutlinedButton(
                                                onClick = { onInventory(data.campaign, copy) },
                                                enabled = actionsActive,
                                            ) { Text("Charakter und Inventar öffnen") }
                                        }
                                    }
                                }
                            }
                        }
                        // Outside the wishes tab, which already links each wish's copy, every
                        // living, assigned, active-owner copy gets its own inventory button, shown
                        // to DM and player alike.
                        if (s.tab != "wishes") {
                            data.copies
                                .filter { it.ownerActive && it.activeAssignment && it.status == "living" }
                                .forEach { copy ->
                                    OutlinedButton(
                                        onClick = { onInventory(data.campaign, copy) },
                                        enabled = actionsActive,
                                    ) { Text("${copy.fields["name"]}: Charakter und Inventar öffnen") }
                                }
                        }
                    }
                    // Placed outside the bundle block so a failed or empty load can always be
                    // retried; it ignores busy and pending and is gated only by loading and
                    // saving.
                    OutlinedButton(
                        onClick = onRefresh,
                        enabled = !s.loading && !s.saving,
                    ) { Text("Daten neu laden") }
                }
            }
            // The dialog sits outside the main Column so it overlays everything whenever a pending
            // action exists, and dismissing it by back or by tapping outside also calls onCancel.
            s.pending?.let { pending ->
                AlertDialog(
                    onDismissRequest = onCancel,
                    confirmButton = {
                        TextButton({ onConfirm() }, enabled = !s.busy) { Text("Bestätigen") }
                    },
                    dismissButton = {
                        TextButton({ onCancel() }) { Text("Abbrechen") }
                    },
                    title = { Text("Aktion bestätigen") },
                    text = {
                        Column(Modifier.verticalScroll(rememberScrollState())) {
                            // The summary scrolls so a long description cannot push the buttons
                            // off screen; confirm is disabled while busy, but cancel stays
                            // available.
                            Text(pending.summary)
                        }
                    },
                )
            }
        }
    }
}

/*
 * Handles quest money rewards counted in copper. Pure helpers format copper as P, G, S and K,
 * parse the four denomination fields into a checked total, and split a total over recipient ids.
 * When campaign.isDm is set, MoneyScreen lets the user enter a total, pick recipients and fill
 * per-recipient amounts by hand or through splitMoney, then sends them via controller.distribute
 * after a confirm dialog. Other users see the offers and take one through controller.accept. Local
 * input lives in remembered state keyed on campaign and quest. Loading, saving, errors,
 * recipients, offers and wallets come from the controller's state flow.
 */
package tech.briteno.solaryscharackters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.background
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted

/**
 * Upper limit in copper for any total. It stays below Long.MAX_VALUE, so a checked total always
 * fits in a Long.
 */
const val maxCopper = 9_000_000_000_000_000L

/**
 * 1 P = 1,000,000 K, 1 G = 10,000 K, 1 S = 100 K, e.g. 1_234_567 gives "1 P · 23 G · 45 S · 67 K".
 * Platinum is not capped at 100.
 */
fun moneyText(v: Long): String =
    "${v / 1_000_000} P · ${(v / 10_000) % 100} G · ${(v / 100) % 100} S · ${v % 100} K"

/**
 * Returns null for non-numeric or negative input, for overflow (the exact math throws and
 * runCatching catches it), and for totals above maxCopper. Blank fields count as 0.
 */
fun copperOf(p: String, g: String, s: String, k: String): Long? = runCatching {
    // Fields are not limited to 0..99, so "150" gold adds 1,500,000 copper.
    val exactValues = listOf(p, g, s, k).map { value ->
        if (value.isBlank()) 0L else value.toLong().also { require(it >= 0) }
    }
    var result = 0L
    // Each field is scaled by its factor and added, e.g. P 1, G 2, S 3 and K 4 give 1,000,000 +
    // 20,000 + 300 + 4 = 1,020,304.
    for ((value, factor) in exactValues.zip(listOf(1_000_000L, 10_000L, 100L, 1L))) {
        result = Math.addExact(result, Math.multiplyExact(value, factor))
    }
    // The cap is checked only on the final sum, since every step before it is already
    // overflow-checked.
    require(result <= maxCopper)
    result
}.getOrNull()

/**
 * Throws IllegalArgumentException on an out-of-range total, an empty id list or duplicate ids. The
 * first `remainder` ids in `order` each get one extra copper, e.g. 10 over three ids gives 4, 3,
 * 3.
 */
fun splitMoney(total: Long, ids: List<String>, randomRest: Boolean): Map<String, Long> {
    // Duplicate ids are rejected because toMap would merge them into one key and lose a share.
    require(total in 0..maxCopper); require(ids.isNotEmpty() && ids.distinct().size == ids.size)
    // base times the id count plus remainder always equals total, so the shares add up exactly.
    val base = total / ids.size; val remainder = total % ids.size
    // With randomRest the shuffle only changes who receives the extra copper. Every share is still
    // base or base + 1.
    val order = if (randomRest) ids.shuffled() else ids
    // The map keeps the iteration order of order, so with randomRest its order is shuffled as
    // well.
    return order.mapIndexed { index, id -> id to base + if (index < remainder) 1 else 0 }.toMap()
}

@Composable
fun MoneyScreen(controller: MoneyController) {
    val state by controller.state.collectAsStateWithLifecycle()
    // Nothing is drawn until the state has a campaign, including the back handler.
    val campaign = state.campaign ?: return
    // Keying on campaign and quest drops all unsaved input when either changes.
    var platinum by remember(campaign.id, state.quest) { mutableStateOf("") }
    var gold by remember(campaign.id, state.quest) { mutableStateOf("") }
    var silver by remember(campaign.id, state.quest) { mutableStateOf("") }
    var copper by remember(campaign.id, state.quest) { mutableStateOf("") }
    var amounts by remember(campaign.id, state.quest) { mutableStateOf(emptyMap<String, String>()) }
    var selected by remember(campaign.id, state.quest) { mutableStateOf(setOf<String>()) }
    // The dialog flags have no keys, so an open dialog survives a change of campaign or quest.
    var confirmBatch by remember { mutableStateOf(false) }
    var confirmAccept by remember { mutableStateOf<JSONObject?>(null) }
    var confirmLeave by remember { mutableStateOf(false) }
    // total is null whenever any denomination field is invalid, which disables both split buttons
    // and offer creation.
    val total = copperOf(platinum, gold, silver, copper)
    // Unparsable amounts become -1 so they block creating offers; a cleared field counts as no entry.
    val parsed = amounts.filterValues(String::isNotBlank).mapValues { it.value.toLongOrNull() ?: -1L }
    // Null when the amounts overflow a Long, which disables creating offers.
    val sum = runCatching {
        // addExact throws on overflow and runCatching turns that into null. The -1 placeholders
        // are summed too, and the create button rejects them separately.
        parsed.values.fold(0L) { acc, value -> Math.addExact(acc, value) }
    }.getOrNull()
    // Inputs and actions stay locked while a review of the last result is pending, not only during
    // loading or saving.
    val busy = state.loading || state.saving || state.reviewRequired
    // dirty decides whether leaving asks first. A selection alone, with no amounts typed, already
    // counts.
    val dirty = platinum.isNotBlank() || gold.isNotBlank() || silver.isNotBlank() || copper.isNotBlank() ||
        amounts.values.any(String::isNotBlank) || selected.isNotEmpty()
    fun close() {
        if (dirty) confirmLeave = true else controller.clear()
    }
    // While saving, system back does not reach close().
    // The lambda reads `dirty` itself: a remembered reference to close() kept the first `dirty`.
    BackHandler(!state.saving) { if (dirty) confirmLeave = true else controller.clear() }
    // Discarding calls controller.clear, the same call as leaving with nothing entered.
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = { Text("Kampagnengeld verlassen?") },
            text = { Text("Nicht gespeicherte Auswahl, Beträge und Eingaben gehen verloren.") },
            confirmButton = {
                TextButton({ confirmLeave = false; controller.clear() }) { Text("VERWERFEN") }
            },
            dismissButton = { TextButton(onClick = { confirmLeave = false }) { Text("ZURÜCK") } },
        )
    }
    Column(
        Modifier.fillMaxSize().background(background).safeDrawingPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Quest-Geldbelohnungen", color = ink, style = MaterialTheme.typography.headlineMedium)
        Text(campaign.name, color = ice)
        TextButton(::close, enabled = !state.saving) { Text("ZURÜCK") }
        if (state.loading || state.saving) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        TextButton(controller::refresh, enabled = !state.loading && !state.saving) { Text("AKTUALISIEREN") }
        if (state.reviewRequired) {
            // Accepting the reviewed result clears every local input before controller.reviewed,
            // so the next batch starts empty.
            OutlinedButton(
                onClick = { amounts = emptyMap(); selected = emptySet(); platinum = ""; gold = ""; silver = ""; copper = ""; controller.reviewed() },
                enabled = !state.loading && !state.saving,
            ) { Text("ERGEBNIS ÜBERNOMMEN") }
        }
        if (campaign.isDm) {
            BritenoPanel {
                Text("Gesamtbetrag und Empfänger", style = MaterialTheme.typography.titleLarge)
                Text("Nur individuell bestätigte Abschlüsse und aktive Kampagnencharaktere. Ein Angebot zahlt noch nichts aus.")
                // Each triple pairs a label with the current text and a setter for that field's
                // own state.
                for ((label, value, set) in listOf(
                    Triple("Platin", platinum, { v: String -> platinum = v }), Triple("Gold", gold, { v: String -> gold = v }),
                    Triple("Silber", silver, { v: String -> silver = v }), Triple("Kupfer", copper, { v: String -> copper = v }),
                )) OutlinedTextField(value, { set(it) }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(label) })
                if (state.recipients.isEmpty()) Text("Keine berechtigten bestätigten Abschlüsse.")
                for (recipient in state.recipients) {
                    // copy_id is the key shared by selected, amounts, parsed and the split
                    // results.
                    val id = recipient.getString("copy_id")
                    Row(verticalAlignment = Alignment.Top) {
                        Checkbox(selected.contains(id), { selected = if (it) selected + id else selected - id }, enabled = !busy)
                        Text(recipient.getString("player_name") + " · " + recipient.getString("character_name"))
                    }
                    val amount = amounts[id].orEmpty()
                    // The raw text is stored. A blank value is later dropped from parsed, so
                    // clearing a field removes that recipient from the batch.
                    OutlinedTextField(amount, { value -> amounts = amounts + (id to value) }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("Teilbetrag in Kupfer für ${recipient.getString("character_name")}") })
                    // The preview shows only for a valid non-negative amount, e.g. 12345 shows "0
                    // P · 1 G · 23 S · 45 K".
                    parsed[id]?.takeIf { it >= 0 }?.let { Text(moneyText(it)) }
                }
                // The split replaces amounts wholesale, so typed amounts of recipients that are
                // not selected are dropped. total!! holds because the button needs total to be
                // non-null.
                OutlinedButton(
                    { amounts = splitMoney(total!!, selected.toList(), false).mapValues { it.value.toString() } },
                    enabled = !busy && total != null && selected.isNotEmpty(),
                ) { Text("GLEICHMÄSSIG") }
                // This works like the even split, but the extra copper goes to shuffled
                // recipients, so pressing it again can move the extra copper.
                OutlinedButton(
                    { amounts = splitMoney(total!!, selected.toList(), true).mapValues { it.value.toString() } },
                    enabled = !busy && total != null && selected.isNotEmpty(),
                ) { Text("ZUFÄLLIGE RESTE") }
                // Negative when more is assigned than the total.
                Text("Noch zu verteilen: ${if (total == null || sum == null) "Ungültige Eingabe" else "${total - sum} Kupfer"}")
                // Offers need a positive total matched exactly by the amounts, with no invalid
                // field. A total of 100 with amounts 60 and 40 passes; 60 and 39 does not.
                Button(
                    { confirmBatch = true },
                    enabled = !busy && total != null && total > 0 && sum == total && parsed.values.all { it >= 0 },
                ) { Text("ANGEBOTE ERSTELLEN") }
            }
        }
        // The empty hint waits until loading has finished.
        if (state.offers.isEmpty() && !state.loading) Text("Keine Geldangebote vorhanden.", color = muted)
        for (offer in state.offers) {
            BritenoPanel {
                Text(offer.getString("character_name"))
                Text(moneyText(offer.getLong("amount")))
                // Any unknown status is shown as still offered.
                Text(when (offer.getString("status")) {
                    "accepted" -> "Angenommen"; "blocked" -> "Gesperrt"; else -> "Angeboten – noch nicht ausgezahlt"
                })
                // The wallet is looked up by the offer's copy_id and shown only when the state
                // holds a balance for it.
                state.wallets[offer.getString("copy_id")]?.let { Text("Geldbeutel: ${moneyText(it)}") }
                // Only players, not the DM, accept offers, and only offers still in "offered"
                // status.
                if (!campaign.isDm() && offer.getString("status") == "offered") {
                    Button({ confirmAccept = offer }, enabled = !busy) { Text("MEINEN GELDBEUTEL ÖFFNEN") }
                }
            }
        }
    }
    // The confirm button repeats the total and sum checks of the create button before calling
    // distribute.
    if (confirmBatch) AlertDialog(
        onDismissRequest = { confirmBatch = false },
        title = { Text("Kampagnengeld erstellen") },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) {
            // The summary lists only recipients with a positive amount, while distribute receives
            // the whole parsed map.
            Text("Gesamt: ${moneyText(total ?: 0)}"); state.recipients.forEach { recipient ->
                val value = parsed[recipient.getString("copy_id")] ?: 0
                if (value > 0) Text("${recipient.getString("player_name")} · ${recipient.getString("character_name")}: ${moneyText(value)}")
            }; Text("Erst ausdrückliche Spielerannahme bucht Geld. Private Originale bleiben unverändert.") } },
        confirmButton = { TextButton(
            { confirmBatch = false; controller.distribute(total!!, parsed); amounts = emptyMap(); platinum=""; gold=""; silver=""; copper="" },
            enabled = !busy && total != null && sum == total,
        ) { Text("GELD IN KAMPAGNE LEGEN") } },
        dismissButton = { TextButton({ confirmBatch = false }) { Text("ZURÜCK") } },
    )
    // The dialog closes before controller.accept is called with the offer JSON as it was shown.
    confirmAccept?.let { offer -> AlertDialog(
        onDismissRequest = { confirmAccept = null },
        title = { Text("Kampagnengeld annehmen") },
        text = { Text("${moneyText(offer.getLong("amount"))} in den Kampagnengeldbeutel von ${offer.getString("character_name")}. Keine Änderung am privaten Original.") },
        confirmButton = { TextButton({ confirmAccept = null; controller.accept(offer) }, enabled = !busy) { Text("GELD ÜBERNEHMEN") } },
        dismissButton = { TextButton({ confirmAccept = null }) { Text("ZURÜCK") } },
    ) }
}

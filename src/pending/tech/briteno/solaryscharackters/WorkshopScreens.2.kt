package tech.briteno.solaryscharackters

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import org.json.JSONObject

// Draws the body of the workshop screen inside its size-aware box: the background, the header
// row, the scrolling editor or catalogue, and the action buttons.
@Composable
private fun BoxWithConstraintsScope.WorkshopScreenContent(
    s: WorkshopState,
    onBack: () -> Unit,
    enabled: Boolean,
    onChange: (String, String) -> Unit,
    onComponent: (WorkshopComponent) -> Unit,
    onParameter: (String, String, String) -> Unit,
    image: @Composable (String?, Boolean) -> Unit,
    onSave: () -> Unit,
    onFinish: () -> Unit,
    onPreview: () -> Unit,
    onDiscard: () -> Unit,
    onFollowup: () -> Unit,
    onQuery: (String) -> Unit,
    onRefresh: () -> Unit,
    onPrivate: () -> Unit,
    onCreate: () -> Unit,
    onDraft: (WorkshopDraft) -> Unit,
    onItem: (WorkshopItem) -> Unit,
) {
    val imageKey = "image_id"
    // 840 dp is the one width breakpoint: at or above it, the tablet background, 32 dp padding and
    // two-column card grids are used.
    val wide = maxWidth >= 840.dp
    Image(
        painterResource(if (wide) R.drawable.briteno_bg_main_tablet else R.drawable.briteno_bg_main_mobile),
        null,
        Modifier.matchParentSize(),
        contentScale = ContentScale.Crop,
    )
    // The inset and keyboard padding come before the outer padding, so content clears system bars
    // and the soft keyboard.
    Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(if (wide) 32.dp else 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, enabled = !s.busy) { backIcon() }
            Image(
                painterResource(R.drawable.briteno_logo_horizontal),
                "Briteno",
                Modifier.weight(1f).height(44.dp),
                contentScale = ContentScale.Fit,
            )
        }
        Text("Item-Editor", style = MaterialTheme.typography.headlineMedium)
        if (s.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            s.message?.let { BritenoPanel { messagePanel(it) } }
            if (s.uncertain) BritenoPanel { uncertainBanner() }
            if (s.editing) {
                // JSONObject throws JSONException if the payload is not a JSON object, so editing
                // assumes a parseable payload.
                val obj = JSONObject(s.payload)
                val draft = s.draft
                Text(
                    if (draft?.status == "ready") {
                        "Fertiges privates Item · Änderungen werden erneut als Entwurf geprüft"
                    } else {
                        "Privater Entwurf · unvollständige Angaben erlaubt"
                    },
                )
                // optInt yields 0 when schema_version is absent, so such payloads fall through to
                // the catalogue layout.
                val version = obj.optInt("schema_version")
                if (version in setOf(3, 4)) {
                    // The remember keyed on onChange keeps the same payload callback across
                    // recompositions until onChange itself changes.
                    ForgeEditor46(
                        s.payload,
                        s.components,
                        enabled,
                        remember(onChange) {
                            { payload: String -> payloadChanged(onChange, payload) }
                        },
                        onComponent,
                        onParameter,
                    )
                } else {
                    BritenoPanel { availablePanel(s, obj, onChange, enabled) }
                    Text("Verfügbare Regelbausteine", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "Ein Grundprofil plus Materialreferenzen. Standardprofile stammen aus 2024; Briteno-Regeln haben Vorrang. Angepasste Werte werden gespeichert, nicht automatisch angewandt.",
                    )
                    if (s.components.isEmpty()) BritenoPanel { noComponentsText() }
                    val selectedComponents = obj.optJSONArray("components")
                    // Each selection becomes "component_id:revision", e.g. "abc:2". A missing
                    // components array gives an empty range, so the !! below is never reached. An
                    // entry lacking either field throws.
                    val selectedKeys =
                        (0 until (selectedComponents?.length() ?: 0)).map { index ->
                            val component = selectedComponents!!.getJSONObject(index)
                            "${component.getString("component_id")}:${component.getInt("revision")}"
                        }
                    val materialComponents = s.components.filter { it.kind != "standard_equipment" }
                    materialComponents.chunked(if (wide) 2 else 1).forEach { row ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { component ->
                                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                    BritenoPanel {
                                        componentCard(component, onComponent, enabled, selectedKeys)
                                    }
                                }
                            }
                            // On wide layouts an odd final row gets a filler, so its single card
                            // stays half width. For example, 5 cards give rows of 2, 2 and 1.
                            if (wide && row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                    StandardProfiles45(
                        s.components.filter { it.kind == "standard_equipment" },
                        obj,
                        enabled,
                        onComponent,
                        onParameter,
                    )
                    // Saved references with no matching loaded component are only listed here.
                    // They stay in the payload.
                    val missing =
                        selectedKeys.filter { key -> s.components.none { it.key == key } }
                    missing.forEach { key ->
                        Text(
                            "Gespeicherte Referenz derzeit nicht verfügbar: $key. Sie bleibt erhalten; Veröffentlichung wird serverseitig geprüft.",
                        )
                    }
                }
                // isNull is true both for an absent key and for JSON null, so either case reaches
                // image as null rather than as a string.
                image(if (obj.isNull(imageKey)) null else obj.optString(imageKey), enabled)
                Button(
                    onClick = onSave,
                    enabled = enabled && workshopValid(s.payload) && (s.dirty || s.draft == null),
                ) {
                    saveLabel()
                }
                Button(
                    onClick = onFinish,
                    enabled = enabled && !s.dirty && s.draft != null && s.draft?.status != "ready",
                ) {
                    finishLabel()
                }
                // Preview is offered only when the stored draft matches the screen, with no
                // unsaved edits.
                Button(onClick = onPreview, enabled = enabled && !s.dirty && s.draft != null) {
                    previewLabel()
                }
                OutlinedButton(onClick = onDiscard, enabled = enabled && s.draft != null) { discardLabel() }
            } else {
                // A selected item takes precedence. The draft list and catalogue show only when no
                // item is selected.
                s.item?.let { item ->
                    val obj = JSONObject(item.payload)
                    // Item images are always passed as not editable.
                    image(if (obj.isNull(imageKey)) null else obj.optString(imageKey), false)
                    BritenoPanel { itemPanel(s) }
                    s.previous?.let { previous -> BritenoPanel { previousPanel(previous, s) } }
                    if (item.own) Button(onClick = onFollowup, enabled = enabled) { followupLabel() }
                } ?: run {
                    BritenoPanel { createDraftPanel(onPrivate, enabled, onCreate) }
                    if (s.drafts.isEmpty()) Text("Keine offenen eigenen Entwürfe.")
                    s.drafts.forEach { draft -> BritenoPanel { draftPanel(draft, onDraft, s) } }
                    Text("Globaler Katalog", style = MaterialTheme.typography.headlineSmall)
                    OutlinedTextField(
                        value = s.query,
                        onValueChange = onQuery,
                        label = { queryLabel() },
                        enabled = enabled,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(onClick = onRefresh, enabled = !s.busy) { refreshLabel() }
                    if (s.items.isEmpty()) Text("Keine veröffentlichten Gegenstände gefunden.")
                    s.items.chunked(if (wide) 2 else 1).forEach { row ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { item ->
                                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                    BritenoPanel { catalogItem(item, onItem, s) }
                                }
                            }
                            // Same filler as the component grid, so a lone last catalogue card
                            // keeps half width.
                            if (wide && row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                    Text("Kampagnenzulassung: Kampagne → Kampagnengegenstände → Versionsfreigaben. Bestehende Verwaltung verwenden.")
                }
            }
            if (s.editing || s.item != null) {
                // This refresh stays off while edits are unsaved, unless the state is marked
                // uncertain.
                OutlinedButton(onClick = onRefresh, enabled = !s.busy && (!s.dirty || s.uncertain)) {
                    refreshOutlinedLabel()
                }
            }
        }
    }
}

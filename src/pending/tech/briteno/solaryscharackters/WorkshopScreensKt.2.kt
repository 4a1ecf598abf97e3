package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
private fun ColumnScope.PrivateActionsSection(
    onPrivate: () -> Unit, enabled: Boolean, onCreate: () -> Unit,
): Unit {
    OutlinedButton(onClick = onPrivate, enabled = enabled) { Text("Zurück", maxLines = 1) }
    Text("Eigene Entwürfe", style = MaterialTheme.typography.titleLarge)
    Text("Entwürfe sind privat. Veröffentlichungen sind für alle angemeldeten Nutzer sichtbar, aber nicht automatisch für Kampagnen zugelassen.")
    Button(onClick = onCreate, enabled = enabled) { Text("Neuen Entwurf erstellen", maxLines = 1) }
}

@Composable
private fun ColumnScope.DraftSection(
    draft: WorkshopDraft, onOpenDraft: (WorkshopDraft) -> Unit, state: WorkshopState,
): Unit {
    // The payload is parsed again on every recomposition. A payload that is not valid JSON throws
    // here, and a missing "name" shows as an empty title.
    val name = JSONObject(draft.payload).optString("name")
    Text(name, style = MaterialTheme.typography.titleLarge)
    // Every status except "ready" is labelled as a draft revision.
    Text(if (draft.status == "ready") "Fertiges privates Item · Revision ${draft.revision}" else "Privat · Entwurfsrevision ${draft.revision}")
    // The click lambda is remembered per callback and draft, so the button keeps the same onClick
    // until one of them changes.
    OutlinedButton(onClick = remember(onOpenDraft, draft) { { onOpenDraft(draft) } }, enabled = !state.busy) { Text("Öffnen", maxLines = 1) }
}

@Composable
private fun ColumnScope.ItemSection(
    item: WorkshopItem, onOpenItem: (WorkshopItem) -> Unit, state: WorkshopState,
): Unit {
    val name = JSONObject(item.payload).optString("name")
    Text(name, style = MaterialTheme.typography.titleLarge)
    Text("Version ${item.version} · ${if (item.own) "Eigene Veröffentlichung" else "Fremde Veröffentlichung"}")
    OutlinedButton(onClick = remember(onOpenItem, item) { { onOpenItem(item) } }, enabled = !state.busy) { Text("Öffnen", maxLines = 1) }
}

// Title of the confirmation dialog for the given workshop action
@Composable
private fun ConfirmText(action: String): Unit {
    // Any action other than finish, publish or discard falls back to the close-local-input title.
    Text(when (action) {
        "finish" -> "Privates Item fertigstellen?"; "publish" -> "Global veröffentlichen?"; "discard" -> "Privaten Entwurf verwerfen?"; else -> "Lokale Eingaben schließen?"
    })
}

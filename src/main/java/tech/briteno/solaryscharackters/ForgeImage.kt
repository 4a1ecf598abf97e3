/*
 * Shows an item's image and lets an enabled user pick a new one, check it, preview it and hand it
 * on as Base64 through upload. A picked file is read and decoded on the IO dispatcher, then kept
 * both in memory and as an encrypted local draft through ImageDraft under the key
 * "binding:imageId". When the item or binding changes, one effect clears the view state and
 * restores a draft if there is one, otherwise it fetches the server image through load. A second
 * effect drops the previous key's draft. The busy flag is shared by the picker and the buttons, so
 * a running pick blocks a second pick and an upload.
 */
package tech.briteno.solaryscharackters

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * load must return JSON text with a "content_base64" field for an image id. upload gets the
 * selected bytes as Base64. enabled gates the buttons and the draft restore. binding switches
 * local drafts on.
 */
@Composable
internal fun ForgeImage(
    enabled: Boolean,
    imageId: String?,
    load: suspend (String) -> String,
    upload: (String) -> Unit,
    binding: String? = null,
) {
    val context = LocalContext.current
    // Picker work runs in this scope, so it is cancelled when the composable leaves the
    // composition.
    val coroutineScope = rememberCoroutineScope()
    // One ImageDraft per context, so restore, save and discard all work on the same folder and
    // key.
    val draftVault = remember(context) { ImageDraft(context) }
    // Null when no binding is given, which turns off local draft saving and restoring. A null
    // imageId becomes an empty suffix, e.g. "b:" for binding "b".
    val draftKey = binding?.let { "$it:${imageId.orEmpty()}" }
    // Not keyed in remember, so it keeps the previous key across key changes and lets the effect
    // below find the draft to drop.
    var restoredKey by remember { mutableStateOf(draftKey) }
    // These three reset whenever draftKey or imageId changes, so one item's selection or notice
    // never appears under another.
    var selectedImage by remember(draftKey, imageId) { mutableStateOf<ByteArray?>(null) }
    var image by remember(draftKey, imageId) { mutableStateOf<Bitmap?>(null) }
    var notice by remember(draftKey, imageId) { mutableStateOf<String?>(null) }
    // Not keyed, so a pick that is still running keeps the buttons disabled even after the item
    // changes.
    var busy by remember { mutableStateOf(false) }
    // When the draft key changes, the locally saved draft of the previous key is dropped.
    LaunchedEffect(draftKey) {
        // On first run restoredKey equals draftKey, so nothing is discarded. The old draft is
        // dropped only when an imageId is present.
        if (restoredKey != draftKey && imageId != null) {
            restoredKey?.let { draftVault.discard(it) }
        }
        restoredKey = draftKey
    }
    // GetContent hands back null when the user cancels, and then nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Set on the main thread before the coroutine starts, so a second tap cannot start a
            // parallel pick.
            busy = true
            coroutineScope.launch {
                val selected = withContext(Dispatchers.IO) {
                    runCatching {
                        require(uri.scheme == ContentResolver.SCHEME_CONTENT)
                        // getType is the MIME type the provider declares. A null or any other type
                        // fails the check.
                        require(
                            context.contentResolver.getType(uri) in setOf("image/jpeg", "image/png", "image/webp"),
                        )
                        // Read at most 8 MiB from the selected content.
                        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                            val output = ByteArrayOutputStream()
                            // DEFAULT_BUFFER_SIZE is Kotlin's 8 KiB copy buffer. The stream is
                            // read in chunks of at most that size.
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val read = input.read(buffer)
                                // read returns -1 at the end of the stream, which ends the loop.
                                if (read < 0) break
                                // Checked before writing, so the buffer never exceeds 8,388,608
                                // bytes. An oversized stream fails the whole selection through
                                // runCatching.
                                require(output.size() + read <= 8 * 1024 * 1024)
                                output.write(buffer, 0, read)
                            }
                            // If openInputStream returns null, the elvis below raises "No image",
                            // and the selection fails.
                            output.toByteArray()
                        } ?: error("No image")
                        // This pass reads only the header and allocates no pixels. Undecodable
                        // data leaves outWidth and outHeight non-positive, so the range check
                        // rejects it.
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                        // Both sides must lie in 1..4096. For example, 5000×100 is rejected even
                        // though it is small in bytes.
                        require(bounds.outWidth in 1..4096 && bounds.outHeight in 1..4096)
                        // This checks the decoded content, while the earlier check only covers the
                        // type the provider declares.
                        require(bounds.outMimeType in setOf("image/jpeg", "image/png", "image/webp"))
                        // This second pass allocates the pixels. A null result fails the
                        // selection.
                        val rendered = BitmapFactory.decodeByteArray(
                            bytes,
                            0,
                            bytes.size,
                            BitmapFactory.Options().apply {
                                // Only the preview is downsampled. For example, 4096×3000 renders
                                // as 2048×1500, while the original bytes are what gets stored and
                                // uploaded.
                                inSampleSize = if (max(bounds.outWidth, bounds.outHeight) > 2048) 2 else 1
                            },
                        ) ?: error("Invalid image")
                        // The pair carries the preview bitmap and the unchanged bytes out of the
                        // IO block.
                        rendered to bytes
                    }
                }
                // Reset before the result is handled, so the picker re-enables on both success and
                // failure.
                busy = false
                // This runs back on the scope's dispatcher, so the state writes below happen
                // outside the IO thread.
                selected.fold(
                    onSuccess = {
                        image = it.first
                        selectedImage = it.second
                        notice = "Ausgewählt, noch nicht hochgeladen. Bild ausdrücklich privat speichern."
                        if (draftKey != null) {
                            // If saving fails, the selection stays in memory only and is not
                            // reverted.
                            try {
                                // Only the picked bytes are saved, not the bitmap. A later restore
                                // decodes them again.
                                withContext(Dispatchers.IO) { draftVault.save(draftKey, it.second) }
                            } catch (e: Exception) {
                                // This replaces the success notice set just above, while the image
                                // and selection stay as picked.
                                notice =
                                    "Bild nur flüchtig: lokale Sicherung fehlgeschlagen. Vor Verlassen ausdrücklich hochladen oder verwerfen."
                            }
                        }
                    },
                    onFailure = { notice = "Bild nicht lesbar: JPEG, PNG oder WebP, höchstens 8 MiB und 4096 × 4096 Pixel verwenden." },
                )
            }
        }
    }
    // Keyed on both values, so the state is cleared whenever the item or binding changes.
    LaunchedEffect(imageId, draftKey) {
        // Clearing first means a failed or skipped load never leaves the previous item's image on
        // screen.
        image = null
        selectedImage = null
        notice = null
        // When disabled, drafts are never restored, so only the server image is shown.
        if (enabled && draftKey != null) {
            // A restore error is swallowed and falls through to the server load. A restored draft
            // wins over the server image and skips loading it.
            withContext(Dispatchers.IO) { runCatching { draftVault.restore(draftKey) }.getOrNull() }?.let {
                selectedImage = it
                // If the stored bytes no longer decode, image stays null while selectedImage still
                // holds them.
                image = withContext(
                    Dispatchers.IO,
                ) { BitmapFactory.decodeByteArray(it, 0, it.size) }
                notice = "Nicht hochgeladene Bildauswahl aus geschützter lokaler Sicherung wiederhergestellt."
                // Returning here skips the server load, so the draft stays the pending selection.
                return@LaunchedEffect
            }
        }
        // With no id there is nothing to fetch, so the view stays empty with no notice.
        if (imageId.isNullOrBlank()) return@LaunchedEffect
        try {
            // A missing field, malformed JSON or bad Base64 throws and ends in the generic catch
            // below.
            val bytes = Base64.decode(
                JSONObject(load(imageId)).getString("content_base64"),
                Base64.DEFAULT,
            )
            image = withContext(Dispatchers.IO) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
            // A server image is not a pending selection, so the discard and upload buttons stay
            // hidden.
            selectedImage = null
            notice = "Privates beziehungsweise ausdrücklich veröffentlichtes Serverbild geladen."
        } catch (e: CancellationException) {
            // Rethrown so that a key change, which cancels this effect, does not show "Bild nicht
            // verfügbar" on the abandoned load.
            throw e
        } catch (e: Exception) {
            image = null
            notice = "Bild nicht verfügbar. Sitzung und Berechtigung prüfen."
        }
    }
    BritenoPanel {
        Text("Itembild", style = MaterialTheme.typography.titleMedium)
        Text(
            "Das Bild wird zunächst geschützt gespeichert. Für eine globale Veröffentlichung ist eine ausdrückliche Bildfreigabe erforderlich. Historische Bilder werden nicht überschrieben.",
        )
        if (enabled) {
            OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !busy) { Text("Bild auswählen") }
        }
        if (enabled && selectedImage != null) {
            // Deletes the stored draft on the calling thread and clears both the preview and the
            // pending bytes.
            TextButton(
                onClick = {
                    if (draftKey != null) draftVault.discard(draftKey)
                    selectedImage = null
                    image = null
                    notice = "Lokale Bildauswahl verworfen."
                },
            ) { Text("Lokal verwerfen") }
        }
        if (enabled && selectedImage != null) {
            // Sends the original bytes as unwrapped Base64. The selection and draft are not
            // cleared here.
            Button(
                onClick = { upload(Base64.encodeToString(selectedImage, Base64.NO_WRAP)) },
                enabled = !busy,
            ) { Text("Bild privat speichern") }
        }
        // Shown only while a pick is being read and decoded.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        image?.let {
            // The preview is capped at 280 dp high. The bitmap itself may already be downsampled
            // by 2.
            Image(
                it.asImageBitmap(),
                "Itembild",
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 280.dp),
            )
        }
        notice?.let { Text(it) }
    }
}

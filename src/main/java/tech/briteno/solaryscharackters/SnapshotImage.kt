/*
 * Shows the item image referenced by an offer snapshot. snapshotImageId pulls the image id out of
 * the snapshot JSON. SnapshotImage loads that id, decodes the base64 content off the main thread
 * with size checks, and shows the bitmap. A spinner shows while nothing has loaded and no failure
 * is recorded; a failure shows a hint instead.
 */
package tech.briteno.solaryscharackters

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Any malformed JSON or id yields null, and the caller then renders nothing.
 */
internal fun snapshotImageId(snapshot: String?): String? = runCatching {
    if (snapshot == null) return@runCatching null
    val json = JSONObject(snapshot)
    // Fields are read from a payload object when present, otherwise from the top level.
    val payload = json.optJSONObject("payload") ?: json
    // A missing or null image_id yields null, and anything CopyParser.id throws also ends as null.
    if (payload.isNull("image_id")) null else CopyParser.id(payload.getString("image_id"))
}.getOrNull()

@Composable
internal fun SnapshotImage(snapshot: String?, load: suspend (String) -> String) {
    // With no image id, the composable returns before any state is remembered.
    val imageId = snapshotImageId(snapshot) ?: return
    val bitmap = remember(imageId, snapshot) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(snapshot, imageId) { mutableStateOf(false) }
    // A new snapshot or id cancels the running load and starts another.
    LaunchedEffect(imageId, snapshot) {
        // Cleared first, so the previous image never shows under the new snapshot.
        bitmap.value = null
        failed.value = false
        try {
            val content = JSONObject(load(imageId)).getString("content_base64")
            // Reject oversized payloads before decoding
            require(content.length <= 12_582_912)
            // The 12,582,912-character cap keeps the decoded bytes at no more than 9,437,184.
            val loaded = withContext(Dispatchers.IO) {
                val bytes = Base64.decode(content, Base64.DEFAULT)
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // This pass only fills outWidth and outHeight. For bytes that are not an image
                // they stay non-positive, which fails the check below.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                require(bounds.outWidth in 1..4096 && bounds.outHeight in 1..4096)
                // Downsample large images to save memory
                val options = BitmapFactory.Options().apply {
                    // Both sides stay within 1..4096, so 4096x4096 decodes at 1024x1024, and
                    // 1025x300 decodes at about 256x75.
                    inSampleSize = if (maxOf(bounds.outWidth, bounds.outHeight) > 1024) 4 else 1
                }
                // decodeByteArray returns null for undecodable bytes, and error turns that into
                // the failure path.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: error("Bild ungültig")
            }
            // A load that was cancelled during decoding must not overwrite the state of a newer
            // snapshot.
            coroutineContext.ensureActive()
            bitmap.value = loaded
        } catch (e: CancellationException) {
            // Rethrown so a cancelled load is not shown as a failure.
            throw e
        } catch (_: Exception) {
            bitmap.value = null
            failed.value = true
        }
    }
    bitmap.value?.let {
        Image(it.asImageBitmap(), "Bild des angebotenen Gegenstands", Modifier.fillMaxWidth().heightIn(max = 240.dp))
    }
    if (failed.value) Text("Bild nicht verfügbar. Angebot neu laden und Berechtigung prüfen.")
    else if (bitmap.value == null) LinearProgressIndicator(Modifier.fillMaxWidth())
}

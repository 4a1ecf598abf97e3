/*
 * Unit tests for the item, workshop and equipment rules under Robolectric: ItemDraft limits and
 * request ids, workshopValid limits and the 60,000-byte payload bound, EquipmentParser's slot
 * checks, the controllers' messages for refused or unclear writes, and ForgeImage's picture
 * checks. The controllers get in-memory repositories and an unconfined dispatcher, so each call
 * has finished when the next assertion runs. WorkshopTestImages is registered during the image
 * test and answers MIME types per URI, while the shadow content resolver supplies each URI's
 * bytes.
 */
package tech.briteno.solaryscharackters

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Names the type of each test picture under content://workshop.images/<name>. */
class WorkshopTestImages : ContentProvider() {
    override fun onCreate() = true
    /**
     * Returns the type the image test stored for the URI, or null for an unknown one.
     */
    override fun getType(uri: Uri) = types[uri]
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
    /**
     * Filled by the image test before each pick.
     */
    companion object { val types = mutableMapOf<Uri, String>() }
}

/** Rules of the workshop, items and equipment part: draft limits, payload size, images, slots, refusals. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WorkshopItemRulesTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val character = "0b8f6f3e-2a41-4c1e-9d55-0f3a7f1e2b10"
    private val entryA = "5d1c1b0e-7a3f-4c2a-8e11-2b9f4c6d7e01"
    private val entryB = "5d1c1b0e-7a3f-4c2a-8e11-2b9f4c6d7e02"

    /**
     * All entries belong to one character and share one item id and name, so they differ only in
     * id and quantity.
     */
    private fun entry(id: String, quantity: Int = 1) = InventoryItem(id, character, "9a7c1e2d-1111-4c2a-8e11-2b9f4c6d7e09", "Seil", quantity, "gut", "")

    /** An in-memory ItemRepository whose entry writes answer with [saveFailure] when it is set. */
    private class Items(val entries: List<InventoryItem>) : ItemRepository {
        // When set, every following saveEntry throws it until it is changed again; reads never
        // fail.
        var saveFailure: Exception? = null
        override suspend fun items(token: String, offset: Int) = emptyList<PrivateItem>()
        override suspend fun item(token: String, id: String) = error("unused")
        override suspend fun saveItem(token: String, id: String?, body: String) = error("unused")
        override suspend fun archiveItem(token: String, id: String) = Unit
        // Only the first page has entries, so paging by offset stops after one page.
        override suspend fun inventory(token: String, characterId: String, offset: Int) = if (offset == 0) entries else emptyList()
        // single throws unless exactly one entry has the id, so an unknown id fails the test.
        override suspend fun entry(token: String, characterId: String, id: String) = entries.single { it.id == id }
        override suspend fun saveEntry(token: String, characterId: String, id: String?, body: String): InventoryItem {
            saveFailure?.let { throw it }
            return entries.single { it.id == id }
        }
        override suspend fun removeEntry(token: String, characterId: String, id: String) = Unit
        override suspend fun usage(token: String, character: String, suffix: String, body: String?) = "{}"
        override suspend fun image(token: String, id: String) = "{}"
    }

    @Test fun itemDraftChecksItsFieldsAndKeepsItsRequest() {
        fun item(name: String, category: String = "", description: String = "") =
            ItemDraft(ItemFormKind.ITEM, values = mapOf("name" to name, "category" to category, "description" to description)).errors().keys
        // The upper limits are inclusive: 100 category chars and 5000 description chars pass,
        // while 101 and 5001 fail below.
        assertEquals(emptySet<String>(), item("Seil", "c".repeat(100), "d".repeat(5000)))
        // A name made only of blanks counts as missing.
        assertEquals(setOf("name"), item("  "))
        assertEquals(setOf("name"), item("n".repeat(101)))
        // The escape is one surrogate pair, so this name is 200 UTF-16 chars but 100 code points,
        // and it passes: the name limit counts code points.
        assertEquals(emptySet<String>(), item("\uD83D\uDDE1".repeat(100)))
        assertEquals(setOf("category", "description"), item("Seil", "c".repeat(101), "d".repeat(5001)))
        fun quantity(value: String) = ItemDraft(ItemFormKind.ENTRY, id = entryA, values = mapOf("quantity" to value, "condition" to "", "notes" to "")).errors().keys
        // The quantity is trimmed before it is checked, and whole numbers from 1 to 1,000,000
        // pass.
        assertEquals(emptySet<String>(), quantity(" 1000000 "))
        // Each assertion's message is the input, so a failure names the value.
        listOf("0", "1000001", "1.5", "").forEach { assertEquals(it, setOf("quantity"), quantity(it)) }
        val add = ItemDraft(ItemFormKind.ADD, itemId = entryB, values = mapOf("quantity" to "1", "origin" to "", "condition" to "", "notes" to ""))
        // A new ADD draft still holding its initial values is not dirty; changing one value makes
        // it dirty.
        assertFalse(add.dirty)
        val changed = add.copy(values = add.values + ("quantity" to " 3 "))
        assertTrue(changed.dirty)
        val body = JSONObject(changed.payload())
        // The payload turns " 3 " into the number 3 and carries the item id the draft was made
        // for.
        assertEquals(3, body.getInt("quantity"))
        assertEquals(entryB, body.getString("item_id"))
        // The request id survives copy and the uncertain flag, so a resent save reuses it; only a
        // new draft gets a new id.
        assertEquals(JSONObject(add.payload()).getString("request_id"), JSONObject(changed.copy(uncertain = true).payload()).getString("request_id"))
        assertNotEquals(add.requestId, ItemDraft(ItemFormKind.ADD, values = add.values).requestId)
    }

    @Test fun workshopDraftLimitsAndPayloadSize() {
        fun payload(schema: Int?, name: String, description: String = "", category: String = "", pad: Int = 0) = JSONObject().apply {
            schema?.let { put("schema_version", it) }
            put("name", name).put("description", description).put("category", category)
            if (pad > 0) put("lore", "x".repeat(pad))
        }.toString()
        // Schema version 4 passes even with an empty name, version 3 passes too, and version 2 or
        // a missing version fails.
        assertTrue(workshopValid(payload(4, "")))
        assertFalse(workshopValid(payload(2, "")))
        assertFalse(workshopValid(payload(null, "")))
        assertTrue(workshopValid(payload(3, "\uD83D\uDDE1".repeat(100))))
        assertFalse(workshopValid(payload(4, "n".repeat(101))))
        assertFalse(workshopValid(payload(4, "Axt", description = "d".repeat(5001))))
        assertFalse(workshopValid(payload(4, "Axt", category = "c".repeat(101))))
        // A payload without description and category fails, so both keys must be present even when
        // empty.
        assertFalse(workshopValid("{\"schema_version\":4,\"name\":\"Axt\"}"))
        // The payload must stay under 60,000 UTF-8 bytes: 59,999 passes, 60,000 does not.
        val base = payload(4, "Axt", pad = 1).toByteArray(Charsets.UTF_8).size - 1
        // base is the size with one pad char minus one, the payload with an empty lore string;
        // padding 59,999 minus base ASCII chars gives exactly 59,999 bytes, and one more char
        // reaches 60,000.
        assertEquals(59_999, payload(4, "Axt", pad = 59_999 - base).toByteArray(Charsets.UTF_8).size)
        assertTrue(workshopValid(payload(4, "Axt", pad = 59_999 - base)))
        assertFalse(workshopValid(payload(4, "Axt", pad = 60_000 - base)))
    }

    /**
     * One slot as EquipmentParser reads it: the label comes from equipmentSlotLabels at the id's
     * index, a filled slot reserves 1, and available defaults to inventory minus one, so inventory
     * 3 gives available 2.
     */
    private fun slot(id: String, entry: String? = null, inventory: Int? = null, available: Int? = inventory?.minus(1)) = JSONObject()
        .put("id", id).put("label", equipmentSlotLabels[equipmentSlotIds.indexOf(id)])
        .put("entry_id", entry ?: JSONObject.NULL).put("reserved_quantity", if (entry == null) 0 else 1)
        .put("inventory_quantity", inventory ?: JSONObject.NULL).put("available_quantity", available ?: JSONObject.NULL)

    /**
     * All slots in reverse id order, with the given ones replacing the empty defaults.
     */
    private fun slots(vararg filled: Pair<String, JSONObject>) =
        JSONArray(equipmentSlotIds.reversed().map { id -> filled.toMap()[id] ?: slot(id) }).toString()

    @Test fun equipmentSlotRules() {
        val parsed = EquipmentParser.slots(slots("ring_1" to slot("ring_1", entryA, 3)))
        // Despite the reversed input, the parsed order equals equipmentSlotIds.
        assertEquals(equipmentSlotIds, parsed.map { it.id })
        assertEquals(listOf("Helm", "Rüstung", "Handschuhe", "Schuhe", "Ring 1", "Ring 2", "Schmuck 1", "Halskette", "Waffenhand", "Zweite Hand", "Köcher-/Munitionsslot"), parsed.map { it.label })
        // Index 4 is ring_1, whose inventory of 3 gives available 2.
        assertEquals(2, parsed[4].available)
        // Removing the first slot leaves one slot too few.
        val ten = JSONArray(slots()).apply { remove(0) }.toString()
        // Each case must throw: a missing slot, a wrong label, available equal to inventory
        // although one piece is reserved, one entry in two slots, and an entry id in upper case.
        listOf(
            ten,
            slots("helmet" to slot("helmet").put("label", "Helmet")),
            slots("ring_1" to slot("ring_1", entryA, 3, available = 3)),
            slots("ring_1" to slot("ring_1", entryA, 3), "ring_2" to slot("ring_2", entryA, 3)),
            slots("ring_1" to slot("ring_1", entryA.uppercase(), 3)),
        ).forEach { text -> assertThrows(RuntimeException::class.java) { EquipmentParser.slots(text) } }

        // Through the controller: an entry that sits in another slot is not assigned; a free one is.
        val puts = mutableListOf<List<String?>>()
        val equipment = object : EquipmentRepository {
            // ring_1 holds entryA, whose whole inventory of 1 is reserved there.
            override suspend fun slots(token: String, characterId: String) = EquipmentParser.slots(slots("ring_1" to slot("ring_1", entryA, 1)))
            override suspend fun put(token: String, characterId: String, slot: String, target: String?, expected: String?): EquipmentSlot {
                puts += listOf(slot, target, expected)
                return EquipmentSlot(slot, "", target, 1, 1, 0)
            }
        }
        // The item repository lists entryA and entryB as the entries that can be assigned.
        val controller = EquipmentController(CoroutineScope(Dispatchers.Unconfined), equipment, Items(listOf(entry(entryA), entry(entryB))), { "token" }, {})
        controller.open(character, "Mira")
        assertTrue(controller.state.value.ready)
        controller.select("ring_2")
        // entryA is already in ring_1, so no put is sent.
        controller.assign(entryA)
        assertEquals(emptyList<List<String?>>(), puts)
        controller.assign(entryB)
        // The free entryB goes to ring_2 with a null expected value, since ring_2 was empty.
        assertEquals(listOf(listOf("ring_2", entryB, null)), puts)
        assertEquals("Ausrüstung gespeichert. Ein Stück reserviert; Gesamtmenge unverändert.", controller.state.value.message)
    }

    @Test fun refusedAndUnclearWritesGetTheirMessages() {
        val repository = Items(listOf(entry(entryA, 2)))
        val controller = ItemController(CoroutineScope(Dispatchers.Unconfined), repository, { "token" }, {})
        controller.open(character, "Mira")
        assertTrue(controller.state.value.visible)
        // Opens the only entry for editing and raises its quantity from 2 to 3, so there is a
        // change to save.
        controller.select(controller.state.value.entries.single())
        controller.editEntry()
        controller.change("quantity", "3")
        // Each save runs with the given failure and returns the state it leaves.
        fun save(failure: Exception): ItemState {
            repository.saveFailure = failure
            controller.save()
            return controller.state.value
        }
        mapOf(
            409 to "Anfragekonflikt. Prüfe den Bestand; diese Anfrage nicht als neue Buchung wiederholen.",
            422 to "Die Angaben wurden abgelehnt. Bitte die Felder prüfen.",
            429 to "Zu viele Anfragen. Bitte später erneut versuchen.",
        ).forEach { (status, message) ->
            val state = save(ApiException(status))
            assertEquals(message, state.error)
            // A refusal with a status leaves the draft editable, not uncertain.
            assertFalse(state.draft!!.uncertain)
        }
        // An IOException carries no status, so the outcome is unknown and the draft is marked
        // uncertain.
        val unclear = save(IOException("reset"))
        assertTrue(unclear.draft!!.uncertain)
        assertTrue(unclear.error!!.startsWith("Ergebnis unklar."))
        // A frozen ENTRY draft is neither changed nor sent again.
        controller.change("quantity", "4")
        // The change to 4 was ignored, so the draft still holds 3.
        assertEquals("3", controller.state.value.draft!!.values["quantity"])

        // workshopError has its own text for 409, unlike the item controller; the 422 and 429
        // texts are the same.
        assertEquals("Der Serverstand wurde inzwischen geändert. Neu laden und mit deinen Eingaben vergleichen.", workshopError(409))
        assertEquals("Die Angaben wurden abgelehnt. Bitte die Felder prüfen.", workshopError(422))
        assertEquals("Zu viele Anfragen. Bitte später erneut versuchen.", workshopError(429))
    }

    /**
     * An ARGB_8888 bitmap of the given size, compressed to PNG bytes.
     */
    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test fun itemImagesMustBeSmallJpegPngOrWebp() {
        // Registers the provider under the authority of the pick URIs, so getType answers with the
        // type the test stored.
        Robolectric.setupContentProvider(WorkshopTestImages::class.java, "workshop.images")
        val uploads = mutableListOf<String>()
        // Each pick starts on a fresh picker, so no notice of the previous one is left.
        val round = mutableIntStateOf(0)
        // key on round recreates ForgeImage whenever round grows, dropping the previous pick's
        // state.
        compose.setContent { key(round.intValue) { ForgeImage(true, null, { "{}" }, { uploads += it }) } }
        fun pick(name: String, type: String, bytes: ByteArray, scheme: String = "content"): String {
            // The key changes on the UI thread once pending work is done.
            compose.runOnIdle { round.intValue++ }
            val uri = Uri.parse("$scheme://workshop.images/$name")
            WorkshopTestImages.types[uri] = type
            // The shadow resolver serves these bytes when the URI is opened.
            shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
            compose.onNodeWithText("Bild auswählen").performClick()
            compose.waitForIdle()
            val shadow = shadowOf(compose.activity)
            // The picker's started intent is answered with RESULT_OK and the URI, as a chosen
            // picture would come back.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            var notice = ""
            // Waits up to five seconds for either notice and keeps the first one found; a pick
            // that shows neither fails with a timeout.
            compose.waitUntil(5_000) {
                notice = listOf("Ausgewählt, noch nicht hochgeladen.", "Bild nicht lesbar:").firstOrNull { text ->
                    compose.onAllNodesWithTextStart(text)
                }.orEmpty()
                notice.isNotEmpty()
            }
            return notice
        }
        val refused = "Bild nicht lesbar:"
        // Refused in turn: a GIF type, a width of 4097, a PNG followed by 8 MiB of padding, a file
        // URI, and a JPEG type whose 64 bytes are no image.
        assertEquals(refused, pick("a.gif", "image/gif", png(2, 2)))
        assertEquals(refused, pick("b.png", "image/png", png(4097, 1)))
        assertEquals(refused, pick("c.png", "image/png", png(2, 2) + ByteArray(8 * 1024 * 1024)))
        assertEquals(refused, pick("d.png", "image/png", png(2, 2), scheme = "file"))
        assertEquals(refused, pick("e.jpg", "image/jpeg", ByteArray(64) { 7 }))
        val good = png(4096, 2)
        // A width of 4096 still passes, so 4096 is the largest accepted width.
        assertEquals("Ausgewählt, noch nicht hochgeladen.", pick("f.png", "image/png", good))
        compose.onNodeWithText("Bild privat speichern").performClick()
        // The upload receives exactly the picked bytes as Base64 without line breaks.
        assertEquals(listOf(Base64.encodeToString(good, Base64.NO_WRAP)), uploads)
    }

    /**
     * True as soon as any node's text contains the given text, so the refusal notice matches
     * whatever follows its colon.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextStart(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

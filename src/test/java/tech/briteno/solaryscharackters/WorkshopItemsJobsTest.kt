/*
 * Runs the workshop and item flows of MainActivity under Robolectric against a StubServer, with
 * native graphics so Bitmap encoding is real. Each test first seeds server state through
 * WorkshopApi and ItemApi, using a token from StandIn.user. It then drives the Compose UI by
 * signing in and tapping German labels, and checks what appears on screen. Some tests also read
 * the server back through the same clients to confirm what the UI sent. Drafts chain by revision:
 * a response from draft or a PUT must be passed on to send or publish, because those copy its
 * revision and base_version into the request.
 */
package tech.briteno.solaryscharackters

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/** Jobs W1-W12 and T1-T4: the workshop, private templates, inventory, uses and equipment, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WorkshopItemsJobsTest {
    /**
     * JUnit builds a new instance for every test. So each test gets its own server, created before
     * the rule launches MainActivity and stopped in stop().
     */
    private val server: StubServer = StandIn.start()

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Session is reached without an instance, so its state is not rebuilt with the test instance.
     * It is cleared here before the server goes down.
     */
    @After fun stop() { Session.clear(); server.stop() }

    /**
     * These clients seed and read server state directly, without the UI, so a test can set up its
     * data before the screen under test is opened.
     */
    private val workshop = WorkshopApi()
    private val items = ItemApi()

    /**
     * Starts from the forgeEmpty() payload, sets schema_version 4 and the name, then lets change
     * add fields; itemUsesAndCharges adds usage this way. The draft is created with
     * expected_revision 0, and the returned object is what send, publish and viewAPublishedVersion
     * later read id, revision, base_version, item_id and payload from.
     */
    private fun draft(token: String, name: String, change: JSONObject.() -> Unit = {}) = runBlocking {
        val payload = JSONObject(forgeEmpty()).put("schema_version", 4).put("name", name).apply(change)
        JSONObject(workshop.request(token, "/drafts", JSONObject().put("payload", payload).put("expected_revision", 0).toString(), "POST"))
    }

    /**
     * Copies the given draft's revision into the body as expected_revision. The draft passed in
     * must be the latest server answer for that draft, not an older copy.
     */
    private fun send(token: String, draft: JSONObject, action: String, body: JSONObject = JSONObject()) = runBlocking {
        workshop.request(token, "/drafts/${draft.getString("id")}/$action", body.put("expected_revision", draft.getInt("revision")).toString(), "POST")
    }

    /**
     * The expected version comes from the draft's base_version. Each call sends a fresh random
     * request_id and an explicit confirmation and reason.
     */
    private fun publish(token: String, draft: JSONObject) = send(token, draft, "publish", JSONObject().put("expected_version", draft.getInt("base_version"))
        .put("request_id", UUID.randomUUID().toString()).put("confirm_publish", true).put("reason", "Erste Fassung"))

    /**
     * Reads the first page of up to 100 of the user's drafts. The tests take index 0 because each
     * user has at most one open draft at that point.
     */
    private fun drafts(token: String) = runBlocking { JSONArray(workshop.request(token, "/drafts?limit=100&offset=0")) }

    /**
     * A null id asks saveItem for a new private template, with empty category and description.
     * equipIntoASlot uses the returned value's id.
     */
    private fun template(token: String, name: String) = runBlocking {
        items.saveItem(token, null, JSONObject().put("name", name).put("category", "").put("description", "").toString())
    }

    /**
     * A null entry id adds a new inventory entry of quantity 1 for the character, with a fresh
     * request_id for each call.
     */
    private fun addToInventory(token: String, characterId: String, itemId: String) = runBlocking {
        items.saveEntry(token, characterId, null, JSONObject().put("item_id", itemId).put("quantity", 1).put("origin", "").put("condition", "")
            .put("notes", "").put("request_id", UUID.randomUUID().toString()).toString())
    }

    /**
     * The character list must appear before the workshop button is tapped.
     */
    private fun openWorkshop(name: String) {
        app.signIn(name)
        app.see("Meine Charaktere")
        app.tap("Werkstatt")
        // The lists have loaded once the workshop takes input again.
        app.waitUntil(10_000) { app.onAllNodes(hasText("Neuen Entwurf erstellen") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The character's name is both waited for and tapped. "Gegenstand hinzufügen" shows that the
     * inventory screen is open.
     */
    private fun openInventory(name: String, characterName: String) {
        app.signIn(name)
        app.see(characterName)
        app.tap(characterName)
        app.see("Inventar")
        app.tap("Inventar")
        app.see("Gegenstand hinzufügen")
    }

    // W1: own drafts and the global catalog are listed; a search narrows the catalog.
    @Test fun browseDraftsAndSearchTheCatalog() {
        val token = StandIn.user("ada")
        // Stays an unpublished draft, while the next two items are published into the catalog.
        draft(token, "Entwurf Alpha")
        publish(token, draft(token, "Sturmklinge"))
        publish(token, draft(token, "Eisenhelm"))
        openWorkshop("ada")
        app.see("Entwurf Alpha")
        app.see("Sturmklinge")
        app.type("Katalog durchsuchen (bis 100 Zeichen)", "helm")
        app.tap("Suchen und neu laden")
        // Eisenhelm was already visible before the search, so only Sturmklinge vanishing proves
        // that the reload applied the filter "helm".
        app.waitUntil(10_000) { app.onAllNodes(hasText("Sturmklinge")).fetchSemanticsNodes().isEmpty() }
        app.see("Eisenhelm")
    }

    // W2: a new draft opens the forge editor and is created on the first save.
    @Test fun startANewDraft() {
        // Called before signIn for its effect; the token is not kept. The assertion below asks
        // again with the same name.
        StandIn.user("bea")
        openWorkshop("bea")
        app.tap("Neuen Entwurf erstellen")
        app.see("Privater Entwurf · unvollständige Angaben erlaubt")
        app.type("Name", "Funkenstab")
        app.tap("Privat speichern")
        app.see("Serverstand gespeichert. Keine Operation erzwungen.")
        // The name typed in the editor must have reached the server's copy of the payload, not
        // just the screen.
        assertEquals("Funkenstab", drafts(StandIn.user("bea")).getJSONObject(0).getJSONObject("payload").getString("name"))
    }

    // W3: a saved draft opens in the editor with its values.
    @Test fun openASavedDraft() {
        // Seeded before the workshop opens, so the single "Öffnen" button belongs to this draft.
        draft(StandIn.user("cleo"), "Altes Schwert")
        openWorkshop("cleo")
        app.tap("Öffnen")
        app.see("Privater Entwurf · unvollständige Angaben erlaubt")
        app.see("Privat speichern")
        app.see("Altes Schwert")
    }

    // Chooses the draft's [category] (confirming the reset) and [subtype], then opens the standard profiles.
    private fun openProfiles(category: String, subtype: String) {
        app.tap("Kategorie: Bitte wählen")
        app.press(category)
        // Choosing a category asks for confirmation because it clears earlier choices.
        app.press("Kategorie ändern und Auswahl löschen")
        app.tap("Unterkategorie: Bitte wählen")
        app.press(subtype)
        app.tap("Grundprofil")
    }

    // W4: base data, item type with its confirmation, subtype and a standard profile (an armour's
    // Briteno value beside the source's).
    @Test fun editWithTheForgeEditorAndAStandardProfile() {
        StandIn.user("dina")
        openWorkshop("dina")
        app.tap("Neuen Entwurf erstellen")
        app.type("Name", "Lederwams der Wacht")
        openProfiles("Rüstung", "Leicht")
        // Matched as a substring because the label carries more text than this value.
        app.see("Briteno-Rüstungswert: 11", substring = true)
        app.see("Quellenvergleich D&D: 11 + GES-Modifikator", substring = true)
        app.tap("Grundprofil auswählen")
        app.see("Grundprofil entfernen")
        app.tap("Privat speichern")
        app.see("Serverstand gespeichert. Keine Operation erzwungen.")
        val payload = drafts(StandIn.user("dina")).getJSONObject(0).getJSONObject("payload")
        // The German choices "Rüstung" and "Leicht" arrive as "armor" and "light", and the
        // selected standard profile becomes the payload's first component.
        assertEquals(listOf("armor", "light", "6f1c2a5e-0d4b-4c1e-9a55-2f0d8f7c1b02"),
            listOf(payload.getString("item_type"), payload.getString("subtype"), payload.getJSONArray("components").getJSONObject(0).getString("component_id")))
    }

    // W4: a weapon's standard profile reads in the app's terms.
    @Test fun aWeaponsStandardProfile() {
        StandIn.user("dina")
        openWorkshop("dina")
        app.tap("Neuen Entwurf erstellen")
        openProfiles("Waffe", "Einhandwaffe")
        app.see("Typ: Waffe · Kriegswaffen · Nahkampf", substring = true)
        app.see("Schaden: 1W8 Hieb", substring = true)
    }

    // W5: saving an opened draft sends the next revision (PUT).
    @Test fun saveAnEditedDraft() {
        val token = StandIn.user("emma")
        // Seeding gives revision 1, as viewAPublishedVersion also relies on. The UI save must
        // raise it to 2.
        draft(token, "Seilhaken")
        openWorkshop("emma")
        app.tap("Öffnen")
        app.see("Privat speichern")
        app.type("Beschreibung", "Mit Wurfleine")
        app.tap("Privat speichern")
        app.see("Serverstand gespeichert. Keine Operation erzwungen.")
        val saved = drafts(token).getJSONObject(0)
        // Comparing pairs checks the revision and the description in one assertion.
        assertEquals(2 to "Mit Wurfleine", saved.getInt("revision") to saved.getJSONObject("payload").getString("description"))
    }

    // W6: a picture is chosen on the device, stored privately and bound to the draft.
    @Test fun attachAnItemImage() {
        // Registers WorkshopTestImages under the authority of the uri below, so the resolver can
        // report the image type from WorkshopTestImages.types.
        Robolectric.setupContentProvider(WorkshopTestImages::class.java, "workshop.images")
        // An 8×8 bitmap encoded as PNG gives real image bytes. The quality of 100 does not matter
        // for the lossless PNG format.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://workshop.images/klinge.png")
        WorkshopTestImages.types[uri] = "image/png"
        // The shadow resolver serves a fresh stream over the PNG bytes each time the app opens
        // this uri.
        shadowOf(app.activity.contentResolver).registerInputStreamSupplier(uri) { png.inputStream() }
        StandIn.user("finn")
        openWorkshop("finn")
        app.tap("Neuen Entwurf erstellen")
        app.type("Name", "Bildklinge")
        app.tap("Bild auswählen")
        // Lets the picker launch complete before its intent is read back.
        app.waitForIdle()
        val shadow = shadowOf(app.activity)
        // Answers the started picker intent with RESULT_OK and the uri, as a picker on a device
        // would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        app.see("Ausgewählt, noch nicht hochgeladen.", substring = true)
        app.tap("Bild privat speichern")
        app.see("Bild privat gespeichert. Item-Entwurf jetzt speichern.")
        app.tap("Privat speichern")
        app.see("Serverstand gespeichert. Keine Operation erzwungen.")
        // The picture is bound only after both steps: the private image upload, and then the draft
        // save that stores image_id.
        assertEquals(false, drafts(StandIn.user("finn")).getJSONObject(0).getJSONObject("payload").isNull("image_id"))
    }

    // W7: a saved draft becomes a private item, which the templates then list.
    @Test fun finishAsAPrivateItem() {
        val token = StandIn.user("gina")
        draft(token, "Wanderstab")
        openWorkshop("gina")
        app.tap("Öffnen")
        app.see("Als privates Item fertigstellen")
        app.tap("Als privates Item fertigstellen")
        app.see("Privates Item fertigstellen?")
        app.press("Bestätigen")
        app.see("Privates Item fertiggestellt. Nur für dich sichtbar.")
        // single() fails unless exactly one private item exists, so finishing must create one item
        // and no more.
        assertEquals("Wanderstab", runBlocking { items.items(token, 0) }.single().name)
    }

    // W8: the draft is checked, then published with a reason.
    @Test fun publishADraft() {
        draft(StandIn.user("hana"), "Sonnenschild")
        openWorkshop("hana")
        app.tap("Öffnen")
        app.see("Veröffentlichung prüfen")
        app.tap("Veröffentlichung prüfen")
        app.see("Global veröffentlichen?")
        app.type("Anlass", "Für die Gilde")
        app.press("Ausdrücklich veröffentlichen")
        app.see("Veröffentlicht. Keine automatische Kampagnenzulassung oder Vergabe.")
        // The first publication of the draft is version 1.
        app.see("Version 1 · Eigene Veröffentlichung")
    }

    // W9: a draft is discarded after the question.
    @Test fun discardADraft() {
        draft(StandIn.user("ida"), "Fehlversuch")
        openWorkshop("ida")
        app.tap("Öffnen")
        app.see("Entwurf verwerfen")
        app.tap("Entwurf verwerfen")
        app.see("Privaten Entwurf verwerfen?")
        app.press("Bestätigen")
        app.see("Entwurf verworfen.")
        app.see("Keine offenen eigenen Entwürfe.")
    }

    // W10: a published version opens read-only, beside the one before it.
    @Test fun viewAPublishedVersion() {
        val token = StandIn.user("jana")
        val first = draft(token, "Mondamulett")
        publish(token, first)
        // item_id comes from the seeded draft's answer. expected_version 1 asks for a follow-up
        // draft on the version just published.
        val next = runBlocking { JSONObject(workshop.request(token, "/catalog/${first.getString("item_id")}/drafts", JSONObject().put("expected_version", 1).toString(), "POST")) }
        val changed = runBlocking {
            // A new follow-up draft is at revision 1. The payload is changed in place before it is
            // sent.
            JSONObject(workshop.request(token, "/drafts/${next.getString("id")}", JSONObject().put("expected_revision", 1)
                .put("payload", next.getJSONObject("payload").put("description", "Leuchtet bei Nacht")).toString(), "PUT"))
        }
        // Passes changed, the answer of the PUT, because it carries the raised revision; passing
        // next would send the older one.
        publish(token, changed)
        openWorkshop("jana")
        app.tap("Öffnen")
        app.see("Veröffentlicht · Version 2")
        app.see("Vorheriger Stand · Version 1")
        app.see("Der aktuelle Stand weicht vom vorherigen Stand ab.", substring = true)
    }

    // W11: an own published item gets a follow-up draft on its newest version.
    @Test fun makeAFollowUpDraft() {
        val token = StandIn.user("kira")
        // Published straight away, so the workshop opens the own catalog item rather than an open
        // draft.
        publish(token, draft(token, "Zunderkiste"))
        openWorkshop("kira")
        app.tap("Öffnen")
        app.see("Folgeentwurf erstellen")
        app.tap("Folgeentwurf erstellen")
        app.see("Privater Entwurf · unvollständige Angaben erlaubt")
        // The follow-up draft is based on version 1, the newest published one.
        assertEquals(1, drafts(token).getJSONObject(0).getInt("base_version"))
    }

    // W12: leaving with unsaved input asks first and then drops the input.
    @Test fun leaveUnsavedInputWithTheCheck() {
        StandIn.user("lena")
        openWorkshop("lena")
        app.tap("Neuen Entwurf erstellen")
        app.type("Name", "Halbfertig")
        // The back arrow has no text, so it is found by content description together with a click
        // action.
        app.onNode(hasContentDescription("Zurück") and hasClickAction()).performClick()
        app.see("Lokale Eingaben schließen?")
        app.press("Bestätigen")
        app.see("Lokale Eingaben geschlossen. Vor einem neuen Entwurf die Serverliste prüfen.")
        // The dropped input never reached the server, so the list stays empty.
        app.see("Keine offenen eigenen Entwürfe.")
    }

    // T1: private templates are created, viewed, edited and archived.
    @Test fun privateTemplates() {
        StandIn.user("mona")
        app.signIn("mona")
        app.see("Meine Charaktere")
        app.tap("Gegenstände")
        app.see("Keine privaten Vorlagen.")
        app.tap("Neue Vorlage")
        app.type("Name (1–100 Zeichen)", "Seil")
        app.type("Beschreibung (bis 5000 Zeichen)", "Zehn Meter Hanf")
        app.tap("Speichern")
        app.see("Private Vorlage gespeichert.")
        app.see("Zehn Meter Hanf")
        app.tap("Bearbeiten")
        // The field is scrolled into view and emptied first, so it holds only the new name.
        app.onNode(hasText("Name (1–100 Zeichen)") and hasSetTextAction()).performScrollTo().performTextClearance()
        app.type("Name (1–100 Zeichen)", "Seil lang")
        app.tap("Speichern")
        app.see("Seil lang")
        // Creation gave version 1, and the one edit makes version 2. The empty category shows as
        // "Ohne Kategorie".
        app.see("Ohne Kategorie · Version 2")
        app.tap("Archivieren")
        app.see("Vorlage archiviert. Bestehendes Inventar bleibt erhalten.")
        app.see("Keine privaten Vorlagen.")
    }

    // T2: a character's inventory: add from a template, edit the entry, remove it.
    @Test fun aCharactersInventory() {
        val token = StandIn.user("nora")
        // The returned character id is not needed here, because the screen is reached by the
        // character's name.
        ownCharacter(token, "Wren")
        template(token, "Laterne")
        openInventory("nora", "Wren")
        app.see("Das Inventar ist leer.")
        app.tap("Gegenstand hinzufügen")
        app.see("Laterne")
        app.tap("Auswählen")
        app.see("Vorlage: Laterne")
        app.type("Zustand", "neu")
        app.tap("Speichern")
        app.see("Inventar gespeichert.")
        app.tap("Bearbeiten")
        // Emptied before typing so the quantity reads 3 and not a mix with the old 1.
        app.onNode(hasText("Menge (1–1.000.000)") and hasSetTextAction()).performScrollTo().performTextClearance()
        app.type("Menge (1–1.000.000)", "3")
        app.tap("Speichern")
        app.see("Menge: 3")
        app.tap("Entfernen")
        app.see("Eintrag entfernt.")
        app.see("Das Inventar ist leer.")
    }

    // T3: the charges of a usable piece are taken over once, then one use is confirmed.
    @Test fun itemUsesAndCharges() {
        val token = StandIn.user("olga")
        val characterId = ownCharacter(token, "Ysra")
        // The wand holds 3 charges. The recorded state below starts at 3 / 3, and one confirmed
        // use leaves 2 / 3.
        val usage = JSONObject().put("capacity", 3).put("unit", "Ladungen").put("refill", "manual_rule").put("rule", "Lädt bei Mondlicht")
        // Finishing turns the draft into the user's only private item. The next line relies on
        // that with single().
        send(token, draft(token, "Zauberstab") { put("usage", usage) }, "finish", JSONObject().put("confirm_finish", true))
        addToInventory(token, characterId, runBlocking { items.items(token, 0) }.single().id)
        openInventory("olga", "Ysra")
        app.see("Zauberstab")
        app.tap("Öffnen")
        app.see("Nutzungen / Aufladungen")
        app.tap("Nutzungen / Aufladungen")
        app.see("Nutzungsstand noch nicht ausdrücklich erfasst.")
        app.type("Begründung", "Frisch geladen")
        // The actual charges must be entered explicitly; before this the app reports no recorded
        // use state.
        app.type("Tatsächlich vorhandene Aufladungen", "3")
        app.tap("Nutzungsstand einmalig übernehmen")
        app.press("Bestätigen")
        app.see("Verbleibend: 3 / 3")
        app.tap("Eine Nutzung bestätigen")
        app.press("Bestätigen")
        app.see("Verbleibend: 2 / 3")
    }

    // T4: an inventory piece goes into a slot and is taken off again.
    @Test fun equipIntoASlot() {
        val token = StandIn.user("pia")
        val characterId = ownCharacter(token, "Zed")
        // The template goes straight into the inventory with quantity 1, which is the piece
        // reserved below.
        addToInventory(token, characterId, template(token, "Eisenhut").id)
        openInventory("pia", "Zed")
        app.see("Eisenhut")
        app.tap("Ausrüstung")
        app.see("Köcher-/Munitionsslot")
        // Several slots offer "Ausrüsten", so the first one is scrolled into view and used.
        app.onAllNodes(hasText("Ausrüsten") and hasClickAction())[0].performScrollTo().performClick()
        app.tap("Auswählen")
        app.press("Bestätigen")
        app.see("Ausrüstung gespeichert. Ein Stück reserviert; Gesamtmenge unverändert.")
        // A total of 1 with 1 reserved by the slot leaves 1 − 1 = 0 available.
        app.see("Gesamt 1 · reserviert 1 · verfügbar 0")
        app.tap("Austauschen / Ablegen")
        app.tap("Ausrüstung ablegen")
        app.press("Bestätigen")
        app.see("Abgelegt. Gesamtmenge unverändert.")
        // After taking the piece off, the total stays 1, and the line with one reservation must be
        // gone.
        app.onNodeWithText("Gesamt 1 · reserviert 1 · verfügbar 0").assertDoesNotExist()
    }
}


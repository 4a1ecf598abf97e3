/*
 * Helpers for Robolectric UI tests that run the app against a local StubServer. StandIn.start
 * installs the keystore, HTTP-patch and passkey stubs and saves what the started server returns as
 * the app's BetaEndpoint setting. The StandIn helpers then create users, campaigns, copies and
 * workshop items through the app's own API classes. The rule extensions drive the Compose screen
 * by visible label, each waiting up to ten seconds for a matching node before acting, so they bear
 * the delay while the app waits for the server's answer.
 */
package tech.briteno.solaryscharackters

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStandIn
import stubs.HttpPatchStandIn
import stubs.PasskeyProviderStandIn
import stubs.StubServer

/** Starts the stand-in server and makes it the app's server setting, as a run would. */
object StandIn {
    fun start(): StubServer {
        // The view model factory keeps the run's first Application in a static field, which outlives
        // the test: AppUpdater would keep its files (and the update gate's) under that test's folder.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // These stubs are installed before the StubServer is created and its endpoint is saved;
        // StartApp calls start from a field initializer, so all of this happens before its
        // activity exists.
        AndroidKeyStoreStandIn.install()
        HttpPatchStandIn.install()
        PasskeyProviderStandIn.install()
        val server = StubServer()
        // BetaEndpoint.save stores the value server.start() returns for the application, so the
        // app reads this server as its setting from then on.
        BetaEndpoint.save(RuntimeEnvironment.getApplication(), server.start())
        return server
    }

    /**
     * Shared by user and signIn, so a name created with user can sign in through the form without
     * passing a password.
     */
    const val PASSWORD = "correct horse battery"

    /** Registers [name] at the stand-in through the app's own API and returns a fresh access token. */
    fun user(name: String): String = runBlocking {
        val api = BritenoApi()
        // Registration failures are swallowed, so calling user twice with one name still works:
        // the second register fails and the login below decides, and a failed login does throw.
        runCatching { api.register(name, PASSWORD) }
        api.login(name, PASSWORD, false).access
    }

    /** A campaign of [dm] that [player] joined (both tokens), made through the app's API; returns its id. */
    fun campaign(dm: String, player: String, body: String = CampaignDraft("Nordmark", "").payload()): String = runBlocking {
        // The default body names the campaign "Nordmark", the name openCampaign looks for; a
        // custom body only works with that helper if it keeps the name.
        val created = CampaignApi().create(dm, body)
        // The player joins with the invitation code from the create result; the returned id comes
        // from the create result, not from the join.
        CampaignApi().join(player, created.invitation.code)
        created.campaign.id
    }

    /** [player]'s campaign copy of the own original [source] in [campaign], made through the app's CopyApi as the copy form sends it. */
    fun copy(player: String, campaign: String, source: String, inventory: Boolean = false, equipment: Boolean = false): CampaignCopy = runBlocking {
        // A fresh random request_id makes every call a new assignment; confirm_assignment is
        // always true, and inventory and equipment are only included when asked for.
        CopyApi().assign(player, campaign, JSONObject().put("source_character_id", source).put("request_id", UUID.randomUUID().toString())
            .put("confirm_assignment", true).put("include_inventory", inventory).put("include_equipment", equipment).toString())
    }
}

/** Types into the text field labelled [label] once it is there. */
fun AndroidComposeTestRule<*, *>.type(label: String, value: String) {
    // waitUntil throws after ten seconds if no settable field with that text appears; a failing
    // performScrollTo below is not caught here, unlike in write.
    waitUntil(10_000) { onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(value)
}

/** Taps the button or text [label] once it is there, scrolling to it first; it must be drawn on the screen. */
fun AndroidComposeTestRule<*, *>.tap(label: String) {
    waitUntil(10_000) { onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    // assertIsDisplayed fails the test when the node exists but is not shown after the scroll,
    // which the wait alone does not check.
    onNode(hasText(label) and hasClickAction()).performScrollTo().assertIsDisplayed().performClick()
}

/** Waits until [text] is on the screen, while the app talks to the stand-in. */
fun AndroidComposeTestRule<*, *>.see(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/** Signs in through the sign-in form, as a user would. */
fun AndroidComposeTestRule<*, *>.signIn(name: String, password: String = StandIn.PASSWORD) {
    type("Benutzername", name)
    type("Passwort", password)
    // The labels are the form's own German texts, and the default password is the one user
    // registers with.
    tap("Anmelden")
}

/** Signs [name] in and opens the area [area] of the campaign "Nordmark". */
fun AndroidComposeTestRule<*, *>.openCampaign(name: String, area: String) {
    signIn(name)
    // Uses press, which tolerates buttons outside a scroll container; see waits until "Nordmark"
    // has arrived from the server before it is pressed.
    press("Kampagnen")
    see("Nordmark")
    press("Nordmark")
    press(area)
}

// Types into the field labelled [label] once it is there, in a scrolling list or a dialog.
fun AndroidComposeTestRule<*, *>.write(label: String, value: String) {
    waitUntil(10_000) { onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
    // A failed scroll is ignored, so a field in a dialog or another unscrolled layout still gets
    // the text.
    onNode(hasSetTextAction() and hasText(label)).also { runCatching { it.performScrollTo() } }.performTextInput(value)
}

// Waits until [label] can be tapped (the app talks to the stand-in meanwhile), then taps it; pinned
// buttons and dialog buttons sit outside any scroll container.
fun AndroidComposeTestRule<*, *>.press(label: String) = click(hasText(label) and hasClickAction())

fun AndroidComposeTestRule<*, *>.click(matcher: SemanticsMatcher) {
    // Both the wait and every attempt add isEnabled, so a button that is drawn but still disabled
    // is not clicked.
    waitUntil(10_000) { onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    // A list the stand-in's answer redraws may replace the node between scroll and tap: tap it again.
    repeat(3) { attempt ->
        if (runCatching { onNode(matcher and isEnabled()).also { runCatching { it.performScrollTo() } }.performClick() }.isSuccess) return
        // On the third attempt the click is repeated outside runCatching, so a node that still
        // fails ends the test with the real error instead of returning silently.
        if (attempt == 2) onNode(matcher and isEnabled()).performClick()
        // Lets the redrawn list settle before the next attempt.
        waitForIdle()
    }
}

/**
 * [token]'s workshop item (a forge payload with [name], [description], [category], the uploaded [image] and [usage]), saved as a draft
 * and then published or, with [action] "finish", finished as a private item, through the app's WorkshopApi as the workshop's
 * buttons do; returns the draft.
 */
fun StandIn.workshopItem(token: String, name: String, description: String, category: String, action: String = "publish", image: String? = null, usage: JSONObject? = null): JSONObject = runBlocking {
    val workshop = WorkshopApi()
    // org.json drops a key put with a null value, so without an image or usage the payload has no
    // image_id or usage entry at all.
    val payload = JSONObject(forgeEmpty()).put("schema_version", 4).put("name", name).put("description", description).put("category", category).put("image_id", image).put("usage", usage)
    // expected_revision 0 creates a new draft; the response is parsed for its id and revision.
    val draft = JSONObject(workshop.request(token, "/drafts", JSONObject().put("payload", payload).put("expected_revision", 0).toString(), "POST"))
    // The confirm key follows the action, giving confirm_publish or confirm_finish, and the
    // expected revision is the one just returned.
    val body = JSONObject().put("expected_revision", draft.getInt("revision")).put("confirm_$action", true)
    // Only publishing sends a version, request id and reason; confirm_image_publication is true
    // just when an image id was given.
    if (action == "publish") body.put("expected_version", 0).put("request_id", UUID.randomUUID().toString()).put("reason", "Erste Fassung").put("confirm_image_publication", image != null)
    // The answer of publish or finish is discarded; the function returns the draft as it was
    // created.
    workshop.request(token, "/drafts/${draft.getString("id")}/$action", body.toString(), "POST")
    draft
}

/** A small PNG uploaded as [token]'s item picture through the app's WorkshopApi; returns its image id. */
fun StandIn.picture(token: String): String = runBlocking {
    // A 4 by 4 RGB image encoded as PNG by ImageIO.
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    // The bytes go as Base64 in content_base64 with an empty second argument, and the image_id of
    // the JSON answer is returned.
    JSONObject(WorkshopApi().image(token, "", JSONObject().put("content_base64", Base64.getEncoder().encodeToString(png)).toString())).getString("image_id")
}

/** [dm] adopts version 1 of the workshop item [item] into [campaign]'s catalog through the app's CampaignItemsApi, as the version decision sends it. */
fun StandIn.adopt(dm: String, campaign: String, item: String) = runBlocking {
    // expected_selected_version 0 expects that no version of the item has been chosen in this
    // campaign yet.
    CampaignItemsApi().write(dm, campaign, "/items/$item/version-decision", JSONObject().put("version", 1).put("expected_selected_version", 0).put("decision", "accept").put("reason", "Passt").toString())
}

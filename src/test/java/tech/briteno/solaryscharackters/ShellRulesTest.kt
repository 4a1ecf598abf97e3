/*
 * Tests pure rules with no server or UI. It covers what a character draft must satisfy before it
 * can be saved, how its attribute steppers are limited, which addresses may be picked as a test
 * server, and which update manifests are accepted. Each case builds a valid input first and then
 * changes one field, so every refusal is traced to that field.
 */
package tech.briteno.solaryscharackters

import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ShellRulesTest {
    /**
     * Builds a draft that passes validation. The specialization is set last, from the chosen
     * class's options, because changing class_name clears it.
     */
    private fun valid(): CharacterDraft = listOf(
        "name" to "Mira", "hp_current" to "9", "hp_max" to "9", "class_name" to editorClasses.keys.first(),
        "strength" to "15", "dexterity" to "15", "constitution" to "15",
    ).fold(CharacterDraft.create()) { d, (k, v) -> d.change(k, v) }
        .let { it.change("specialization", editorClasses.getValue(it.values.getValue("class_name")).first()) }

    @Test fun characterDraftChecksWhatASaveNeeds() {
        assertEquals(emptyMap<String, String>(), valid().validate())
        // Three 15s with the other scores at 8 cost exactly the 27 points.
        assertEquals(27L, valid().pointBuyTotal())
        // Unlike RegistrationPolicy, validate collects every error keyed by field: an empty name,
        // current HP 12 above the maximum 9, strength 14 leaving the point buy off 27, and level
        // 13.
        val broken = valid().change("name", "").change("hp_current", "12").change("strength", "14").change("level", "13")
        val errors = broken.validate()
        assertEquals(setOf("name", "hp_current", "strength", "level"), errors.keys)
        // A stepper may not climb past 27 points nor drop below 8.
        assertFalse(valid().canStepAttribute("strength", 1))
        assertFalse(CharacterDraft.create().canStepAttribute("wisdom", -1))
        assertTrue(CharacterDraft.create().canStepAttribute("wisdom", 1))
        // Picking another class clears the specialization; an edit locks the profession.
        val other = editorClasses.keys.last()
        assertEquals("", valid().change("class_name", other).values["specialization"])
        val edited = CharacterDraft(id = "a", values = valid().values)
        assertEquals(edited, edited.change("profession", craftProfessions.first()))
        // Three armor steps at 6 points each make 18, above the training budget of 12, so the
        // error sits under training.
        assertEquals("Das Budget beträgt zwölf Punkte.", valid().change("training", JSONObject().put("armor_steps", 3).toString()).validate()["training"])
        // payload refuses a draft that fails validation, so an invalid draft cannot be turned into
        // a request body.
        assertThrows(IllegalArgumentException::class.java) { broken.payload() }
    }

    @Test fun betaEndpointAcceptsOnlyLocalOrApprovedServers() {
        assertEquals("http://127.0.0.1:18087", BetaEndpoint.validate(" http://127.0.0.1:18087/ "))
        assertEquals("https://10.0.0.5:8443", BetaEndpoint.validate("https://10.0.0.5:8443"))
        assertEquals("https://192.168.1.20:443", BetaEndpoint.validate("https://192.168.1.20:443"))
        assertEquals("https://172.16.0.1:9000", BetaEndpoint.validate("https://172.16.0.1:9000"))
        assertEquals("https://beta.briteno.test", BetaEndpoint.validate("https://beta.briteno.test", setOf("beta.briteno.test")))
        // Refused one by one: http on a private address, an address outside the private ranges,
        // 172.32 just past the 172.16–172.31 range, a missing port, a named host not in the
        // approved set, user info, a path and a query.
        listOf(
            "http://10.0.0.5:8080", "https://8.8.8.8:443", "https://172.32.0.1:443", "https://10.0.0.5",
            "https://beta.briteno.test", "https://user@10.0.0.5:443", "https://10.0.0.5:443/api", "https://10.0.0.5:443?x=1",
        ).forEach { address -> assertThrows(address, Exception::class.java) { BetaEndpoint.validate(address) } }
    }

    /**
     * change is applied to the android object, so each refused case alters one field of an
     * otherwise valid release.
     */
    private fun manifest(change: JSONObject.() -> Unit = {}) = JSONObject().put("schema_version", 1).put(
        "platforms", JSONObject().put("android", JSONObject()
            .put("channel", "alpha").put("package_name", "tech.briteno.solaryscharackters").put("version_code", 60)
            .put("minimum_version_code", 55).put("size_bytes", 1024).put("download_url", "https://downloads.example/android/60/client.apk")
            .put("sha256", "ab".repeat(32)).put("signer_sha256", AndroidRelease.SIGNER).put("published_at", "2026-01-01T00:00:00Z")
            .put("version_name", "Alpha 1.02").put("changes", "Neu").apply(change)),
    ).toString()

    @Test fun updateManifestIsCheckedBeforeUse() {
        val now = Instant.parse("2026-01-02T00:00:00Z")
        val release = AndroidRelease.parse(manifest(), "tech.briteno.solaryscharackters", now)
        // Version 60 is newer than 58, and 58 is not below the minimum of 55, so the update is
        // offered but not required.
        assertTrue(release.isUpdate(58))
        assertFalse(release.required(58))
        // Each change alone must make parse throw: another channel or package, a minimum above the
        // version, a foreign or plain-http download address, a malformed digest, another signer, a
        // publication time after now, a size of 0, and a version below the minimum.
        val refused = listOf<JSONObject.() -> Unit>(
            { put("channel", "beta") }, { put("package_name", "other.app") }, { put("minimum_version_code", 61) },
            { put("download_url", "https://evil.example/android/60/client.apk") }, { put("download_url", "http://downloads.example/android/60/client.apk") },
            { put("sha256", "xyz") }, { put("signer_sha256", "00".repeat(32)) }, { put("published_at", "2026-01-03T00:00:00Z") },
            { put("size_bytes", 0) }, { put("version_code", 52) },
        )
        refused.forEach { change -> assertThrows(Exception::class.java) { AndroidRelease.parse(manifest(change), "tech.briteno.solaryscharackters", now) } }
    }
}

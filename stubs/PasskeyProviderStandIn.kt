// Stand-in for the device's credential provider, which Robolectric lacks: not a device, not a sign-in
// service. On API 34+ androidx.credentials (CredentialProviderFactory) hands passkey requests to the
// framework's CredentialManager, the system service "credential"; Robolectric serves that service with
// an inert binder. install() puts this plain stand-in in its place (before the activity first asks for
// the service), so AndroidPasskeys runs unchanged. It keeps the passkeys it creates in memory, answers
// with WebAuthn JSON whose clientDataJSON carries the server's challenge, and signs nothing.
package stubs

import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.credentials.ICreateCredentialCallback
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import android.os.Bundle
import java.lang.reflect.Proxy
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadows.ShadowServiceManager

object PasskeyProviderStandIn {
    private const val REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
    private const val PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"
    private const val NO_CREDENTIAL = "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL"

    /** The passkeys on this "device": credential id to relying party. */
    private val passkeys = ConcurrentHashMap<String, String>()

    fun install() {
        // Calls other than get, create and the two enabled checks do nothing here and return null,
        // and both checks always answer true without asking the device's settings.
        val service = Proxy.newProxyInstance(ICredentialManager::class.java.classLoader, arrayOf(ICredentialManager::class.java)) { _, method, args ->
            when (method.name) {
                "executeGetCredential" -> { get(args[0] as GetCredentialRequest, args[1] as IGetCredentialCallback); null }
                "executeCreateCredential" -> { create(args[0] as CreateCredentialRequest, args[1] as ICreateCredentialCallback); null }
                "isServiceEnabled", "isEnabledCredentialProviderService" -> true
                else -> null
            }
        } as ICredentialManager
        ShadowServiceManager.addBinderService("credential", ICredentialManager::class.java, service)
    }

    private fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun clientData(type: String, challenge: String) =
        encode(JSONObject().put("type", type).put("challenge", challenge).put("origin", "android:apk-key-hash:stand-in").toString().toByteArray())

    private fun create(request: CreateCredentialRequest, callback: ICreateCredentialCallback) {
        val options = JSONObject(request.credentialData.getString(REQUEST_JSON)!!)
        val id = encode(UUID.randomUUID().toString().toByteArray())
        passkeys[id] = options.getJSONObject("rp").getString("id")
        val response = JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
            .put("response", JSONObject().put("clientDataJSON", clientData("webauthn.create", options.getString("challenge"))).put("transports", JSONArray().put("internal")))
        callback.onResponse(CreateCredentialResponse(Bundle().apply { putString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON", response.toString()) }))
    }

    private fun get(request: GetCredentialRequest, callback: IGetCredentialCallback) {
        val options = JSONObject(request.credentialOptions.first { it.type == PUBLIC_KEY }.credentialRetrievalData.getString(REQUEST_JSON)!!)
        val allowed = options.optJSONArray("allowCredentials")
        // An absent or empty allowCredentials never reaches a discoverable passkey here, as
        // WebAuthn would allow, so such a request always ends in NO_CREDENTIAL.
        val ids = (0 until (allowed?.length() ?: 0)).map { allowed!!.getJSONObject(it).getString("id") }
        // Only a passkey this device made for the same relying party can answer.
        val id = ids.firstOrNull { passkeys[it] == options.optString("rpId") }
            ?: return callback.onError(NO_CREDENTIAL, "Kein Passkey auf diesem Gerät")
        val response = JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
            .put("response", JSONObject().put("clientDataJSON", clientData("webauthn.get", options.getString("challenge"))))
        val data = Bundle().apply { putString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON", response.toString()) }
        callback.onResponse(GetCredentialResponse(Credential(PUBLIC_KEY, data)))
    }
}

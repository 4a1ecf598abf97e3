/*
 * Adapts the platform Credential Manager to PasskeyBridge. Each call takes a WebAuthn options JSON
 * string, asks the system for a passkey assertion or for a new passkey, and returns the response
 * JSON. Both methods need Android 9 or newer and create a fresh CredentialManager per call. They
 * throw when the result is not of the public-key type.
 */
package tech.briteno.solaryscharackters

import android.content.Context
import android.os.Build
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential

class AndroidPasskeys(private val context: Context) : PasskeyBridge {
    override suspend fun authenticate(options: String): String {
        // check throws IllegalStateException on older releases before any credential request is
        // made.
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        val manager = CredentialManager.create(context)
        val request = GetCredentialRequest(
            listOf(GetPublicKeyCredentialOption(options)),
        )
        val result = manager.getCredential(context, request)
        return (result.credential as? PublicKeyCredential)?.authenticationResponseJson
            ?: error("Passkey erforderlich")
    }

    override suspend fun register(options: String): String {
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        val manager = CredentialManager.create(context)
        val request = CreatePublicKeyCredentialRequest(options)
        val result = manager.createCredential(context, request)
        return (result as? CreatePublicKeyCredentialResponse)?.registrationResponseJson
            ?: error("Passkey erforderlich")
    }
}

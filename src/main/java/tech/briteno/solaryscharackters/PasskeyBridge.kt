package tech.briteno.solaryscharackters

import android.content.pm.PackageManager

/** Runs passkey registration and authentication with the given options. */
interface PasskeyBridge {
    @Throws(PackageManager.NameNotFoundException::class)
    suspend fun register(options: String): String
    @Throws(PackageManager.NameNotFoundException::class)
    suspend fun authenticate(options: String): String
}

/*
 * Seals byte arrays per string key with AES-GCM and keeps them as files, and both the image form
 * and the workshop vault store through it. save writes one length byte, the IV and then the
 * ciphertext. restore splits that layout back apart. secret fetches the Keystore key under a fixed
 * alias or creates it on first use, so every instance shares one key.
 */
package tech.briteno.solaryscharackters

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypted drafts kept only on this device: each key's bytes are sealed with AES-GCM under a key
 * of the Android Keystore and written to noBackupFilesDir, so they never leave the device in a
 * backup. restore returns null when nothing is stored.
 */
class ImageDraft(context: Context) {
    /**
     * The folder is created when the object is built. mkdirs does nothing if it already exists.
     */
    private val folder = File(context.noBackupFilesDir, "drafts48").apply { mkdirs() }
    private val alias = "briteno-draft48"

    fun save(key: String, bytes: ByteArray) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secret())
        // The cipher generates the IV during init. The GCM tag ends up at the end of doFinal's
        // output, so the file is [IV length][IV][ciphertext + tag].
        val sealed = cipher.iv.size.toByte().let { byteArrayOf(it) } + cipher.iv + cipher.doFinal(bytes)
        // A temporary file and a rename replace the old draft in one step.
        val temporary = File(folder, name(key) + ".tmp")
        temporary.writeBytes(sealed)
        // A failed rename throws IllegalStateException. ForgeImage catches this and warns that the
        // image is only held in memory.
        check(temporary.renameTo(File(folder, name(key))))
    }

    fun restore(key: String): ByteArray? {
        val file = File(folder, name(key))
        if (!file.exists()) return null
        val sealed = file.readBytes()
        // The first byte tells how many IV bytes follow. The ciphertext starts right after them.
        val ivLength = sealed[0].toInt()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length is used, and doFinal throws if the file was altered or the key no
        // longer matches.
        cipher.init(Cipher.DECRYPT_MODE, secret(), GCMParameterSpec(128, sealed, 1, ivLength))
        return cipher.doFinal(sealed, 1 + ivLength, sealed.size - 1 - ivLength)
    }

    fun discard(key: String) {
        // Deleting a key with no file does nothing, and the result of delete is ignored.
        File(folder, name(key)).delete()
    }

    // File names are the hex SHA-256 of the key, so no key text lands in the file system.
    private fun name(key: String) = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * The key is generated on the first save or restore and looked up by alias after that.
     */
    private fun secret(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }
}

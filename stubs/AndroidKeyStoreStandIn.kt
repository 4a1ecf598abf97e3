// Stand-in for the device's Android Keystore, which Robolectric lacks: a plain JCA provider named
// "AndroidKeyStore", found the way the platform's own provider is found (KeyStore.getInstance /
// KeyGenerator.getInstance by that name), so ImageDraft runs unchanged in tests and the start.
// Its AES keys live in memory only; nothing here is the device's secure hardware.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStandIn {
    private val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
        // The provider list is the JVM's, shared by every Robolectric sandbox (a test class with another
        // graphics mode runs in another one): a provider from another sandbox reads its own
        // KeyGenParameterSpec class, so it is replaced by this sandbox's.
        if (Security.getProvider("AndroidKeyStore")?.javaClass == Provider::class.java) return
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(Provider())
    }

    private class Provider : java.security.Provider("AndroidKeyStore", "1.0", "stand-in for the Android Keystore") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * The key returned is an ordinary software AES key whose getEncoded gives its bytes, while
         * Android Keystore keys cannot be exported and give null there.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Storing does nothing in this stub, while the Android Keystore throws
         * UnsupportedOperationException.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineGenerateKey(): SecretKey {
            // Always 256 bits here, ignoring the spec's key size and purposes, which the Android
            // Keystore applies and enforces.
            val key = javax.crypto.KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            keys[alias ?: error("not initialised")] = key
            return key
        }
    }
}

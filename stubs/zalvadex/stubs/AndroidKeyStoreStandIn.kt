/*
 * Stand-in for Android's AndroidKeyStore provider, which Robolectric lacks. Keys live in memory
 * for the process: AES keys from KeyGenerator and RSA pairs (with a self-signed certificate) from
 * KeyPairGenerator, both initialised with a KeyGenParameterSpec.
 */
package zalvadex.stubs

import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.security.auth.x500.X500Principal
import okhttp3.tls.HeldCertificate

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
    }

    private class Entry(val key: Key, val certificate: Certificate?)

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.certificate?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        /**
         * This returns the current time on every call, unlike Android, which reports when the
         * entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        /**
         * Certificate entries are refused here, unlike AndroidKeyStore, which can store a trusted
         * certificate under its own alias.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: AlgorithmParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("需要 KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("需要 KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val params = checkNotNull(spec)
            // The key is an ordinary SunJCE key whose bytes getEncoded returns, and its purposes,
            // block modes and padding are ignored. AndroidKeyStore keys cannot be exported and are
            // limited to the uses given in the spec.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(size(params, 256)) }.generateKey()
            entries[read<String>(params, "getKeystoreAlias")] = Entry(key, null)
            return key
        }
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var spec: AlgorithmParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("需要 KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params }
        override fun generateKeyPair(): KeyPair {
            val params = checkNotNull(spec)
            // The private key is an ordinary RSA key with exportable bytes and no purpose limits,
            // unlike AndroidKeyStore's private keys.
            val pair = java.security.KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(size(params, 2048)) }.generateKeyPair()
            // The subject's common name, serial and validity come from the spec, as on a device.
            val subject = read<X500Principal>(params, "getCertificateSubject").name
            val certificate = HeldCertificate.Builder()
                .keyPair(pair)
                .commonName(Regex("CN=([^,]*)").find(subject)?.groupValues?.get(1) ?: "fake")
                .serialNumber(read<BigInteger>(params, "getCertificateSerialNumber"))
                .validityInterval(read<Date>(params, "getCertificateNotBefore").time, read<Date>(params, "getCertificateNotAfter").time)
                .build()
                .certificate
            entries[read<String>(params, "getKeystoreAlias")] = Entry(pair.private, certificate)
            return pair
        }
    }

    companion object {
        private val entries = ConcurrentHashMap<String, Entry>()

        /** The spec is Android's KeyGenParameterSpec, read by name since Robolectric loads it apart. */
        @Suppress("UNCHECKED_CAST")
        private fun <T> read(spec: AlgorithmParameterSpec, getter: String): T = spec.javaClass.getMethod(getter).invoke(spec) as T

        private fun size(spec: AlgorithmParameterSpec, fallback: Int) = read<Int>(spec, "getKeySize").takeIf { it > 0 } ?: fallback

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}

/*
 * Keeps TV profiles in private SharedPreferences as Base64 of the GCM IV followed by AES-GCM
 * ciphertext of their JSON. The AES key lives in the Android Keystore and is created on first use.
 * The selected profile id is stored unencrypted beside them. Each TV also gets its own Keystore
 * RSA key pair, which identity() wraps in a key manager that offers it as a TLS client
 * certificate; forgetIdentity() deletes it.
 */
package zalvadex.tvremote

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import com.google.gson.JsonParser

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.SSLEngine
import java.net.Socket
import java.security.Principal
import javax.security.auth.x500.X500Principal

import kotlin.text.Charsets

class Vault(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("televisions", Context.MODE_PRIVATE)

    private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Generates a GCM, no-padding key only when the fixed alias holds no secret key, so saves and
     * loads share one key.
     */
    private fun aes(): SecretKey {
        val existing = store().getKey("zalvadex-tv-vault", null)
        if (existing is SecretKey) return existing
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                "zalvadex-tv-vault",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    fun load(): List<TvConfiguration> {
        // No stored blob gives an empty list rather than an error.
        val encoded = prefs.getString("profiles", null) ?: return emptyList()
        val packed = Base64.getDecoder().decode(encoded)
        // 28 bytes is the 12-byte IV plus a 16-byte tag (128 bits), the smallest blob an empty
        // plaintext can produce.
        require(packed.size >= 28)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, aes(), GCMParameterSpec(128, packed.copyOfRange(0, 12)))
        // doFinal verifies the tag, so a tampered blob or one under a different key throws instead
        // of returning text.
        val text = cipher.doFinal(packed, 12, packed.size - 12).toString(Charsets.UTF_8)
        // An exception from Protocol.valueOf or validate() on any entry ends the whole load.
        return JsonParser.parseString(text).asJsonArray.map { item ->
            val value = item.asJsonObject
            TvConfiguration(
                address = value.text("address"),
                secret = value.text("secret"),
                mac = value.text("mac"),
                protocol = Protocol.valueOf(value.text("protocol")),
                id = value.text("id"),
                name = value.text("name"),
                port = value.num("port"),
                tls = value.flag("tls"),
                extra = value.child("extra").entrySet()
                    .associate { it.key to it.value.asString }.toMutableMap()
            ).also { it.validate() }
        }
    }

    fun save(profiles: List<TvConfiguration>) {
        val plain = Wire.gson.toJson(profiles).toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the Keystore picks a fresh one for each save. It is stored in front
        // of the ciphertext for load() to read back.
        cipher.init(Cipher.ENCRYPT_MODE, aes())
        val encoder = Base64.getEncoder()
        val encoded = encoder.encodeToString(cipher.iv + cipher.doFinal(plain))
        // commit() writes synchronously, and a false result becomes an IllegalStateException.
        check(prefs.edit().putString("profiles", encoded).commit()) { "设备保存失败" }
    }

    fun selected(): String = prefs.getString("selected", "").orEmpty()

    /**
     * apply() writes asynchronously, unlike save().
     */
    fun selected(id: String) { prefs.edit().putString("selected", id).apply() }

    fun forgetIdentity(id: String) {
        val keyStore = store()
        // Uses the same alias scheme as identity(), so the next identity() call for this id
        // generates a new key pair.
        val alias = "zalvadex-tv-$id"
        if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
    }

    /**
     * Generates a 2048-bit RSA pair with a self-signed certificate on the first call for an id;
     * later calls reuse the stored entry.
     */
    fun identity(id: String): TvIdentity {
        val alias = "zalvadex-tv-$id"
        var keyStore = store()
        if (!keyStore.containsAlias(alias)) {
            val pair = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
            pair.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                    .setCertificateSubject(X500Principal("CN=ZalvaDex TV Remote"))
                    .setCertificateSerialNumber(BigInteger.ONE)
                    .setCertificateNotBefore(Date(System.currentTimeMillis() - 86_400_000L))
                    .setCertificateNotAfter(Date(4_102_444_800_000L))
                    .build()
            )
            pair.generateKeyPair()
            // Reloads the Keystore before the new entry is read.
            keyStore = store()
        }
        val certificate = keyStore.getCertificate(alias) as X509Certificate
        val privateKey = keyStore.getKey(alias, null) as PrivateKey
        // Offers this alias only for RSA client authentication. Server lookups return nothing, and
        // the chain and key are returned only for this alias.
        val manager = object : X509ExtendedKeyManager() {
            override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String> =
                if (keyType == "RSA") arrayOf(alias) else emptyArray()
            override fun chooseClientAlias(
                keyType: Array<out String>?,
                issuers: Array<out Principal>?,
                socket: Socket?
            ) = if (keyType?.contains("RSA") == true) alias else null
            override fun chooseEngineClientAlias(
                keyType: Array<out String>?,
                issuers: Array<out Principal>?,
                engine: SSLEngine?
            ) = if (keyType?.contains("RSA") == true) alias else null
            override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?) = emptyArray<String>()
            override fun chooseServerAlias(
                keyType: String?,
                issuers: Array<out Principal>?,
                socket: Socket?
            ): String? = null
            override fun getCertificateChain(name: String?): Array<X509Certificate> =
                if (name == alias) arrayOf(certificate) else emptyArray()
            override fun getPrivateKey(name: String?) = if (name == alias) privateKey else null
        }
        return TvIdentity(certificate, manager)
    }
}

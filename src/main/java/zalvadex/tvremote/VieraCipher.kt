/*
 * Encrypts and decrypts text messages for the TV using AES-CBC with a fixed IV, and adds an
 * HmacSHA256 tag over the ciphertext. encrypt builds a random header holding the payload length,
 * pads with zeros, encrypts, appends the tag and Base64-encodes the result. decrypt checks the
 * size and tag, decrypts, and reads the text up to the first zero byte. The factories derive keys
 * from a 16-byte IV, one for sessions and one for pairing.
 */
package zalvadex.tvremote

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Шифрование сообщений телевизора: AES-CBC без паддинга с фиксированным IV и подписью HmacSHA256.
 * Открытый текст = 16 случайных байт (последние 4 — длина данных, BE) + данные, дополненные нулями
 * до кратного 16 (всегда хотя бы один нулевой байт); результат — base64( шифртекст + HMAC 32 байта ).
 */
class VieraCipher(
    private val key: ByteArray,
    private val iv: ByteArray,
    private val hmac: ByteArray,
) {

    fun encrypt(text: String): String {
        val payload = text.toByteArray(Charsets.UTF_8)
        val prefix = ByteArray(16).also { SecureRandom().nextBytes(it) }
        ByteBuffer.wrap(prefix, 12, 4).putInt(payload.size)
        // Данные всегда завершаются нулём: при длине, кратной 16, добавляется целый нулевой блок.
        val padded = ByteArray(payload.size + 32 - (16 + payload.size) % 16)
        // For a 5-byte payload the buffer is 5 + 32 - 21 % 16 = 32 bytes: header, data, then 11
        // zeros.
        prefix.copyInto(padded, 0)
        payload.copyInto(padded, 16)
        val cipher = Cipher.getInstance("AES/CBC/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(this@VieraCipher.iv))
        }
        val encrypted = cipher.doFinal(padded)
        return Base64.getEncoder().encodeToString(encrypted + sign(encrypted))
    }

    fun decrypt(text: String): String {
        val decoded = Base64.getDecoder().decode(text)
        // The minimum of 64 bytes is one header block, one data block and the 32-byte tag, and
        // NoPadding needs whole blocks.
        require(decoded.size >= 64 && (decoded.size - 32) % 16 == 0) { "无效电视加密响应" }
        val body = decoded.copyOfRange(0, decoded.size - 32)
        require(MessageDigest.isEqual(sign(body), decoded.copyOfRange(decoded.size - 32, decoded.size))) {
            "电视响应校验失败"
        }
        val cipher = Cipher.getInstance("AES/CBC/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(this@VieraCipher.iv))
        }
        val plain = cipher.doFinal(body)
        // The length field in the header is ignored; the text ends at the first zero byte, or at
        // the end of the buffer if there is none.
        val end = (16 until plain.size).firstOrNull { plain[it] == 0.toByte() } ?: plain.size
        return String(plain, 16, end - 16, Charsets.UTF_8)
    }

    private fun sign(data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256")
            .apply { init(SecretKeySpec(hmac, "HmacSHA256")) }
            .doFinal(data)

    companion object {
        fun session(iv: ByteArray): VieraCipher {
            require(iv.size == 16)
            // Each 4-byte group is half-swapped, so key bytes 0..3 are iv[2], iv[3], iv[0], iv[1].
            val key = ByteArray(16) { i -> iv[i / 4 * 4 + (i + 2) % 4] }
            return VieraCipher(key, iv, iv + iv)
        }

        fun pairing(iv: ByteArray): VieraCipher {
            require(iv.size == 16)
            // 32-байтовая маска ключа HMAC для сопряжения.
            val mask = "15C95AC2B08AA7EB4E228F811E34D04FA54BA7DCAC9879FA8ACDA3FC244F3854".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            // Each 4-byte group is reversed and bit-inverted, so key[0] = inv(iv[3]).
            val key = ByteArray(16) { i -> iv[i / 4 * 4 + 3 - i % 4].toInt().inv().toByte() }
            // Indices 16..31 wrap onto the IV through % 16.
            val hmac = ByteArray(32) { i -> (mask[i].toInt() xor iv[(i / 4 * 4 + (i + 2) % 4) % 16].toInt()).toByte() }
            return VieraCipher(key, iv, hmac)
        }
    }
}

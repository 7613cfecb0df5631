/*
 * Reads and writes a minimal Protocol Buffers wire format. encode emits fields in argument order.
 * Numbers are written as varints (wire type 0) and everything else as length-delimited data (wire
 * type 2). parse collects every field into a map of field number to a list of values, and Message
 * reads the first value of a field. frame and write send whole messages over a stream, each one
 * prefixed by its varint length.
 */
package zalvadex.tvremote

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal object Proto {
    /**
     * For example, (1 to 150) encodes as 0x08 0x96 0x01, and a negative Int widens to a Long,
     * which takes ten varint bytes.
     */
    fun encode(vararg values: Pair<Int, Any>): ByteArray {
        val output = ByteArrayOutputStream()
        values.forEach { (field, value) ->
            require(field > 0)
            when (value) {
                is Number -> {
                    varint(output, (field shl 3).toLong())
                    varint(output, value.toLong())
                }
                is ByteArray -> {
                    // The key is (field shl 3) or 2, so field 2 gives 0x12.
                    varint(output, (field shl 3 or 2).toLong())
                    varint(output, value.size.toLong())
                    output.write(value)
                }
                else -> {
                    val bytes = value.toString().toByteArray(Charsets.UTF_8)
                    varint(output, (field shl 3 or 2).toLong())
                    varint(output, bytes.size.toLong())
                    output.write(bytes)
                }
            }
        }
        return output.toByteArray()
    }

    fun parse(bytes: ByteArray): Message {
        // Inputs larger than 1 MiB are rejected before any decoding.
        require(bytes.size <= 1_048_576)
        val input = ByteArrayInputStream(bytes)
        val fields = mutableMapOf<Int, MutableList<Any>>()
        while (input.available() > 0) {
            val key = readVarint(input)
            require(key > 0 && key <= Int.MAX_VALUE)
            val field = (key ushr 3).toInt()
            require(field > 0)
            // Low three bits of the key carry the wire type
            val value: Any = when ((key and 7).toInt()) {
                0 -> readVarint(input)
                // Fixed64 and fixed32 values are kept as raw bytes, so number() returns 0 for
                // them.
                1 -> ByteArray(8).also { readFully(input, it) }
                5 -> ByteArray(4).also { readFully(input, it) }
                2 -> {
                    val length = readVarint(input)
                    // Bounding the length by the bytes still unread keeps a corrupt length from
                    // allocating a huge array.
                    require(length >= 0 && length <= input.available())
                    ByteArray(length.toInt()).also { readFully(input, it) }
                }
                else -> throw IOException("无效电视消息")
            }
            // A repeated field keeps its values in the order they arrive.
            fields.getOrPut(field) { mutableListOf() }.add(value)
        }
        return Message(fields)
    }

    /**
     * Blocks until the whole frame has arrived. An end of stream partway through throws
     * EOFException.
     */
    fun frame(input: InputStream): ByteArray {
        val length = readVarint(input)
        if (length !in 0..1_048_576L) throw IOException("电视消息过大")
        return ByteArray(length.toInt()).also { readFully(input, it) }
    }

    fun write(out: OutputStream, bytes: ByteArray) {
        varint(out, bytes.size.toLong())
        out.write(bytes)
        out.flush()
    }

    /**
     * Writes the low seven bits first and sets 0x80 while more bits follow, so 300 becomes 0xAC
     * 0x02. The unsigned shift lets negative values end after ten bytes.
     */
    private fun varint(output: OutputStream, value: Long) {
        var remaining = value
        while (remaining and 0x7fL.inv() != 0L) {
            output.write(((remaining and 0x7f) or 0x80).toInt())
            remaining = remaining ushr 7
        }
        output.write(remaining.toInt())
    }

    private fun readVarint(input: InputStream): Long {
        var result = 0L
        repeat(10) { index ->
            val next = input.read()
            if (next < 0) throw EOFException()
            // At index 9 only bit 63 remains, so any tenth byte above 1 would overflow a Long.
            if (index == 9 && next > 1) throw IOException("无效电视数字")
            result = result or ((next and 0x7f).toLong() shl (index * 7))
            if (next and 0x80 == 0) return result
        }
        throw IOException("无效电视数字")
    }

    private fun readFully(input: InputStream, bytes: ByteArray) {
        var offset = 0
        while (offset < bytes.size) {
            // A read may return fewer bytes than asked for, so the loop continues until the array
            // is full.
            val read = input.read(bytes, offset, bytes.size - offset)
            if (read < 0) throw EOFException()
            offset += read
        }
    }

    /**
     * An absent field or one of the wrong type gives 0 or empty bytes. message() reparses nested
     * bytes, so an absent field gives an empty Message.
     */
    class Message(private val fields: Map<Int, List<Any>>) {
        fun number(field: Int): Long = fields[field]?.firstOrNull() as? Long ?: 0L

        fun bytes(field: Int): ByteArray = fields[field]?.firstOrNull() as? ByteArray ?: ByteArray(0)

        fun text(field: Int): String = bytes(field).toString(Charsets.UTF_8)

        fun message(field: Int): Message = parse(bytes(field))

        fun has(field: Int): Boolean = fields.containsKey(field)
    }
}

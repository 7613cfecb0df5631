package zalvadex.tvremote

/**
 * Accepts only a dotted IPv4 address in a private, link-local or loopback range.
 */
object LanAddress {
    fun valid(address: String): Boolean {
        val parts = address.split('.')
        // Four decimal parts of 0–255, without leading zeros that could read as octal.
        if (parts.size != 4 || parts.any { !it.matches(Regex("0|[1-9][0-9]{0,2}")) || it.toInt() > 255 }) return false
        val (a, b) = parts.map { it.toInt() }
        return a == 10 || a == 127 || (a == 172 && b in 16..31) || (a == 192 && b == 168) || (a == 169 && b == 254)
    }
}

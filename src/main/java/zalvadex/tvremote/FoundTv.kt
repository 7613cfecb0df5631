package zalvadex.tvremote

/**
 * A TV found by Discovery, with the port and protocol to fill the form.
 */
data class FoundTv(val address: String, val port: Int, val protocol: Protocol, val name: String)

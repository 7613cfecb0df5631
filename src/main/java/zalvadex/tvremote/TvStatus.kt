/*
 * Holds the TV's power, volume, input, picture mode and wol flag, each with a default.
 */
package zalvadex.tvremote

data class TvStatus(
    val power: String = "unknown",
    val volume: TvVolume? = null,
    val input: String = "",
    val pictureMode: String = "",
    val wol: Boolean? = null
)

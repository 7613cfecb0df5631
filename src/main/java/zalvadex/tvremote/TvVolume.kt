/*
 * Holds a volume reading: its level, bounds and mute state.
 */
package zalvadex.tvremote

data class TvVolume(val value: Int, val min: Int, val max: Int, val muted: Boolean)

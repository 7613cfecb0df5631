/*
 * Value type for one TV input: title, URI and a connected flag.
 */
package zalvadex.tvremote

data class TvInput(val title: String, val uri: String, val connected: Boolean)

/*
 * Pairs a display title with a URI string; equality compares both fields.
 */
package zalvadex.tvremote

data class TvApp(val title: String, val uri: String)

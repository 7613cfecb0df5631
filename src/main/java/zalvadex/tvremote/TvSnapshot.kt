/*
 * Groups a TV's status, supported methods, keys, apps, inputs and settings into one value.
 */
package zalvadex.tvremote

data class TvSnapshot(
    val model: String = "Sony BRAVIA",
    val mac: String = "",
    val status: TvStatus = TvStatus(),
    val methods: Set<String> = emptySet(),
    val keys: List<TvKey> = emptyList(),
    val apps: List<TvApp> = emptyList(),
    val inputs: List<TvInput> = emptyList(),
    val settings: List<TvSetting> = emptyList(),
    val unavailable: List<String> = emptyList()
) {
    /**
     * Matches an exact "service/method" string, so ("audio", "getVolume") looks up
     * "audio/getVolume".
     */
    fun supports(service: String, method: String) = methods.contains("$service/$method")
}

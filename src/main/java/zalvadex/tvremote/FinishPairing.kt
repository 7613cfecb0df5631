package zalvadex.tvremote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RemoteApp.finishPairing(
    configuration: TvConfiguration,
    gateway: TvGateway,
    pin: String
) {
    // Surrounding whitespace in the typed PIN is dropped before it reaches the gateway.
    gateway.finishPairing(configuration, pin.trim())
    // Saving before inspect keeps the pairing stored even if inspect throws.
    vault.save(profiles)
    val result = gateway.inspect(configuration)
    vault.save(profiles)
    // UI state is only written on the main dispatcher.
    withContext(Dispatchers.Main) { applyPairFinished(result) }
}

package zalvadex.tvremote

import zalvadex.license.Entitlements
import zalvadex.sdk.ZalvaDexClient

/**
 * Success and failure both only refresh the UI; the error itself is dropped.
 */
class SyncCallback internal constructor(
    private val app: RemoteApp
) : ZalvaDexClient.Callback<Entitlements.Access> {
    override fun onSuccess(value: Entitlements.Access) = app.notifyUi()

    override fun onError(error: Exception) = app.notifyUi()
}

package zalvadex.tvremote

/**
 * Reads the stored configurations from the vault on every call.
 */
internal fun RemoteApp.loadConfigurations(): List<TvConfiguration> = vault.load()

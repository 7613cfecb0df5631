package zalvadex.tvremote

/**
 * Sets only the prompt flag; snapshot and connection state stay unchanged.
 */
internal fun RemoteApp.awaitPin() {
    awaitingPin = true
    message = "请输入电视显示的配对码。"
}

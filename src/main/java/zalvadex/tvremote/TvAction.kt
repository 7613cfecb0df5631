/*
 * Defines every remote command as a closed set of cases: data classes carry the payload, and the
 * two data objects carry none.
 */
package zalvadex.tvremote

/**
 * Because the interface is sealed, a when over TvAction can cover every case without an else
 * branch.
 */
sealed interface TvAction {
    data class Power(val on: Boolean) : TvAction
    data class Mute(val muted: Boolean) : TvAction
    data class Volume(val value: Int) : TvAction
    data class Picture(val off: Boolean) : TvAction
    data class Key(val name: String) : TvAction
    data class Text(val text: String) : TvAction
    data class Launch(val uri: String) : TvAction
    data class AppLink(val uri: String) : TvAction
    data class Input(val uri: String) : TvAction
    data class Setting(val id: String, val value: String) : TvAction
    data class Wol(val enabled: Boolean) : TvAction
    data class PowerSaving(val mode: String) : TvAction
    data object TerminateApps : TvAction
    data object Reboot : TvAction
}

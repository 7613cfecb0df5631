/*
 * Describes a remote key by name and code, and derives its display title and menu group from the
 * name alone.
 */
package zalvadex.tvremote

data class TvKey(val name: String, val code: String) {
    val title: String get() = TvLabels.key(name)
    /**
     * The match ignores case, so "ShopMode" and "DemoStart" both count.
     */
    val maintenance: Boolean get() = name.contains("Demo", true) || name.contains("Shop", true)
    /**
     * Branches are tested in order and the first match wins. "HdmiInput" reaches the input group
     * at the Hdmi check, and "PowerInput" also lands there because the Input test comes before the
     * Power test.
     */
    val group: String get() = when {
        maintenance -> "系统与演示"
        name.startsWith("Num") || name in listOf("ChannelUp", "ChannelDown", "EPG", "GGuide", "Teletext", "Tv", "Digital", "Analog", "BS", "CS") -> "频道与数字"
        name in listOf("Play", "Pause", "Stop", "Rewind", "Forward", "Prev", "Next", "Rec", "FlashPlus", "FlashMinus") -> "播放控制"
        name.startsWith("Volume") || name.startsWith("Mute") || name.startsWith("Audio") || name == "MediaAudioTrack" -> "声音"
        name.startsWith("Hdmi") || name.contains("Input") || name.startsWith("Video") || name.startsWith("Component") -> "输入源"
        name.contains("Power") || name in listOf("WakeUp", "Sleep", "SleepTimer", "PicOff", "PictureOff", "PictureMode", "Wide") -> "电源与画面"
        name in listOf("Up", "Down", "Left", "Right", "Confirm", "Enter", "Return", "Home", "Exit", "Options", "ActionMenu", "Help") || name.startsWith("Cursor") || name == "DpadCenter" -> "导航与菜单"
        else -> "其他按键"
    }
}

/*
 * Turns remote key names, setting names and setting values into Chinese display labels. Each
 * lookup returns its input unchanged when nothing matches. Key names are checked against a fixed
 * table first, and a few numbered families get a label built from their suffix. The three lookups
 * are separate and keep no state between calls.
 */
package zalvadex.tvremote

object TvLabels {
    /**
     * This table is built once, when the object is first used. Both "PicOff" and "PictureOff" map
     * to the same label.
     */
    private val keyNames = mapOf(
        "Up" to "上", "Down" to "下", "Left" to "左", "Right" to "右",
        "Confirm" to "确定", "Enter" to "确认输入", "Home" to "主页", "Return" to "返回",
        "Exit" to "退出", "Options" to "选项", "ActionMenu" to "操作菜单", "Help" to "帮助",
        "VolumeUp" to "音量＋", "VolumeDown" to "音量－", "Mute" to "切换静音",
        "MuteOn" to "静音", "MuteOff" to "取消静音", "TvPower" to "切换电视电源",
        "PowerOff" to "关闭电视", "WakeUp" to "唤醒电视", "Sleep" to "待机",
        "SleepTimer" to "睡眠定时器", "PicOff" to "关闭画面", "PictureOff" to "关闭画面",
        "PictureMode" to "画面模式", "Wide" to "画面比例", "Play" to "播放",
        "Pause" to "暂停", "Stop" to "停止播放", "Rewind" to "快退",
        "Forward" to "快进", "Prev" to "上一项", "Next" to "下一项",
        "Rec" to "录制", "FlashPlus" to "向前跳转", "FlashMinus" to "向后跳转",
        "Input" to "输入源菜单", "TvInput" to "电视输入源", "Tv" to "电视",
        "ChannelUp" to "频道＋", "ChannelDown" to "频道－", "Audio" to "音轨",
        "MediaAudioTrack" to "媒体音轨", "SubTitle" to "字幕", "ClosedCaption" to "字幕开关",
        "Red" to "红键", "Green" to "绿键", "Yellow" to "黄键", "Blue" to "蓝键",
        "Display" to "显示信息", "EPG" to "节目指南", "GGuide" to "节目表",
        "Teletext" to "图文电视", "Jump" to "上个频道", "DOT" to "小数点",
        "DpadCenter" to "方向盘确定", "CursorUp" to "光标上", "CursorDown" to "光标下",
        "CursorLeft" to "光标左", "CursorRight" to "光标右",
        "AudioOutput_AudioSystem" to "输出到音响", "AudioOutput_TVSpeaker" to "输出到电视扬声器",
        "AudioOutput_Toggle" to "切换声音输出",
        "AndroidMenu" to "Android 菜单", "SyncMenu" to "设备联动菜单",
        "ApplicationLauncher" to "应用列表", "DemoMode" to "演示模式",
        "DemoSurround" to "环绕音演示", "ShopRemoteControlForcedDynamic" to "商店演示画面",
    )

    /**
     * An exact table entry wins over the prefix rules. The prefixes are then tried in order, and
     * the first match keeps the text after it. For example, "Num5" becomes "数字 5" and "Hdmi2"
     * becomes "HDMI 2", while "Foo" comes back as "Foo". A bare "Hdmi" gives the label with an
     * empty number part.
     */
    fun key(name: String) = keyNames[name] ?: when {
        name.startsWith("Num") -> "数字 ${name.removePrefix("Num")}"
        name.startsWith("Hdmi") -> "HDMI ${name.removePrefix("Hdmi")}"
        name.startsWith("PartnerApp") -> "合作应用 ${name.removePrefix("PartnerApp")}"
        else -> name
    }

    /**
     * Unlike keyNames, this table is created inside each call. Matching is exact and
     * case-sensitive.
     */
    fun setting(name: String) = mapOf(
        "brightness" to "亮度", "contrast" to "对比度", "color" to "色彩浓度",
        "hue" to "色调", "sharpness" to "清晰度", "pictureMode" to "画面模式",
        "colorTemperature" to "色温", "colorSpace" to "色彩空间", "hdrMode" to "HDR 模式",
        "autoPictureMode" to "自动画面模式", "autoLocalDimming" to "自动局部调光",
        "lightSensor" to "光感应器", "xtendedDynamicRange" to "扩展动态范围",
        "outputTerminal" to "声音输出", "tvPosition" to "电视摆放位置",
        "subwooferLevel" to "低音炮音量", "subwooferFreq" to "低音炮分频",
        "subwooferPhase" to "低音炮相位", "subwooferPower" to "低音炮电源",
    )[name] ?: name

    /**
     * Values are matched exactly, so "On" is returned as "On", not as the label for "on".
     */
    fun value(value: String) = mapOf(
        "on" to "开启", "off" to "关闭", "low" to "低", "medium" to "中", "high" to "高",
        "auto" to "自动", "cinema" to "电影", "game" to "游戏", "standard" to "标准",
        "vivid" to "鲜艳", "graphics" to "图像", "photo" to "照片", "custom" to "自定义",
        "cool" to "冷", "neutral" to "中性", "warm" to "暖",
        "expert1" to "专业 1", "expert2" to "专业 2",
        "speaker" to "电视扬声器", "audioSystem" to "音响系统", "hdmi" to "HDMI",
        "speaker_hdmi" to "扬声器＋HDMI", "tableTop" to "桌面支架", "wallMount" to "壁挂",
        "normal" to "正常", "reverse" to "反向", "pictureOff" to "仅关闭画面",
    )[value] ?: value
}

/*
 * Models one TV setting: the service, getter and setter used to reach it, its current value, and
 * either named choices or an integer range with a step. Derived properties build its id and label,
 * and accepts checks a candidate value against those limits.
 */
package zalvadex.tvremote

data class TvSetting(
    val service: String,
    val getter: String,
    val setter: String,
    val version: String,
    val target: String,
    val value: String,
    val available: Boolean = true,
    val choices: List<String> = emptyList(),
    val min: Int? = null,
    val max: Int? = null,
    val step: Int = 1,
) {
    val id get() = "$service/$getter/$target"
    val title get() = TvLabels.setting(target)
    val editable get() = available && (choices.isNotEmpty() || (min != null && max != null))

    fun accepts(candidate: String): Boolean {
        if (!editable) return false
        if (candidate in choices) return true
        val lower = min ?: return false
        val upper = max ?: return false
        val number = candidate.toIntOrNull() ?: return false
        // A step of zero or less counts as 1. With min 0, max 10 and step 2, "4" passes, while "5"
        // and "12" fail.
        return number in lower..upper && (number - lower) % step.coerceAtLeast(1) == 0
    }
}

package yo.nativeland.village

/**
 * When a scene may be played: in which seasons, under which clouds (any when none are listed),
 * between which temperatures (real and felt, in degrees) and hours, and whether an upset mood, fog
 * or rain still allow it.
 */
class ScriptConditions(
    private val seasons: List<String>,
    private val cloudIds: List<String>,
    private val temperatureRange: Range,
    private val feelsLikeRange: Range,
    private val hours: IntRange,
    private val upsetAllowed: Boolean,
    private val fogAllowed: Boolean,
    private val rainAllowed: Boolean,
) {
    class Range(private val min: Float, private val max: Float) {
        fun getMin(): Float = min

        fun getMax(): Float = max
    }

    fun getSeasons(): List<String> = seasons

    fun getCloudIds(): List<String> = cloudIds

    fun getTemperatureRange(): Range = temperatureRange

    fun getFeelsLikeRange(): Range = feelsLikeRange

    /**
     * Both ends count: 6..9 allows hours 6, 7, 8 and 9.
     */
    fun getHours(): IntRange = hours

    /**
     * The flags are true only where the file said "yes".
     */
    fun isUpsetAllowed(): Boolean = upsetAllowed

    fun isFogAllowed(): Boolean = fogAllowed

    fun isRainAllowed(): Boolean = rainAllowed
}

package behavior

import landscape.LandscapeView
import kotlin.random.Random

/**
 * Grandpa's mood: how much energy he has, how happy and how calm he is. The weather and the time
 * that passes change it; his scenes read it to choose what he does and how.
 */
class Mood(private val view: LandscapeView) {
    enum class Kind { NAKED, HEADBAND, WINTER_HAT }

    private var energy = 1f
    private var happiness = 0.6f
    private var calmness = 0.5f

    /** From when his energy runs low until rest has brought it all back. */
    private var resting = false

    /** What he wears for sport, by the season. */
    var kind = Kind.HEADBAND
        private set

    /** Refreshes the mood from the weather: rain and cold make him less happy. */
    fun update() {
        val weather = view.getContext().getWeather()
        val environment = view.getContext().getEnvironment()
        // Happiness is set afresh from the weather, so a change() lasts only until the next
        // update.
        happiness = when {
            weather.sky.isRaining() -> 0.25f
            weather.temperature.isProvided() && weather.temperature.getValue() < 0f -> 0.45f
            else -> 0.7f
        }
        // Outside winter this is drawn again on every update, so the sportswear may switch between
        // calls.
        kind = if (environment.getSeasonId() == "winter") Kind.WINTER_HAT else if (Random.nextBoolean()) Kind.NAKED else Kind.HEADBAND
    }

    /** Time passes, in seconds: activity uses energy, calm comes back; while he rests, energy comes back. */
    fun advanceTime(seconds: Float) {
        // Latches rest: once energy drops below TIRED he rests until it is back at 1, so he does
        // not flip between rest and activity around 0.15.
        resting = if (resting) energy < 1f else energy < TIRED
        // Active, energy falls 1/1800 a second, so 1 to 0.15 takes 1530 s; resting, it rises 1/360
        // a second, so 0.15 to 1 takes 306 s. It never falls below MIN_ENERGY here.
        energy = (energy + seconds / if (resting) REST_SECONDS else -ENERGY_SECONDS).coerceIn(MIN_ENERGY, 1f)
        // Calm comes back at 1/600 a second: 0 to 1 in 600 s.
        calmness = (calmness + seconds / CALM_SECONDS).coerceIn(0f, 1f)
    }

    fun change(delta: Float) {
        happiness = (happiness + delta).coerceIn(0f, 1f)
    }

    /** 0 when he is too tired for anything but the idle walks, or rests, 1 otherwise. */
    fun getState(): Int = if (resting || energy < TIRED) 0 else 1

    /** How he leaves the house: 1 happy, 2 sad, 0 plain. */
    fun getHomeState(): Int = when {
        // The same thresholds as isCheerful and isUpset.
        happiness > 0.66f -> 1
        happiness < 0.33f -> 2
        else -> 0
    }

    fun getEnergy(): Float = energy

    fun energy(): Float = energy

    fun setEnergy(value: Float) {
        // Accepts down to 0, below MIN_ENERGY; the next advanceTime lifts it to 0.05.
        energy = value.coerceIn(0f, 1f)
    }

    fun getHappiness(): Float = happiness

    fun calmness(): Float = calmness

    /** 0 to 1; the happier, the higher. */
    fun level(): Float = happiness

    /** 0 restless, 1 pauses now and then, 2 pauses often. */
    fun idleMode(): Int = (calmness * 3f).toInt().coerceAtMost(2)

    fun isUpset(): Boolean = happiness < 0.33f

    fun isCheerful(): Boolean = happiness > 0.66f

    fun isTired(): Boolean = energy < 0.4f

    fun isSleepy(): Boolean = energy < 0.2f

    fun isLazy(): Boolean = energy < 0.5f

    fun isBusy(): Boolean = energy > 0.7f

    fun isRelaxed(): Boolean = calmness > 0.6f

    fun isInHurry(): Boolean = calmness < 0.3f

    fun isSweating(): Boolean {
        val temperature = view.getContext().getWeather().temperature
        return temperature.isProvided() && temperature.getValue() > 25f
    }

    /** He stretches before he sets to work when his energy is down. */
    fun needsPreparation(): Boolean = energy < 0.6f

    fun needsStretch(): Boolean = needsPreparation()

    fun wantsStretch(): Boolean = needsPreparation()

    fun isEnabled(): Boolean = needsPreparation()

    companion object {
        private const val ENERGY_SECONDS = 1800f
        private const val REST_SECONDS = 360f
        private const val CALM_SECONDS = 600f
        private const val MIN_ENERGY = 0.05f
        private const val TIRED = 0.15f
    }
}

package app.grandpa

import events.EventBus
import org.junit.jupiter.api.Assertions.assertTrue
import scripting.Script
import testing.TestVillage

/** Whether the names were played in this order, others between them allowed. */
internal fun List<String>.hasInOrder(vararg names: String): Boolean {
    var next = 0
    // next counts the names matched so far. Each element can match only the name awaited next, so
    // with no names given the result is true.
    for (name in this) if (next < names.size && name == names[next]) next++
    return next == names.size
}

/** The scene ended by itself after coming out of the house, playing the steps given in order, and going back in. */
internal fun assertCourse(scene: Script, played: List<String>, vararg steps: String) {
    assertTrue(scene.isFinished && !scene.isCancelled)
    // first() and last() throw on an empty list, so a scene that played nothing fails here.
    assertTrue(played.first().contains("home_out") && played.last().contains("home_in"), "$played")
    assertTrue(played.hasInOrder(*steps), "$played")
}

/** Posts the rain message, as the life part does a while after rain has set in. */
internal fun TestVillage.rain() = part.effectScheduler.post(EventBus.Entry("rain", null))

package app.pet.idle

import animal.AnimalLevelAction
import app.character.SpotSpec
import level.LevelInfo.LevelType as CatLevel
import scripting.Script
import time.Clock

internal class BenchScript(
    script: CatScript,
) : AnimalLevelAction(script, CatLevel.BENCH) {

    init {
        setNode(34)
        setSpotX(40f)
        setSpotOffsets(arrayOf(0f, 97.5f))
        setSpotDirection(1)
        setSteps(arrayOf(SpotSpec.Step(1), SpotSpec.Step(3)))
        setExclusive(true)
        setInterruptible(true)
    }

    /**
     * Offered only while the grandma bench scene runs.
     */
    override fun isAvailable(): Boolean = ownerScript().scriptQueue.isRunning("grandma_bench")
    override fun createBehavior(): Script {
        (ownerScript().actorView as Cat).lastBenchTime = Clock.now()
        // Beside grandma on the bench the cat sits or lies (asking to be scratched), then gets up.
        return IdleBehavior(ownerScript().actorView).apply { setRandomise(false) }
    }
}

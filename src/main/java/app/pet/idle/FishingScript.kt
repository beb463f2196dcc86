/*
 * Places the cat at node 8 of the tree level for fishing. It always reports itself available, yet
 * CatScript.createAction offers it only half the time, when no tree_shake runs and it can be
 * placed.
 */
package app.pet.idle

import animal.AnimalLevelAction
import app.character.SpotSpec
import level.LevelInfo.LevelType as CatLevel
import scripting.Script

internal class FishingScript(
    script: CatScript,
) : AnimalLevelAction(script, CatLevel.TREE) {

    init {
        setNode(8)
        setSpotX(-1f)
        setSpotOffsets(arrayOf(-132f, -10f))
        setSteps(arrayOf(SpotSpec.Step(1, 2), SpotSpec.Step(2, 1)))
        setExclusive(true)
        setInterruptible(true)
    }

    override fun isAvailable(): Boolean = true
    override fun createBehavior(): Script = FishingBehavior(ownerScript().actorView)
}

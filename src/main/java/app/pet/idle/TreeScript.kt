/*
 * Places the cat at node 18 of the tree level, facing direction 2, while the fishing scene runs;
 * the spot shifts with the season.
 */
package app.pet.idle

import animal.AnimalLevelAction
import app.character.SpotSpec
import level.LevelInfo.LevelType as CatLevel
import scripting.Script

internal class TreeScript(
    script: CatScript,
) : AnimalLevelAction(script, CatLevel.TREE) {

    init {
        val seasonId = script.landscape.getContext().model.seasonModel.currentId()
        setNode(18)
        // Winter uses x -42 with offsets (-130, 0); any other season uses -10 with (-140, 0).
        setSpotX(if (seasonId == "winter") -42f else -10f)
        setSpotOffsets(if (seasonId == "winter") arrayOf(-130f, 0f) else arrayOf(-140f, 0f))
        setSpotDirection(2)
        setSteps(arrayOf(SpotSpec.Step(1)))
        setExclusive(true)
        setInterruptible(true)
    }

    override fun isAvailable(): Boolean = ownerScript().scriptQueue.isRunning("fishing")
    override fun createBehavior(): Script = TreeBehavior(ownerScript().actorView)
}

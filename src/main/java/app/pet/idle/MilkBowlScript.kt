/*
 * Places the cat at node 2 of the bench level, at the second configured position, to drink milk.
 */
package app.pet.idle

import animal.AnimalLevelAction
import app.character.SpotSpec
import app.character.VillageState
import level.LevelInfo.LevelType as CatLevel
import scripting.Script

internal class MilkBowlScript(
    script: CatScript,
) : AnimalLevelAction(script, CatLevel.BENCH) {

    init {
        setNode(2)
        setSpotX(VillageState.config().positions()[1])
        setSpotOffsets(arrayOf(2f, 88f))
        setSteps(arrayOf(SpotSpec.Step(1), SpotSpec.Step(2), SpotSpec.Step(3, 2)))
        setExclusive(true)
        setInterruptible(true)
        // The only spot script here that calls setStayAfter.
        setStayAfter(true)
    }

    private fun getCatState(): VillageState = ownerScript().village.villageState()
    /**
     * Available only while the village state is open and not occupied.
     */
    override fun isAvailable(): Boolean = getCatState().isOpen() && !getCatState().isOccupied()
    override fun createBehavior(): Script = DrinkMilkBehavior(ownerScript().actorView)
}

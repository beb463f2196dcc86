package app.dog

import animal.ActorBehavior
import animal.AnimalScript
import app.character.HouseOwner
import events.EventNames
import level.LevelInfo.LevelType
import scripting.Script

/** At the bench while an owner sits there, the dog visits them (HouseActor). */
class OwnerBehavior(private val owner: HouseOwner, script: AnimalScript) : ActorBehavior(script, LevelType.BENCH) {
    /**
     * Each owner has an event of its own; this is available only while that one runs.
     */
    override fun isAvailable(): Boolean = getScript().scriptQueue.isRunning(EventNames.forOwner(owner))

    override fun createBehavior(): Script = HouseActor(getScript().actor, owner)
}

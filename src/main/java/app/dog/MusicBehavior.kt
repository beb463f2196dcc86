package app.dog

import animal.ActorBehavior
import animal.AnimalScript
import events.EventNames
import level.LevelInfo.LevelType
import scripting.Script

/** At the bench while music plays, the dog sits and listens (MusicListenBehavior). */
class MusicBehavior(script: AnimalScript) : ActorBehavior(script, LevelType.BENCH) {
    /**
     * Available exactly while the music event runs on the queue.
     */
    override fun isAvailable(): Boolean = getScript().scriptQueue.isRunning(EventNames.MUSIC_PLAY)

    override fun createBehavior(): Script = MusicListenBehavior(getScript().actor)
}

package scene

import app.character.VillageLifePart
import landscape.LandscapeView

/** Tells which scenes of the village run now: a running scene keeps its state posted on the bus. */
class SceneController(private val part: VillageLifePart) {
    private var view: LandscapeView? = null

    fun attach(view: LandscapeView) {
        this.view = view
    }

    fun isRunning(name: String): Boolean = part.effectScheduler.isRunning(name)
}

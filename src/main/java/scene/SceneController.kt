package scene

import app.character.VillageLifePart
import landscape.LandscapeView

/** The village's scene controller: the scenes keep their own state posted on the bus, so attaching has nothing more to do. */
class SceneController(part: VillageLifePart) {
    /**
     * Does nothing, and the view is not kept.
     */
    fun attach(view: LandscapeView) {}
}

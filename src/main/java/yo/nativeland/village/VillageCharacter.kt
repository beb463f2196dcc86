package yo.nativeland.village

import landscape.LandscapeContext
import landscape.LandscapeView
import stage.Actor

/** A character of the village: an actor of the landscape that runs one scene script at a time. */
open class VillageCharacter(view: LandscapeView) : Actor(view) {
    /**
     * Throws IllegalStateException for a character without a landscape view.
     */
    val context: LandscapeContext
        get() = checkNotNull(landscapeView).getContext()
}

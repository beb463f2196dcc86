package animal

import landscape.CatView
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import stage.Actor

/**
 * An animal of the village (the dog, the cat): an actor in the view the host hands the animals,
 * with a spine body played by the stage's spine loader. Its scripts tell it when an animation
 * starts on its body, so the animal can lay its own overlays (head, tail) over it.
 */
open class AnimalActor(view: CatView, body: DisplayObject) : Actor(view, body) {
    /**
     * The body is a new spine object made by the view's stage spine loader.
     */
    constructor(view: CatView) : this(view, SpineObject(view.context, view.stage.spineLoader))

    /** The animation the body plays when nothing else is played (the setter plays it at once). */
    var baseAnim: String
        get() = defaultAnimation ?: ""
        set(value) {
            // The value is stored as the default animation; it reads back as an empty name while
            // none is set.
            defaultAnimation = value
        }

    /**
     * Told when a script starts an animation on the body: the time it starts at, whether it was
     * queued behind another, whether listeners are told, the speed (NaN for the default) and the
     * entry of the track.
     */
    open fun onAnimationStart(lastFrameTime: Int, forward: Boolean, notify: Boolean, speed: Float, trackEntry: SpineTrackEntry?) {}
}

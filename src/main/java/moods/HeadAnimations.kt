package moods

import anim.TrackLists

/** The head's own movements, which play on the head track while the body does something else. */
object HeadAnimations {
    /** Look around, rest (the pose between the others), look up and look up high. */
    fun names(): Array<String> = TrackLists.headAnims()
}

package anim

/** Names of the body and head animations the hand and head tracks follow. */
object TrackLists {
    /**
     * Order counts: PetAnims puts these first in HOME_IN_NAMES, so index 0 there is the door
     * scene.
     */
    private val homeIn = arrayOf("home_in/home_in_scene", "home_in/home_in_direct", "home_in/home_in_direct2")
    private val head = arrayOf("tracks/head/look_around", "tracks/head/rest", "tracks/head/look_up", "tracks/head/look_up_high")
    /**
     * The getters hand out these arrays themselves, not copies, so a write through one is seen by
     * every caller.
     */
    private val idle = arrayOf("idle/0", "idle/1", "idle/2")

    /** Going into the house: the scene with the door, then the two direct ones. */
    fun homeInAnims(): Array<String> = homeIn

    /** The head's movements: index 1 is the rest pose between the others, 3 goes out through 2. */
    fun headAnims(): Array<String> = head

    fun idleAnims(): Array<String> = idle
}

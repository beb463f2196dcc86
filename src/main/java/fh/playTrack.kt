package fh

import controller.DoorController
import rs.lib.mp.spine.SpineTrackEntry

/** Plays a door animation that accompanies a character's track, at the character's speed. */
fun DoorController.playTrack(name: String, speed: Float): SpineTrackEntry? = play(name, speed)

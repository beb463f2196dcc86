package anim

/** The animation of a character and the one its house (or prop) plays with it. */
typealias TrackPair = Pair<String, String>

package pig

/** The village's pig: an actor with no behaviour of its own; grandpa's scenes chase and sled with it. */
typealias PigActor = stage.Actor

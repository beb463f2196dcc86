package animal

/** What an animal does at a spot of a level, under the name the dog's scripts use. */
typealias ActorBehavior = AnimalLevelAction

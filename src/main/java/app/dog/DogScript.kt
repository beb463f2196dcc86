package app.dog

/** The script the dog runs: every behaviour of the dog is a fetch behaviour, ready for the game. */
typealias DogScript = DogFetchBehavior

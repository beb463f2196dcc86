package app.pet.idle

/** A pet's idle script, as the scenes that answer its requests to interact see it. */
typealias IdleScript = InteractionRequester

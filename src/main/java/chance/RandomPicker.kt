package chance

/** Picks numbers below a bound from a seeded sequence: the village's random sequence. */
typealias RandomPicker = randomness.RandomSequence

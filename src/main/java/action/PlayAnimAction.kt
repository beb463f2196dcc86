package action

/** The gait switch under the name the animal scripts use. */
typealias PlayAnimAction = RunAnimAction

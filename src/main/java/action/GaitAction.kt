package action

/** The gait switch under the name the dog's scripts use. */
typealias GaitAction = RunAnimAction

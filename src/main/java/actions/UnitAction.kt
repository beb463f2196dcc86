package actions

/** Plays one animation once and finishes. */
typealias UnitAction = action.AnimationAction

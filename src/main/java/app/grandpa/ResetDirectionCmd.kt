package app.grandpa

import app.character.TurnableCharacter

/**
 * Ends a scene at the door: grandpa turns back to the default facing (when he faces away) and goes
 * into the house, the home-in every outdoor scene ends with.
 */
typealias ResetDirectionCmd = TurnableCharacter.HomeInState

package app.grandpa

import app.character.TurnableCharacter

/** Turns the character to the direction given, with its turn animation (the turn state). */
typealias TurnCharacterCmd = TurnableCharacter.TurnState

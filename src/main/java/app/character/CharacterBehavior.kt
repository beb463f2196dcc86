package app.character

/** What a character does at a spot of a level, under the name the dog's scripts use. */
typealias CharacterBehavior = character.LevelAction

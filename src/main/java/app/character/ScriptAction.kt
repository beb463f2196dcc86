package app.character

/** What an animal does at a spot of a level, under the name the cat's scripts use. */
typealias ScriptAction = character.LevelAction

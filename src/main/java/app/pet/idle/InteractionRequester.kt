package app.pet.idle

/**
 * A pet's script that asks the people of the village to play with it: it posts an
 * "interaction_request" naming itself, and whoever can answers with an "interaction_response".
 */
interface InteractionRequester

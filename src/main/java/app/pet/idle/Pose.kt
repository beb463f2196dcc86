package app.pet.idle

/** The cat's poses, from standing to lying on its back; each is reached through the ones between. */
enum class Pose { STAND, SIT, LIE_REST, LIE_BACK }

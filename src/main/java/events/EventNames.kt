package events

import app.character.HouseOwner

/** Names of the sticky states on the village's bus that the animals look at. */
object EventNames {
    /** Up while music plays in the village. */
    const val MUSIC_PLAY = "music_play"
    const val GRANDPA_BENCH = "grandpa_bench"
    const val GRANDMA_BENCH = "grandma_bench"

    /** The state that is up while the owner sits on the bench. */
    fun forOwner(owner: HouseOwner): String = when (owner) {
        // The when must cover every owner, so a new HouseOwner needs its own state here.
        HouseOwner.GRANDPA -> GRANDPA_BENCH
        HouseOwner.GRANDMA -> GRANDMA_BENCH
    }
}

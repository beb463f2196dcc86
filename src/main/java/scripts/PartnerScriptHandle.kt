package scripts

import app.character.ScriptBase
import app.grandpa.ArtistActor
import app.interaction.ActionState
import java.util.Collections
import java.util.WeakHashMap

/**
 * The handle a script keeps while a partner script takes part in its scene: grandma posing as the
 * Mona Lisa for grandpa the artist. The partner is marked as engaged, so it accepts no other
 * interaction until the handle is stopped. Stopping it, which the first of the two does whose
 * queue runs dry (the artist at his easel, grandma at the end of her pose), starts the painting:
 * while both still run, the artist paints the Mona Lisa frame by frame once he has reached his
 * easel, and his way home follows. He paints it once per scene, however many handles the answers
 * he takes for his request make.
 */
class PartnerScriptHandle(owner: ScriptBase, partner: ScriptBase, mode: Mode) : ActionState(owner, partner, mode) {
    override fun onEnd() {
        val artist = first as? ArtistActor ?: return
        // Both scripts must still run, and add() returns false for an artist already painted, so a
        // scene paints once; the weak set lets artists that are gone drop out.
        if (!artist.isRunning || !second.isRunning || !painted.add(artist)) return
        val paint = ArtistActor.getMonalisaPaintFrames()
        val idle = ArtistActor.getMonalisaIdleFrames()
        // He looks at his model before each stroke and at the finished picture after the last.
        val frames = listOf(MONALISA_START) + paint.indices.flatMap { listOf(idle[it], paint[it]) } + idle.drop(paint.size) + MONALISA_FINISH
        for (frame in frames) artist.addCmd(artist.ArtistAction(frame))
    }

    private companion object {
        /** The artist scenes whose painting is queued. */
        val painted: MutableSet<ArtistActor> = Collections.newSetFromMap(WeakHashMap())
        const val MONALISA_START = "artist/monalisa/start"
        const val MONALISA_FINISH = "artist/monalisa/finish"
    }
}

/*
 * Seats the actor on a bench at a grid-clamped x and y 65, then loops one routine chosen by stage:
 * bench idles and naps (0), guitar (1), balalaika (2) or reading (3). Work is queued as
 * SceneAction commands, and onQueueEmpty refills the queue each time it drains until rain or the
 * time limit makes it queue the finish, getting up and reset instead. Events registered in doStart
 * reach onBenchEvent through onEvent; they can wake the sleeper, cut idles short on rain, or
 * answer interaction requests. ActionTask indexes animNames by actionId and starts or stops the
 * looping sound held in music.
 */
package app.grandpa

import app.character.HouseOwner
import app.character.TurnableCharacter.HeadMode
import app.character.TurnableCharacter.HomeInState
import action.AnimationAction
import action.CompleteAction
import action.MoveAction
import action.PauseAction
import action.ResetAction
import action.RunAnimAction
import action.SceneAction
import action.StopAction
import app.dog.HouseActor
import events.EventBus.EventListener
import events.EventBus.EventMessage
import behavior.Mood
import util.MathUtils.pick
import geom.Vec2
import rs.lib.mp.gl.actor.BaseActor
import sound.Sound
import stage.Actor

class GrandpaBenchScene(
    actor: Actor,
    private val stage: Int,
    private val mood: Mood,
    fadeInDuration: Int = 0
) : OutdoorHomeScene("grandpa_bench", actor, fadeInDuration), EventListener {
    /**
     * Set by the "rain" event and never cleared here; once true, onQueueEmpty ends the scene and
     * isCalm returns false.
     */
    private var raining = false
    /**
     * The looping instrument sound; a new loop is started only while this is null, it is stopped
     * by actions 11 and 13, and doFinish stops it.
     */
    private var music: Sound? = null
    /**
     * False from the start of BookFearTask until "book_fall" has been posted, so that event fires
     * once per fear reaction.
     */
    private var reactionReady = true
    /**
     * ActionTask uses its actionId as an index here, so the order matters: for example, 9 is the
     * balalaika loop, 12 is guitar_start, 16 is book_start and 18 is book_idle.
     */
    private val animNames = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_3",
        "bench/bench_idle_apple",
        "bench/bench_idle_feed_chicken",
        "bench/bench_sleep_start",
        "bench/bench_sleep_finish",
        "bench/bench_sleep",
        "balalayika/balalayka",
        "balalayika/balalayka_start",
        "balalayika/balalayka_finish",
        "guitar/guitar_start",
        "guitar/guitar_finish",
        "guitar/guitar",
        "guitar/guitar2",
        "reading/book_start",
        "reading/book_finish",
        "reading/book_idle",
        "reading/reaction_fear",
        "reading/reaction_surprise",
        "reading/reaction_thought",
        "reading/leaf_through",
        "bench/bench_sleep_reaction",
        "bench/bench_sleep_reaction2",
        "bench/bench_sleep_reaction3",
        "bench/bench_sleep_reaction4",
        "bench/pet_dog"
    )

    init {
        setAvoidActors(false)
        setAvoidRadius(0.65F)
        // grandpa shares the bench, so he is not pushed away
        avoidIgnoreList.add(village.grandpa)
    }

    /** A seated scene lets grandpa off the ground; the same as isGrounded. */
    private fun setAvoidActors(value: Boolean) {
        isGrounded = value
    }

    /**
     * Writes walkSpeed, so the 0.65 passed in init sets that value.
     */
    private fun setAvoidRadius(value: Float) {
        walkSpeed = value
    }

    /** Who shares the bench with grandpa; the same as nearbyActors, which separateNearbyActors keeps apart. */
    private val avoidIgnoreList: MutableList<Actor>
        get() = nearbyActors

    /**
     * The count bounds the loop inclusively, so count + 1 snore tasks run between sleep_start (6)
     * and sleep_finish (7); a draw of 8 gives 9 snores.
     */
    private fun queueSleepSequence() {
        addCmd(ActionTask(6))
        val count = seededRandom.nextIntInRange(8, 12)
        for (k in 0..count) {
            addCmd(SnoreSleepTask())
        }
        addCmd(ActionTask(7))
    }

    /**
     * True while a snore task runs, or while the current ActionTask is sleep_start (6) or sleep
     * (8).
     */
    private fun isInBenchSleep(): Boolean {
        val current = currentCmd as? ActionTask ?: return currentCmd is SnoreSleepTask
        return current.actionId == 6 || current.actionId == 8
    }

    /**
     * Only stage 0 can be calm, and only without rain and while scriptHandle is null.
     */
    private fun isCalm(): Boolean = stage == 0 && !raining && scriptHandle == null

    private fun clearPending() = clearCommands()

    /** Queues the walk out of the house. */
    private fun resetHeadTracking() = exitHome()

    private fun updateSoundPan(sound: Sound) = positionSound(sound)

    private fun playSoundDelayed(delayMs: Long, name: String) = playSoundLater(delayMs, name)

    /**
     * Used when rain starts. It matches the sit and idle animations, the sleep loop, the
     * instrument loops, book_idle and the fear and surprise reactions. Start and finish
     * transitions such as 6, 7, 10 to 13, 16 and 17 are not matched, so they stay queued and still
     * play.
     */
    private fun isInterruptibleAction(it: SceneAction) =
        it is SnoreSleepTask || it is BookFearTask || it is BookSurpriseTask || it is ActionTask && it.actionId in listOf(0, 1, 2, 3, 4, 5, 8, 9, 14, 15, 18, 19, 20)

    /**
     * Does nothing unless track 0 is playing sleep_start or sleep. Otherwise it turns the head
     * toward the actor for 8000, drops the queue, wakes with sleep_finish, plays three idle_1 and
     * completes the scene.
     */
    private fun reactToActor(actor: BaseActor) {
        val sleepAnims = arrayOf(animNames[6], animNames[8])
        if (sleepAnims.contains(getTrackNames()[0])) {
            setHeadVariation(HeadMode.TARGET, actor, 8000)
            clearPending()
            addCmd(ActionTask(7))
            addCmd(ActionTask(1))
            addCmd(ActionTask(1))
            addCmd(ActionTask(1))
            addCmd(CompleteAction())
        }
    }

    fun onBenchEvent(event: EventMessage) {
        when (event.name) {
            "dog_bark", "beware_road" -> {
                // checkNotNull throws IllegalStateException when the event carries no target.
                reactToActor(checkNotNull(event.target?.actor))
            }

            "appear" -> {
                val target = checkNotNull(event.target)
                // The head follows a tractor when it appears. On disappear it returns to random
                // only if that same tractor is still the target.
                if (target.actor.name == "tractor") setHeadVariation(
                    HeadMode.TARGET,
                    target.actor
                )
            }

            "disappear" -> {
                val target = checkNotNull(event.target)
                if (target.actor.name == "tractor" && targetActor == target.actor) setHeadVariation(
                    HeadMode.RANDOM
                )
            }

            "rain" -> {
                // The routine's loops are removed, so the queued run animation follows any
                // transition still in the queue.
                raining = true
                removeCmd { isInterruptibleAction(it) }
                addCmd(RunAnimAction("run"))
            }

            "interaction_request" -> {
                val from = checkNotNull(event.target)
                // Only checks that the sender has a script; the value is not used.
                checkNotNull(from.actor.script)
                // The response carries 1 or 0. Grandpa gets 1 when his chicken is loaded and this
                // actor is asleep on the bench. The grandpa-owned dog gets 1 when isCalm holds.
                // Any other sender gets no response.
                if (from.actor == village.grandpa) scriptQueue.post(
                    EventMessage(
                        "interaction_response",
                        this,
                        if (village.grandpa.isChickenLoaded() && isInBenchSleep()) 1 else 0
                    )
                )
                else if (from.actor == village.getDog() && from is HouseActor && from.houseOwner == HouseOwner.GRANDPA) scriptQueue.post(
                    EventMessage(
                        "interaction_response",
                        this,
                        if (isCalm()) 1 else 0
                    )
                )
            }
        }
    }

    /**
     * Grandma coming within the distance of 100 set in doStart wakes the sleeper the same way a
     * dog bark does.
     */
    override fun onApproach(data: ApproachData) {
        val actor = checkNotNull(data.cachedActor)
        if (actor.name == "grandma") reactToActor(actor)
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Repeating bench_sit blends over 0.1, and switching into the apple idle has no blend at
        // all.
        if (cur == next && cur == animNames[0]) return 0.1F
        if (next == animNames[4]) return 0F
        return super.getMixDuration(cur, next)
    }

    override fun needsHeadTurn(baseAnim: String): Boolean {
        // Sleep and reading animations, indices 6 to 8, 18 to 21 and 23 to 26, keep their own head
        // pose.
        val ignoreAnims = arrayOf(animNames[6], animNames[7], animNames[8], animNames[18], animNames[19], animNames[20], animNames[21], animNames[23], animNames[24], animNames[25], animNames[26])
        if (ignoreAnims.contains(baseAnim)) return false
        return super.needsHeadTurn(baseAnim)
    }

    /**
     * The sound stops first. Unregistering last means no later rain or bark event can queue
     * commands on a finished scene.
     */
    override fun doFinish() {
        music?.stop()
        super.doFinish()
        scriptQueue.stopEvent("music_play")
        scriptQueue.stopEvent("grandpa_bench")
        scriptQueue.unregister(this)
    }

    override fun onQueueEmpty() {
        // The limit is 30 for balalaika and 180 otherwise, compared against elapsedTime.
        val maxDuration = when (stage) {
            2 -> 30F
            else -> 180F
        }
        if (raining || elapsedTime > maxDuration) {
            // Each stage closes with its own finish animation: 7 is sleep_finish, 13
            // guitar_finish, 11 balalayka_finish and 17 book_finish. Stage 0 queues sleep_finish
            // even when the actor is not asleep.
            when (stage) {
                0 -> addCmd(ActionTask(7))
                1 -> addCmd(ActionTask(13))
                2 -> addCmd(ActionTask(11))
                3 -> addCmd(ActionTask(17))
            }
            addCmd(GetUpTask())
            addCmd(PauseAction(2))
            addCmd(StopAction())
            addCmd(HomeInState())
            addCmd(ResetAction())
        } else when (stage) {
            0 -> {
                // A draw of 0 out of 5 starts a nap; any other draw plays one idle picked from
                // indices 1 to 5.
                val variation = seededRandom.nextInt(5)
                if (variation == 0) queueSleepSequence() else addCmd(ActionTask(seededRandom.nextIntInRange(1, 5)))
            }

            1 -> {
                // The offset selects the guitar loop: a draw of 2 gives 14 (guitar) and a draw of
                // 3 gives 15 (guitar2). The same loop then repeats drawn + 1 times.
                val guitarLoop = 12 + seededRandom.nextIntInRange(2, 4)
                for (r in 0..seededRandom.nextIntInRange(2, 5)) {
                    addCmd(ActionTask(guitarLoop))
                }
            }

            2 -> for (s in 0..seededRandom.nextIntInRange(2, 5)) {
                addCmd(ActionTask(9))
            }

            3 -> {
                for (t in 0..seededRandom.nextIntInRange(7, 10)) {
                    addCmd(ActionTask(18))
                    addCmd(BookLeafThroughTask())
                    // Out of 16 draws, 0 gives fear, 1 or 2 give surprise, 3 or 4 give
                    // reaction_thought (21), and 5 to 15 add nothing after leafing.
                    when (seededRandom.nextInt(16)) {
                        0 -> addCmd(BookFearTask())
                        1, 2 -> addCmd(BookSurpriseTask())
                        3, 4 -> addCmd(ActionTask(21))
                    }
                }
            }
        }
    }

    override fun doStart() {
        direction = 1
        val benchPlace = Vec2(village.grid.getClampedX(actor), 65F)
        // With mask 1 the actor moves straight to node 34 offset by benchPlace. Otherwise it first
        // leaves the house and may stretch when relaxed with no hand active, then queues an
        // exact-offset move.
        if (hasMask(1)) moveToNodeOffsetVec(34, benchPlace) else {
            resetHeadTracking()
            if (this.mood.isRelaxed() && !isHandActive()) {
                addCmd(StretchAction())
            }
            val moveAction = MoveAction(34, MoveAction.MoveMode.MOVE_OFFSET_EXACT)
            moveAction.setOffset(benchPlace)
            addCmd(moveAction)
        }
        addCmd(SitTask())
        // Queues each stage's start animation after sitting; stage 0 goes straight to the idles
        // queued by onQueueEmpty.
        when (stage) {
            1 -> addCmd(ActionTask(12))
            2 -> addCmd(ActionTask(10))
            3 -> addCmd(ActionTask(16))
        }
        scriptQueue.register("rain", this)
        scriptQueue.register("appear", this)
        scriptQueue.register("disappear", this)
        scriptQueue.register("dog_bark", this)
        scriptQueue.register("beware_road", this)
        scriptQueue.register("interaction_request", this)
        addApproach(ApproachData("grandma", distance = 100F))
        // Posted only after the listeners are registered and the walk, sit and start commands are
        // queued.
        scriptQueue.post(EventMessage("grandpa_bench", this, 0, true))
    }

    override fun onUpdate(delta: Long) {
        super.onUpdate(delta)
        // keep the looping instrument sound following the actor
        music?.let { updateSoundPan(it) }
    }

    override fun onEvent(o: Any) {
        onBenchEvent(o as EventMessage)
    }

    override fun rotationAnimFor(walkAnim: String, hasAnim: Boolean): String? {
        if (walkAnim == animNames[0]) return if (hasAnim) "rotation/0" else null
        return super.rotationAnimFor(walkAnim, hasAnim)
    }

    override fun getTimeScale(index: Int, name: String): Float {
        // Every scene animation runs at 1 / speedScale, so a speedScale of 2 gives 0.5.
        if (name in animNames) return 1F / speedScale
        return super.getTimeScale(index, name)
    }

    inner class GetUpTask() : SceneAction() {
        private val label = "getup"

        override fun getName(): String = label

        override fun update(t: Float) {
            updateTrack(0, t)
            separateNearbyActors(t)
        }

        override fun start() {
            // Reuses bench_sit like SitTask, but passes three flags where SitTask passes one.
            playAnimationDefault(0, animNames[0], false, false, true)
        }
    }

    inner class SitTask() : SceneAction() {
        private val label: String = "sit"
        override fun getName() = label
        override fun update(t: Float) {
            updateTrack(0, t)
            separateNearbyActors(t)
        }

        override fun start() {
            playAnimationDefault(0, animNames[0], false)
        }
    }

    inner class SnoreSleepTask() : AnimationAction(animNames[8]) {
        private val label = animNames[8]
        override fun getName() = label
        /**
         * The snore sound starts just before the sleep loop animation.
         */
        override fun start() {
            playSound("snore.ogg")
            super.start()
        }
    }

    inner class ActionTask(val actionId: Int) : SceneAction() {
        private val label = "action($actionId)"
        override fun getName() = label
        override fun update(t: Float) {
            updateTrack(0, t)
            separateNearbyActors(t)
        }

        override fun start() {
            // balalayka_start (10) and guitar_start (12) post "music_play"; finish actions 11 and
            // 13 stop it again along with the loop.
            when (actionId) {
                10, 12 -> scriptQueue.post(EventMessage("music_play", this@GrandpaBenchScene, 0, true))
            }
            // The guitar loop starts its sound only if no loop is playing, then returns early.
            if (music == null && actionId in (14..15)) {
                music = playSound("village_guitar_loop.ogg", true)
                playAnimationDefault(0, animNames[actionId], false)
                return
            }
            if (music == null && actionId == 9) {
                music = playSound("balalaika.ogg", true)
            } else if (actionId == 13 || actionId == 11) {
                scriptQueue.stopEvent("music_play")
                music?.stop()
            }
            playAnimationDefault(0, animNames[actionId], false)
        }
    }

    inner class BookFearTask() : SceneAction() {
        private val label = "bookFear"
        override fun getName() = label
        override fun update(t: Float) {
            // Checked before updateTrack, against a track time of 121 / 30, which is about 4.03.
            val currentEntry = tracks[0]
            // the book hits the ground at frame 121 of the reaction
            if (!reactionReady && currentEntry != null && currentEntry.getTrackTime() >= (121F / 30F)) {
                reactionReady = true
                scriptQueue.post(EventMessage("book_fall", this@GrandpaBenchScene))
            }
            updateTrack(0, t)
            separateNearbyActors(t)
            // Keeps the actor 1 above the landscape height at its position throughout the
            // reaction.
            actor.setWorldZ(landscape.lookup(worldPos).position[1] + 1F)
        }

        override fun start() {
            reactionReady = false
            playAnimationDefault(0, animNames[19], false)
        }
    }

    inner class BookSurpriseTask() : SceneAction() {
        private val label = "bookSurprise"
        override fun getName() = label
        override fun update(t: Float) {
            updateTrack(0, t)
        }

        override fun start() {
            val speechList = arrayOf("nu_i_nu", "yo_mayo")
            // Plays one of the two speech clips, picked at random.
            val speech = pick(speechList)
            playSound("ru/$speech.ogg")
            playAnimationDefault(0, animNames[20], false)
        }
    }

    inner class BookLeafThroughTask() : SceneAction() {
        private val label = "bookLeafThrough"
        override fun getName() = label
        override fun update(t: Float) {
            updateTrack(0, t)
        }

        override fun start() {
            val sounds = arrayOf("leaf_through1")
            val sound = pick(sounds)
            // The leafing sound starts 1200 ms after the animation starts.
            playSoundDelayed(1200L, "$sound.ogg")
            playAnimationDefault(0, animNames[22], false)
        }
    }

    companion object
}

/*
 * Drives the cat's idle loop. start schedules a delay script. When that delay finishes without
 * being cancelled, decideNextScript posts a ChooseSpotScript. When that script, or a walk script
 * started through these methods, finishes without being cancelled, the next delay is scheduled.
 * The cat therefore alternates between waiting and acting. A cancelled script breaks the loop, and
 * a disposed cat schedules nothing more.
 */
package app.pet.idle

import stage.Actor
import animal.AnimalActor
import kotlin.random.Random
import rs.core.event.EventListener
import landscape.CatView
import scripting.DelayScript
import scripting.Script
import debug.LogFlags
import util.SeedSource

class Cat(private val view: CatView) : AnimalActor(view) {

    /**
     * Built on first use and then kept, so every delay comes from one generator seeded once from
     * SeedSource.
     */
    private val lazyRandom= lazy { createRandom() }

    private val random get() = lazyRandom.value

    private fun createRandom(): Random = Random(SeedSource.nextSeed())

    var pose = Pose.STAND
    var lastBenchTime: Long = 0
    var lastBowlTime: Long = 0
    var lastTreeTime: Long = 0

    init {
        setName("cat")
        setModelName("cat")
        setTextureName("cat")
        setSkeletonFiles(arrayOf("cat.skel"))
        setDefaultAnim("walk/default")
        setDefaultLayer(2)
        setScale(0.32812497f)
        setMaxSpeed(60f)
        setRunSpeed(400f)
        scaleMode = Actor.ScaleMode.BY_ANIMATION
    }

    /**
     * The script starts later through post, with idleListener attached so that its end leads back
     * to a delay.
     */
    private fun runWhenReady(script: Script) = post { startScript(script, this) }

    fun startWalk() = post { startWalkingScript(this) }

    fun decideNextScript() = runWhenReady(ChooseSpotScript(this))

    private fun startScript(script: Script, d: Cat) {
        script.onFinish.add(d.idleListener)
        d.runScript(script)
    }

    private fun startWalkingScript(d: Cat) {
        val script = WalkRunScript(d)
        script.onFinish.add(d.idleListener)
        d.runScript(script)
    }

    fun runScriptWithListener(script: Script) {
        script.onFinish.add(idleListener)
        runScript(script)
    }

    /**
     * The upper bound of nextLong is exclusive, so release delays run from 1000 to 4999 ms, timed
     * on the view renderer's ticker.
     */
    private fun scheduleIdle() {
        if (isDisposed) return
        // Debug mode: fixed short interval; release: random 1–5 s
        val delay = if (LogFlags.debugTimers) 1000L else random.nextLong(1000L, 5000L)

        val decisionScript = DelayScript(delay)
        decisionScript.setTicker(view.renderer().ticker)
        decisionScript.onFinish.add(decisionListener)
        runScript(decisionScript)
    }

    /**
     * A cancelled delay is ignored, so stopping the wait does not trigger a new choice.
     */
    private val decisionListener = object : EventListener<Script.FinishEvent> {
        override fun onEvent(value: Script.FinishEvent) {
            if (!value.script.isCancelled) onDecisionComplete()
        }
    }

    private val idleListener = object : EventListener<Script.FinishEvent> {
        override fun onEvent(value: Script.FinishEvent) {
            if (!value.script.isCancelled) scheduleIdle()
        }
    }

    private fun onDecisionComplete() {
        if (isDisposed) return
        decideNextScript()
    }

    fun start() {
        if (LogFlags.disableActors) return
        scheduleIdle()
    }

    /** Decides at once where to go next, without the idle delay. */
    fun startAction() = decideNextScript()

    /** Runs the walk-and-run test: the cat shuttles between two path nodes. */
    fun startTest() = startWalk()
}

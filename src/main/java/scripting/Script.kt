package scripting

import rs.core.event.Signal
import rs.lib.mp.pixi.Ticker

/**
 * A unit of behaviour that starts, runs on its ticker's frames and ends, either finished or
 * cancelled. Listeners of onFinishSignal hear of both ends.
 */
abstract class Script {
    open class Event(val script: Script)

    class FinishEvent(script: Script) : Event(script)

    val onFinishSignal = Signal<FinishEvent>()
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    var isPlaying = true
        private set
    private var ticker: Ticker? = null
    private val onTick: (Long) -> Unit = { if (isPlaying) tick(it) }

    fun setTicker(value: Ticker?) {
        if (isRunning) {
            ticker?.onTick?.remove(onTick)
            value?.onTick?.add(onTick)
        }
        ticker = value
    }

    fun getTicker(): Ticker? = ticker

    fun start() {
        check(!isRunning && !isFinished) { "${javaClass.simpleName} was started already" }
        isRunning = true
        ticker?.onTick?.add(onTick)
        beforeStart()
        if (isRunning) doStart()
        if (isRunning) afterStart()
        if (isRunning && isPlaying) doPlay()
    }

    /** Ends the script; listeners of onFinishSignal are told once. */
    fun finish() {
        if (!isRunning) return
        isRunning = false
        isFinished = true
        ticker?.onTick?.remove(onTick)
        if (isPlaying) doPause()
        doFinish()
        afterFinish()
        onFinishSignal.dispatch(FinishEvent(this))
    }

    fun cancel() {
        if (!isRunning) return
        isCancelled = true
        finish()
    }

    fun setPlay(value: Boolean) {
        if (isPlaying == value) return
        isPlaying = value
        if (!isRunning) return
        if (value) doPlay() else doPause()
    }

    open fun tick(deltaMs: Long) {
        if (!isRunning) return
        doTick(deltaMs)
        if (isRunning) afterTick(deltaMs)
    }

    /** Steps of a script kind that run around the hooks below, whatever its subclasses override. */
    protected open fun beforeStart() {}

    protected open fun afterStart() {}

    protected open fun afterTick(deltaMs: Long) {}

    protected open fun afterFinish() {}

    protected open fun doStart() {}

    protected open fun doFinish() {}

    protected open fun doTick(deltaMs: Long) {}

    protected open fun doPlay() {}

    protected open fun doPause() {}
}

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
    private var ticker: Ticker? = null
    /**
     * One stored lambda, so the exact reference added to a ticker can later be removed from it.
     */
    private val onTick: (Long) -> Unit = { tick(it) }

    /**
     * While running, the tick listener moves from the old ticker to the new one; otherwise start()
     * adds it to whichever ticker is set then.
     */
    fun setTicker(value: Ticker?) {
        if (isRunning) {
            ticker?.onTick?.remove(onTick)
            value?.onTick?.add(onTick)
        }
        ticker = value
    }

    fun getTicker(): Ticker? = ticker

    /** Starts the script; one that has ended may be started again. */
    fun start() {
        // Starting twice without an end would add the tick listener twice, so it throws
        // IllegalStateException instead.
        check(!isRunning) { "${javaClass.simpleName} is running already" }
        // Clears the flags of an earlier run, so a restarted script reports its new end afresh.
        isFinished = false
        isCancelled = false
        isRunning = true
        trace?.invoke("script start: ${describe()}")
        ticker?.onTick?.add(onTick)
        beforeStart()
        // Any hook may finish or cancel the script, so each later hook runs only while it still
        // runs.
        if (isRunning) doStart()
        if (isRunning) afterStart()
        if (isRunning) doPlay()
    }

    /** Ends the script; listeners of onFinishSignal are told once. */
    fun finish() {
        // A second finish, or one before start, does nothing, so listeners hear of each end once.
        if (!isRunning) return
        isRunning = false
        isFinished = true
        // Off the ticker before the hooks run, so no tick reaches an ended script even if a hook
        // waits on the ticker.
        ticker?.onTick?.remove(onTick)
        doPause()
        doFinish()
        afterFinish()
        trace?.invoke("script ${if (isCancelled) "cancel" else "end"}: ${describe()}")
        onFinishSignal.dispatch(FinishEvent(this))
    }

    fun cancel() {
        if (!isRunning) return
        // Set before finish(), so the hooks, the trace and the listeners can tell a cancel from an
        // end.
        isCancelled = true
        finish()
    }

    open fun tick(deltaMs: Long) {
        if (!isRunning) return
        doTick(deltaMs)
        // doTick may have finished the script; afterTick then does not run.
        if (isRunning) afterTick(deltaMs)
    }

    /** How the script is named in traces. */
    open fun describe(): String = javaClass.simpleName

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

    companion object {
        /** When set, told of every script and command that starts or ends. */
        var trace: ((String) -> Unit)? = null
    }

    /** The same signal as onFinishSignal, under the name the cat uses. */
    val onFinish: Signal<FinishEvent>
        get() = onFinishSignal


    /** The same signal as onFinishSignal, under the name the dog uses. */
    val onEnd: Signal<FinishEvent>
        get() = onFinishSignal
}

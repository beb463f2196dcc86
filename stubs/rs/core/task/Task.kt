// Stand-in for the maker's core library (rs.core): a task that runs and reports its end.
package rs.core.task

import rs.core.event.Signal

open class Task {
    val onFinishSignal = Signal<Task>()
    var isFinished = false
        private set

    open fun start() {
        doStart()
    }

    protected open fun doStart() {
        done()
    }

    fun done() {
        if (isFinished) return
        isFinished = true
        onFinishSignal.dispatch(this)
    }
}

/** A task that ends once every task added to it has ended. */
class CompositeTask : Task() {
    private val tasks = ArrayList<Task>()

    fun add(task: Task) {
        tasks.add(task)
    }

    override fun doStart() {
        for (task in tasks) {
            task.onFinishSignal.add { checkDone() }
            if (!task.isFinished) task.start()
        }
        checkDone()
    }

    private fun checkDone() {
        if (tasks.all { it.isFinished }) done()
    }
}

// Stand-in for the maker's core library (rs.core): a dispatcher of value-less notifications.
package rs.core.event

class EventDispatcher {
    val onEvent = Signal<Unit>()

    fun dispatch() = onEvent.dispatch(Unit)


    /** Adds a listener told on every dispatch. */
    fun add(listener: (Unit) -> Unit) = onEvent.add(listener)

    fun removeAll() = onEvent.removeAll()
}

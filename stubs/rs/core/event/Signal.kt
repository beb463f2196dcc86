// Stand-in for the maker's core library (rs.core): a signal that calls its listeners in the order
// they were added. A listener is either an EventListener or a function.
package rs.core.event

class Signal<T> {
    private val listeners = ArrayList<Any>()

    fun addListener(listener: EventListener<in T>) {
        listeners.add(listener)
    }

    fun add(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun remove(listener: Any) {
        listeners.remove(listener)
    }

    fun removeAll() {
        listeners.clear()
    }

    @Suppress("UNCHECKED_CAST")
    fun dispatch(value: T) {
        for (listener in listeners.toList()) {
            when (listener) {
                is EventListener<*> -> (listener as EventListener<T>).onEvent(value)
                else -> (listener as (T) -> Unit)(value)
            }
        }
    }

    fun add(listener: EventListener<in T>) = addListener(listener)
}

// Stand-in for the maker's core library (rs.core): a listener of one kind of event.
package rs.core.event

interface EventListener<T> {
    fun onEvent(value: T)
}

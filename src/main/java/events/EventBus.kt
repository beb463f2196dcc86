package events

import app.character.ScriptBase

/**
 * The village's message bus. Scripts post messages by name; listeners subscribed to a name hear
 * each one. A sticky message stays posted until it is stopped, so later questions about it
 * (isRunning) and later subscribers still see it. Entries can be scheduled to be posted later.
 */
class EventBus {
    interface EventListener {
        fun onEvent(value: Any)
    }

    open class EventMessage(
        val name: String,
        val sender: ScriptBase? = null,
        val value: Int = 0,
        val sticky: Boolean = false,
    ) {
        val type: String
            get() = name

        val target: ScriptBase?
            get() = sender

        fun id(): String = name

        fun name(): String = name

        fun type(): String = name

        fun sender(): ScriptBase? = sender

        fun getSubject(): ScriptBase? = sender

        fun getScript(): ScriptBase? = sender

        fun result(): Int = value

        override fun toString(): String = "$name($value)"


        /** The value read as flag bits. */
        fun flags(): Int = value
    }

    /** An entry to post after a delay. */
    class Entry(name: String, sender: ScriptBase?) : EventMessage(name, sender, 0, true)

    /**
     * remainingMs is counted down by advance.
     */
    private class Scheduled(val entry: Entry, var remainingMs: Long)

    private val listeners = LinkedHashMap<String, MutableList<EventListener>>()
    private val wildcard = ArrayList<EventListener>()
    private val sticky = LinkedHashMap<String, EventMessage>()
    private val scheduled = ArrayList<Scheduled>()
    var isDisposed = false
        private set

    fun subscribe(name: String, listener: EventListener) {
        val list = listeners.getOrPut(name) { ArrayList() }
        // A repeated subscribe adds no second entry, but it still gets the sticky message again
        // below.
        if (listener !in list) list.add(listener)
        // A late subscriber hears the sticky message of its name at once.
        sticky[name]?.let { listener.onEvent(it) }
    }

    fun unsubscribe(listener: EventListener) {
        for (list in listeners.values) list.remove(listener)
        wildcard.remove(listener)
    }

    fun register(name: String, listener: EventListener) = subscribe(name, listener)

    fun addListener(name: String, listener: EventListener) = subscribe(name, listener)

    fun add(name: String, listener: EventListener) = subscribe(name, listener)

    /** Subscribes the listener to every message, whatever its name. */
    fun attachListener(listener: EventListener) {
        // Unlike subscribe, sticky messages are not replayed here.
        if (listener !in wildcard) wildcard.add(listener)
    }

    fun unregister(listener: EventListener) = unsubscribe(listener)

    fun removeListener(listener: EventListener) = unsubscribe(listener)

    fun remove(listener: EventListener) = unsubscribe(listener)

    fun post(message: EventMessage) {
        // Stored before listeners are told, so a listener calling isRunning already sees it. A
        // later sticky post of the same name replaces it.
        if (message.sticky) sticky[message.name] = message
        // Iterates a copy so listeners may subscribe or unsubscribe while being told.
        for (listener in listeners[message.name]?.toList() ?: emptyList()) {
            listener.onEvent(message)
        }
        // Wildcard listeners hear a message after the listeners of its name.
        for (listener in wildcard.toList()) listener.onEvent(message)
    }

    fun dispatch(message: EventMessage) = post(message)

    /** Whether a sticky message of this name is posted and not yet stopped. */
    fun isRunning(name: String): Boolean = sticky.containsKey(name)

    fun isActive(name: String): Boolean = isRunning(name)

    fun hasState(name: String): Boolean = isRunning(name)

    fun hasEvent(name: String): Boolean = isRunning(name)

    fun stopEvent(name: String) {
        // Only forgets the message; no listener is told.
        sticky.remove(name)
    }

    fun removeState(name: String) = stopEvent(name)

    fun cancelEvent(name: String) = stopEvent(name)

    fun removeSticky(name: String) = stopEvent(name)

    fun cancel(name: String) = stopEvent(name)

    /** Posts the entry once the delay has passed on advance(); a pending or posted entry counts as contained. */
    fun add(entry: Entry, delayMs: Long) {
        // A delay of zero or less posts on the next advance, even advance(0). Entries are sticky,
        // so once posted they stay running until stopped.
        scheduled.add(Scheduled(entry, delayMs))
    }

    fun contains(name: String): Boolean = isRunning(name) || scheduled.any { it.entry.name == name }

    fun remove(name: String) {
        // Drops pending entries and stops a posted one alike.
        scheduled.removeAll { it.entry.name == name }
        stopEvent(name)
    }

    fun advance(deltaMs: Long) {
        // Iterates a copy because items are removed; entries post in the order they were added,
        // and one added by a listener meanwhile waits for the next advance.
        for (item in scheduled.toList()) {
            item.remainingMs -= deltaMs
            if (item.remainingMs <= 0) {
                scheduled.remove(item)
                post(item.entry)
            }
        }
    }

    fun cancelAll() {
        // Only pending entries go; posted sticky states stay.
        scheduled.clear()
    }

    fun dispose() {
        cancelAll()
        listeners.clear()
        wildcard.clear()
        sticky.clear()
        isDisposed = true
    }


    /** Whether the sticky state of this name is up; the same as isRunning. */
    fun hasFlag(name: String): Boolean = isRunning(name)
}

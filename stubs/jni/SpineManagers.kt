// Stand-in for the native spine runtime (jni): the native side keeps one spine manager per loaded
// sky; ids are handed out and taken back.
package jni

object SpineManagers {
    class Bridge {
        private val managers = HashSet<Long>()
        private var nextId = 1L

        fun createSpineManager(): Long = nextId++.also { managers.add(it) }

        fun destroySpineManager(id: Long) {
            check(managers.remove(id)) { "No spine manager $id" }
        }

        fun exists(id: Long): Boolean = id in managers
    }

    class Runtime {
        private val bridge = Bridge()

        fun getBridge(): Bridge = bridge

        /** Whether the manager is one the bridge made and still holds. */
        fun checkConsistency(id: Long): Boolean = bridge.exists(id)
    }

    private val runtime = Runtime()

    fun getRuntime(): Runtime = runtime
}

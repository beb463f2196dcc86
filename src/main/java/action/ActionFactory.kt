package action

import kotlin.reflect.KClass

/** Makes a script's actions by their class, from the makers registered for them. */
class ActionFactory {
    private val makers = HashMap<KClass<out SceneAction>, () -> SceneAction>()

    fun <T : SceneAction> register(type: KClass<T>, maker: () -> T) {
        // A second registration for the same class replaces the earlier maker.
        makers[type] = maker
    }

    /**
     * Each call invokes the maker again, giving a new action per call.
     */
    fun create(type: KClass<out SceneAction>): SceneAction =
        makers[type]?.invoke() ?: throw IllegalArgumentException("No action registered for ${type.simpleName}")
}

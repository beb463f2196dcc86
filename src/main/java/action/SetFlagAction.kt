package action

import app.character.ScriptBase.InertiaMode

/** Sets whether the moves that follow are exact: with true the actor moves without inertia. */
class SetFlagAction(private val exact: Boolean) : SceneAction() {
    override fun getName(): String = "exact($exact)"

    override fun start() {
        // The mode stays in force for all later moves; nothing here restores the earlier one.
        script.inertia = if (exact) InertiaMode.NO_INERTIA else InertiaMode.INERTIA
        finish()
    }
}

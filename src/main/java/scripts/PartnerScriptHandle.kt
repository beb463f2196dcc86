package scripts

import app.character.ScriptBase
import app.interaction.ActionState

/**
 * The handle a script keeps while a partner script takes part in its scene (the grandma posing
 * for the artist). The partner is marked as engaged, so it accepts no other interaction until the
 * handle is stopped.
 */
class PartnerScriptHandle(owner: ScriptBase, partner: ScriptBase, mode: Mode) : ActionState(owner, partner, mode) {
    init {
        if (partner.scriptHandle == null) partner.scriptHandle = this
    }
}

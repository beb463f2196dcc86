package anim

import app.anim.AnimNames

/** Names of grandpa's animations at the house's door and of the slots his skins colour. */
object PetAnims {
    /**
     * Going into the house: with the door scene, direct, direct (second take), plain, with an
     * object, and with the pig scene at the door.
     */
    val HOME_IN_NAMES: Array<String> = TrackLists.homeInAnims() + AnimNames.getOutdoorToIndoor() + "home_in/home_in_scene_pig"

    /** Coming out of the house: happy, sad and plain. */
    val HOME_OUT_NAMES: Array<String> = arrayOf("home_out/happy", "home_out/sad", "home_out/plain")

    /** The slots of the bare body, which the naked skins show and the dressed ones hide. */
    val colorSlotNames: Array<String> = arrayOf("man_0001_body_color", "man_0002_arm_l_color", "man_0003_arm_r_color", "man_0004_leg_l_color", "man_0005_leg_r_color")
}

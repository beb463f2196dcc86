package cow

import app.actor.KmActor
import app.village.cow.MilkingCow
import landscape.LandscapeView
import scripting.Script

/** The cow: it comes into its pasture, grazes and walks about there, and is milked by grandma. */
class CowActor(view: LandscapeView) : KmActor(view) {
    init {
        name = "cow"
        setAssetId("cow")
        setSkeletonFiles(arrayOf("cow.skel"))
        // The cow starts hidden.
        isVisible = false
    }

    /** A stay in the pasture, the cow coming in from the right or from the left of the view. */
    override fun nextScript(): Script = MilkingCow(this, random.nextInt(2))

    /** A stay in the pasture at once, the cow starting by the yard. */
    fun startAction() = stopAndThen { runChained(MilkingCow(this, 2)) }

    /** The test: the cow grazes far off, stepping on the spot. */
    fun startTest() = runChained(MilkingCow(this, 0).also { it.behavior = "far_graze" })

    /** The script that can be milked: the one running, or a new stay that starts by the yard. */
    fun milkingScript(): MilkingCow =
        (script as? MilkingCow)?.takeIf { it.isRunning } ?: MilkingCow(this, 2).also { runChained(it) }
}

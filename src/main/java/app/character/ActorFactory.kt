package app.character

import app.dog.DogActor
import app.farm.animal.HorseActor
import app.grandpa.GrandpaCharacter
import app.pet.idle.Cat
import cow.CowActor
import grandma.GrandmaCharacter
import landscape.CatView
import landscape.LandscapeView
import pig.PigActor
import rs.core.task.Task
import rs.lib.mp.spine.SpineObject
import stage.Actor
import tractor.TractorActor

/**
 * Loads the village's objects and creates its actors for the life part, puts them into the life
 * part's container where they stand, and joins the taps on the horse, grandpa and grandma to the
 * life part's skin listeners.
 */
class ActorFactory(private val part: VillageLifePart) {
    private val view: LandscapeView
        get() = part.getLandscapeView()
    /**
     * One view is shared by the dog and the cat, made when the first of them is created.
     */
    private val animalView by lazy { CatView(view) }
    private var door: SpineObject? = null

    /**
     * The object is loaded and handed to the callback before the task is made, so the callback has
     * already run when the caller gets the already started task.
     */
    private fun load(file: String, callback: (SpineObject?) -> Unit): Task {
        val loaded = part.spineLoader.load(file)
        callback(loaded)
        return Task().also { it.start() }
    }

    fun loadDoor(callback: (SpineObject?) -> Unit): Task = load("door.skel") {
        // Kept for initActors; if loadDoor has not delivered an object by then, no door is added.
        door = it
        callback(it)
    }

    fun loadWell(callback: (SpineObject?) -> Unit): Task = load("well.skel", callback)

    fun loadStump(callback: (SpineObject?) -> Unit): Task = load("stump.skel", callback)

    fun loadTree(callback: (SpineObject?) -> Unit): Task = load("tree.skel", callback)

    fun loadTreeAdd(callback: (SpineObject?) -> Unit): Task = load("tree_add.skel", callback)

    fun loadSnowman(callback: (SpineObject?) -> Unit): Task = load("snowman.skel", callback)

    /** Adds the actor to the container, named, at the path node, hidden until a script shows it. */
    private fun <T : Actor> add(actor: T, name: String, node: Int, visible: Boolean = false): T {
        actor.name = name
        val position = part.pathSet.getNode(node).position
        // Path nodes hold (x, z): the node's y is the world depth.
        actor.worldX = position.x()
        actor.worldZ = position.y()
        // Actors are hidden by default; only the horse, cow and scenery are shown from the start.
        actor.isVisible = visible
        part.getContainer().addChild(actor)
        return actor
    }

    fun createGrandpa(): GrandpaCharacter = add(GrandpaCharacter(view), "grandpa", HOUSE)

    fun createDog(): DogActor = add(DogActor(animalView), "dog", DOG_PLACE)

    fun createHorse(): HorseActor = add(HorseActor(view), "horse", PADDOCK, visible = true)

    fun createCow(): CowActor = add(CowActor(view), "cow", PASTURE, visible = true)

    fun createPig(): PigActor = add(PigActor(view), "pig", PIGSTY)

    fun createCat(): Cat = add(Cat(animalView), "cat", HOUSE)

    fun createTractor(): TractorActor = add(TractorActor(view), "tractor", ROAD_END)

    fun createGrandma(): GrandmaCharacter = add(GrandmaCharacter(view), "grandma", HOUSE)

    /** Runs once every actor exists: the door joins the scene and taps reach the skin listeners. */
    fun initActors() {
        // The door joins the scene only if loadDoor delivered an object.
        door?.let { add(Actor(view, it), "door_spn", HOUSE, visible = true) }
        // This reads the part's horse, grandpa and grandma actors, so those must be set on the
        // part before initActors runs.
        part.horseActor.onTap.addListener(part.horseSkinListener)
        part.grandpaActor.onTap.addListener(part.grandpaSkinListener)
        part.grandmaActor.onTap.addListener(part.grandmaSkinListener)
    }

    fun createWell(spine: SpineObject): Actor = add(Actor(view, spine), "well_spn", WELL, visible = true)

    fun createStump(spine: SpineObject): Actor = add(Actor(view, spine), "stump_spn", STUMP, visible = true)

    /** The tree sways on track 1, whose weight the wind sets. */
    fun createTree(spine: SpineObject): Actor {
        // Track 0 plays idle. Track 1 sways with weight zero, so the tree stands still until the
        // wind raises the weight.
        spine.getState().setAnimation(0, "idle", true)
        spine.getState().setAnimation(1, "sway", true).alpha = 0f
        return add(Actor(view, spine), "tree_spn", TREE, visible = true)
    }

    fun createTreeAdd(spine: SpineObject): Actor = add(Actor(view, spine), "tree_add_spn", TREE, visible = true)

    /** The snowman built last; loaded now when it was not loaded before. */
    fun createSnowman(spine: SpineObject?): Actor {
        // A missing object is loaded here and stored on the part for later use.
        val body = spine ?: part.spineLoader.load("snowman.skel").also { part.snowmanObject = it }
        // The snowman stands at the tree's node, shifted by the offsets: a node at (980, 820) puts
        // it at (1070, 740).
        return add(Actor(view, body), "snowman_spn", TREE, visible = true).also {
            it.worldX += SNOWMAN_OFFSET_X
            it.worldZ += SNOWMAN_OFFSET_Z
        }
    }

    companion object {
        /**
         * These are node indices of the path network, where each actor starts.
         */
        private const val HOUSE = 2
        private const val DOG_PLACE = 23
        private const val PADDOCK = 11
        private const val PASTURE = 39
        private const val PIGSTY = 17
        private const val ROAD_END = 22
        private const val WELL = 33
        private const val STUMP = 35
        private const val TREE = 8
        private const val SNOWMAN_OFFSET_X = 90f
        private const val SNOWMAN_OFFSET_Z = -80f
    }
}

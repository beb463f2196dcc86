package action

import app.character.ScriptBase
import geom.Vec2

/**
 * Walks the actor to a point of the world (x, z), or to a path node plus an offset, with the
 * script's gait and walk animations, and finishes there.
 */
open class MoveAction private constructor(
    private val node: Int,
    private val point: Vec2?,
    private val mode: MoveMode,
) : SceneAction() {
    enum class MoveMode { MOVE, MOVE_OFFSET, MOVE_OFFSET_EXACT }

    private var offset = Vec2(0f)
    private var isFinal = false
    private var stopAtEnd = false
    /**
     * Fixed at start, so later changes to the offset or the script's target offset do not move a
     * walk under way.
     */
    private lateinit var destination: Vec2

    /**
     * Node -1 marks a move to a fixed point; that node is never looked up.
     */
    constructor(point: Vec2) : this(-1, point, MoveMode.MOVE)

    constructor(node: Int, mode: MoveMode = MoveMode.MOVE) : this(node, null, mode)

    constructor(node: Int, offset: Vec2) : this(node, null, MoveMode.MOVE_OFFSET) {
        this.offset = offset
    }

    fun setOffset(value: Vec2) {
        offset = value
    }

    fun setOffset(x: Float) {
        offset = Vec2(x, 0f)
    }

    /**
     * The target is stored as the offset from the node.
     */
    fun setTarget(value: Vec2) = setOffset(value)

    /** Moves may always leave the screen: nothing here keeps an actor inside it. */
    fun setAllowOffscreen(value: Boolean) {}

    /** A final move hides the actor when it arrives. */
    fun setFinal(value: Boolean) {
        isFinal = value
    }

    fun setStopAtEnd(value: Boolean) {
        stopAtEnd = value
    }

    fun getDestination(): Int = node

    fun getType(): MoveMode = mode

    protected fun getOwner(): ScriptBase = script

    open fun describe(): String = if (point != null) "move($point)" else "move(dst=$node, $mode)"

    override fun getName(): String = describe()

    /** Called before the walk starts, with the script's direction; returns whether to walk. */
    protected open fun prepare(dir: Int): Boolean = true

    override fun start() {
        script.actor.isVisible = true
        if (!prepare(script.direction)) {
            finish()
            return
        }
        // A point move goes to a copy of the point. A node move adds the offset, then the script's
        // target offset: node (640, 455), offset (20, 0) and target offset (0, -10) give (660,
        // 445).
        destination = point?.copy() ?: script.pathSet.getNode(node).position.add(offset).add(script.targetOffset)
    }

    override fun update(dt: Float) {
        // While walkTowards returns more than zero, the actor is still on its way.
        if (script.walkTowards(destination, dt) > 0f) return
        // Stopping is optional, so a chain of moves flows from node to node without halting.
        if (stopAtEnd) script.stopMoving()
        if (isFinal) script.actor.isVisible = false
        finish()
    }
}

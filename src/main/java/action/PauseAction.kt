package action

import geom.Vec2

/**
 * Walks the actor along the path network to a node (plus an offset), through the nodes that join
 * it to the node nearest the actor: the moves are put at the front of the queue. An instant one
 * puts the actor there at once.
 */
open class PauseAction(
    private val nodes: Array<Int>,
    private val offset: Vec2 = Vec2(0f),
    private val exact: Boolean = false,
) : SceneAction() {
    private var instant = false

    constructor(node: Int) : this(arrayOf(node))

    constructor(node: Int, offset: Vec2, exact: Boolean = false) : this(arrayOf(node), offset, exact)

    fun setInstant(value: Boolean) {
        instant = value
    }

    open fun describe(): String = "routeToNode(${nodes.joinToString()})"

    override fun getName(): String = describe()

    protected open fun createMoveAction(i: Int, type: MoveAction.MoveMode): MoveAction = MoveAction(i, type)

    override fun start() {
        val paths = script.pathSet
        val target = nodes.last()
        // An instant move jumps straight to the last node plus the offset; the nodes before it are
        // not visited.
        if (instant) {
            script.moveToNodeOffsetVec(target, offset)
            finish()
            return
        }
        val route = ArrayList<Int>()
        // The first leg starts at the node nearest the actor; each later leg starts where the
        // previous one ended.
        var from = paths.nearestNode(script.worldPos)
        for (node in nodes) {
            // Where no path is found, the leg is the node alone, so the actor walks straight to
            // it.
            val leg = paths.findPath(from, node).ifEmpty { listOf(node) }
            // Later legs drop their first node, which ended the previous leg: legs [3, 0, 5] and
            // [5, 4] give [3, 0, 5, 4].
            route.addAll(if (route.isEmpty()) leg else leg.drop(1))
            from = node
        }
        val moves = route.mapIndexed { index, node ->
            if (index < route.size - 1) {
                createMoveAction(node, MoveAction.MoveMode.MOVE)
            } else {
                // Only the last move carries the offset; nodes on the way are walked to without
                // one.
                createMoveAction(node, if (exact) MoveAction.MoveMode.MOVE_OFFSET_EXACT else MoveAction.MoveMode.MOVE_OFFSET)
                    .also { it.setOffset(offset) }
            }
        }
        script.commands.addAll(0, moves)
        finish()
    }
}

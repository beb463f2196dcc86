package app.character

import geom.Vec2

/**
 * The village's network of numbered path nodes, each a point (x, z) on the ground, joined by
 * paths. Scripts walk from node to node; routes follow the joins.
 */
class PathSet(private val nodes: Map<Int, PathNode>, private val links: Map<Int, List<Int>>) {
    class PathNode(val index: Int, position: Vec2) {
        private val point = position

        /** A copy, so callers may change it. */
        val position: Vec2
            get() = point.copy()

        fun getStart(): Vec2 = position

        /** The node's position (x, z), a copy. */
        fun toVec2(): Vec2 = position

        /** The node's position (x, z), a copy; the same as the property. */
        fun position(): Vec2 = position


        /** The node's position (x, z), a copy; the same as the property. */
        fun build(): Vec2 = position

        fun point(): Vec2 = position
}

    val indices: Set<Int>
        get() = nodes.keys

    /**
     * Throws IllegalArgumentException for an index that is not in the set. Every alias below
     * relies on this.
     */
    fun getNode(index: Int): PathNode = nodes[index] ?: throw IllegalArgumentException("No path node $index")

    fun getPath(index: Int): PathNode = getNode(index)

    /**
     * The first key in the map's iteration order, which is insertion order for sets built by of or
     * select. Throws NoSuchElementException when the set is empty.
     */
    fun getFirstNode(): Int = nodes.keys.first()

    /**
     * The last key in the map's iteration order. Throws NoSuchElementException when the set is
     * empty.
     */
    fun getLastNode(): Int = nodes.keys.last()

    /** The node nearest to the point. */
    fun nearestNode(point: Vec2): Int =
        nodes.values.minByOrNull { it.position.sub(point).length() }?.index ?: throw IllegalStateException("The path set is empty")

    /** The point of the network nearest to the given one: on a join between two nodes, or a node. */
    fun findClosestPoint(point: Vec2): Vec2 {
        // Starting from the nearest node means a set with no joins still snaps to a node.
        // nearestNode throws on an empty set.
        var best = getNode(nearestNode(point)).position
        for ((from, targets) in links) {
            // A join that names a node missing from the set is skipped.
            val a = nodes[from]?.position ?: continue
            for (to in targets) {
                val b = nodes[to]?.position ?: continue
                val candidate = closestOnSegment(a, b, point)
                // Strict less-than keeps the earlier candidate on a tie.
                if (candidate.sub(point).length() < best.sub(point).length()) best = candidate
            }
        }
        return best
    }

    /** The nodes to walk through from one node to another, both included; empty when none join them. */
    fun findPath(from: Int, to: Int): List<Int> {
        // When from and to are the same node, the route is that node alone.
        if (from == to) return listOf(to)
        val previous = HashMap<Int, Int>()
        val queue = ArrayDeque(listOf(from))
        // Breadth-first search, so the route found has the fewest joins, not the shortest
        // distance. Nodes are marked when queued, so each is queued only once.
        val seen = hashSetOf(from)
        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            for (next in links[node].orEmpty()) {
                // Repeated neighbours, from joins listed twice, are skipped here.
                if (!seen.add(next)) continue
                previous[next] = node
                if (next == to) {
                    val path = arrayListOf(to)
                    // Follows previous back from to until reaching from, then reverses. For joins
                    // 1-2-3 this builds [3, 2, 1] and returns [1, 2, 3].
                    while (path.last() != from) path.add(previous.getValue(path.last()))
                    return path.reversed()
                }
                queue.addLast(next)
            }
        }
        return emptyList()
    }

    /** A path set of the given nodes only, joined in the order given. */
    fun select(indices: List<Int>): PathSet {
        val subset = indices.associateWith { getNode(it) }
        // Only consecutive indices are joined: [4, 7, 2] joins 4-7 and 7-2, whatever the original
        // joins were. An unknown index throws through getNode.
        return PathSet(LinkedHashMap(subset), linked(indices.zipWithNext()))
    }

    private fun closestOnSegment(a: Vec2, b: Vec2, p: Vec2): Vec2 {
        val ab = b.sub(a)
        val lengthSquared = ab.getData()[0] * ab.getData()[0] + ab.getData()[1] * ab.getData()[1]
        // A zero-length join has no direction, so return its end and avoid dividing by zero.
        if (lengthSquared == 0f) return a
        val ap = p.sub(a)
        // The projection is clamped to the segment. For a=(0,0), b=(10,0), p=(15,3): t=1.5 clamps
        // to 1, giving (10,0).
        val t = ((ap.getData()[0] * ab.getData()[0] + ap.getData()[1] * ab.getData()[1]) / lengthSquared).coerceIn(0f, 1f)
        return a.add(ab.mul(t))
    }

    companion object {
        /** Builds a path set from (index, x, z) rows and joins given as pairs of indices. */
        fun of(rows: List<Triple<Int, Float, Float>>, joins: List<Pair<Int, Int>>): PathSet {
            val nodes = LinkedHashMap<Int, PathNode>()
            // A repeated index replaces the earlier node but keeps the first position in iteration
            // order.
            for ((index, x, z) in rows) nodes[index] = PathNode(index, Vec2(x, z))
            return PathSet(nodes, linked(joins))
        }

        /** Each node's neighbours, from joins that go both ways. */
        private fun linked(joins: List<Pair<Int, Int>>): HashMap<Int, MutableList<Int>> {
            val links = HashMap<Int, MutableList<Int>>()
            for ((a, b) in joins) {
                // Each join is stored both ways, so routes can be walked in either direction.
                links.getOrPut(a) { ArrayList() }.add(b)
                links.getOrPut(b) { ArrayList() }.add(a)
            }
            return links
        }
    }

    /** The node of that index; the same as getNode. */
    fun point(index: Int): PathNode = getNode(index)

    /** The node of that index; the same as getNode. */
    fun node(index: Int): PathNode = getNode(index)

    /** The point of the network nearest to the given one; the same as findClosestPoint. */
    fun snap(point: Vec2): Vec2 = findClosestPoint(point)

    fun nearestPoint(point: Vec2): Vec2 = findClosestPoint(point)

    /** A path set of the given nodes only; the same as select. */
    fun createSubset(indices: List<Int>): PathSet = select(indices)


    /** The node of that number; the same as getNode. */
    fun findNode(index: Int): PathNode = getNode(index)


    /** The node of that index; the same as getNode. */
    fun cell(index: Int): PathNode = getNode(index)

    /** A path set of the given nodes only, joined in the order given; the same as select. */
    fun subPath(indices: List<Int>): PathSet = select(indices)

    /** Of the given nodes, the one nearest to the point. */
    fun nearestCell(point: Vec2, cells: Set<Int>): Int =
        cells.minByOrNull { getNode(it).position.sub(point).length() } ?: throw IllegalArgumentException("No cells given")


    /** The node of that index; the same as getNode. */
    operator fun get(index: Int): PathNode = getNode(index)

    fun getPoint(index: Int): PathNode = getNode(index)

    /** The nodes to walk through from the node nearest the point to the node given. */
    fun findPath(point: Vec2, to: Int): List<Int> = findPath(nearestNode(point), to)
}

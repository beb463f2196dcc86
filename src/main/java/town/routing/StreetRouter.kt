/*
 * Finds routes over a map of Streets and Avenues that cross each other, producing a list of
 * RouteNodes with direction codes. findRoute replaces RouteEndpoints with plain RouteNodes, and
 * connectNodes then either links two nodes on the same street directly or runs a level-by-level
 * search. The search alternates between streets and avenues through SearchNode parent chains and
 * keeps every arrival within 15 of the best cost. One of those arrivals is chosen at random and
 * its chain is rebuilt into route order. route, target, bestCost, candidates and frontier are
 * instance state reset on each call, so calls on one router must not overlap.
 */
package town.routing

import roads.Avenue
import roads.RouteEndpoint
import roads.RouteNode
import roads.SearchNode
import roads.Street
import roads.StreetBase
import roads.StreetLife
import rs.core.severe
import village.symbols.Barrier
import kotlin.math.abs
import kotlin.random.Random

class StreetRouter(private val map: StreetLife) {

    /**
     * Assigned by findRoute before connectNodes runs; connectNodes fills it in place.
     */
    private lateinit var route: ArrayList<RouteNode>
    private lateinit var target: RouteNode

    private var bestCost: Float = 0f
    private val candidates: MutableList<SearchNode> = ArrayList()
    private val frontier: MutableList<SearchNode> = ArrayList()

    /**
     * A passed-in list is cleared and reused. An empty result means no route was found.
     */
    fun findRoute(start: RouteNode, finish: RouteNode, list: ArrayList<RouteNode>? = null): ArrayList<RouteNode> {
        val out = list ?: ArrayList()
        route = out
        out.clear()

        // Requires the endpoint's street to be a Street; the substitute node copies that street
        // and startPos.
        val fromNode = if (start is RouteEndpoint) {
            RouteNode().also {
                val street = start.street as Street
                it.street = street
                it.startPos = start.startPos
            }
        } else {
            start
        }

        val toNode = if (finish is RouteEndpoint) {
            RouteNode().also {
                it.street = finish.street as Street
                it.startPos = finish.startPos
            }
        } else {
            finish
        }

        connectNodes(fromNode, toNode)
        if (out.isEmpty()) return out

        // The original endpoints wrap their substitutes, giving for example [start, fromNode, ...,
        // toNode, finish].
        if (start !== fromNode) {
            out.add(0, start)
        }
        if (finish !== toNode) {
            out.add(finish)
        }
        return out
    }

    private fun connectNodes(from: RouteNode, to: RouteNode) {
        val fromStreet = from.street
        val toStreet = to.street

        // On a shared street, a Street sets direction 2 when the target has a higher startPos and
        // 1 otherwise. An Avenue sets 4 when the target has a lower avenuePos and 3 otherwise.
        if (fromStreet === toStreet) {
            route.add(from)
            val street = fromStreet as? Street
            if (street != null) {
                from.direction = if (to.startPos > from.startPos) 2 else 1
            }
            val avenue = fromStreet as? Avenue
            if (avenue != null) {
                from.direction = if (to.avenuePos < from.avenuePos) 4 else 3
            }
            route.add(to)
            return
        }

        target = to
        candidates.clear()
        bestCost = Float.MAX_VALUE
        frontier.clear()

        // If from.street is neither a Street nor an Avenue, nothing is expanded, no candidates are
        // found and route stays empty.
        val rootNode = SearchNode(null).also {
            it.street = from.street
        }
        if (from.street is Street) {
            rootNode.position = from.startPos
            expandFrontier(rootNode)
        } else if (from.street is Avenue) {
            rootNode.position = from.avenuePos
            expandFrontier(rootNode)
        }

        // The loop range is fixed at the start of each pass, so nodes added during a pass wait for
        // the next one. The guard caps the search at 100 levels.
        var guard = 100
        while (frontier.size != 0) {
            for (index in 0 until frontier.size) {
                expandFrontier(frontier.removeAt(0))
            }
            guard -= 1
            if (guard == 0) {
                severe("ManStreetRouter.buildStreetRoute(), too many loops")
                break
            }
        }

        if (candidates.size == 0) {
            return
        }

        // Applies the final bound; for example, with a best cost of 40, only candidates costing 55
        // or less remain.
        candidates.removeAll { it.totalCost > bestCost + 15f }
        val idx = (Random.nextFloat() * candidates.size).toInt()
        var node: SearchNode? = candidates[idx]
        var lastSearch: SearchNode? = null
        var lastRoute: RouteNode? = null

        guard = 100
        // Walks the parent chain from the target side back to the root, inserting each node at the
        // front. Each direction depends on lastSearch, the node one step closer to the target.
        while (node != null) {
            val node2 = createRouteNode(node)
            if (lastSearch != null) {
                if (lastSearch.street is Street && node.street is Avenue) {
                    // Going from an avenue onto a street, the avenue node gets 3 when its position
                    // is below the street's position and 4 otherwise.
                    node2.direction = if (node.position < (lastSearch.street as Street).position) 3 else 4
                } else if (lastSearch.street is Avenue && node.street is Street) {
                    // Going from a street onto an avenue, the street node gets 2 when its position
                    // lies before the avenue's crossing and 1 otherwise. When that avenue is the
                    // target's street, the avenue node also gets its direction from the target's
                    // avenuePos.
                    node2.direction = if (node.position < (lastSearch.street as Avenue).crossingPosition((node.street as Street).position)) 2 else 1
                    val position = (node.street as Street).position
                    if (lastSearch.street === target.street) {
                        // lastRoute is set in the same step as lastSearch, so it is present here.
                        val previousNode = checkNotNull(lastRoute)
                        previousNode.direction = if (target.avenuePos > position) 3 else 4
                    }
                }
            }
            route.add(0, node2)

            val next = node.parent
            guard -= 1
            if (guard == 0) {
                severe("too many cycles")
                break
            }
            lastSearch = node
            node = next
            lastRoute = node2
        }

        // The first route node comes from the root, and `from` takes its direction and its place.
        // This step relies on the loop above having added at least one node.
        from.direction = route.removeAt(0).direction
        route.add(0, from)
        route.add(to)
    }

    private fun createRouteNode(node: SearchNode): RouteNode {
        val routeNode = RouteNode()
        routeNode.street = node.street
        return routeNode
    }

    private fun expandFrontier(searchNode: SearchNode) {
        val street = searchNode.street

        val currentStreet = street as? Street
        if (currentStreet != null) {
            if (target.street != null && target.street === currentStreet) {
                // Arrival on the target street adds the remaining distance to target.position.
                searchNode.totalCost += abs(searchNode.position - target.position)
                // Pruning uses a slack of 15 over the best cost so far, so near-best routes
                // survive as candidates. Because bestCost only drops over time, candidates added
                // earlier may later exceed this bound; they are dropped before the pick.
                if (searchNode.totalCost > bestCost + 15f) {
                    return
                }
                candidates.add(searchNode)
                if (searchNode.totalCost < bestCost) {
                    bestCost = searchNode.totalCost
                }
                return
            }

            val currentPos = searchNode.position
            val avenues = currentStreet.connections
            for (index in 0 until avenues.size) {
                val connector = avenues[index]
                val avenue = map.avenues.get(connector.avenueId) as Avenue
                // Only the parent chain is checked, because the current node is a Street and
                // cannot match an Avenue.
                if (!isVisited(searchNode.parent, avenue)) {
                    val crossing = avenue.crossingPosition(currentStreet.position)
                    val next = SearchNode(searchNode)
                    next.street = avenue
                    // The cost grows by the distance along the street to the avenue crossing, and
                    // the child's position is the street's position across the avenues.
                    next.totalCost = searchNode.totalCost + abs(crossing - currentPos)
                    next.position = currentStreet.position
                    if (next.totalCost > bestCost + 15f) {
                        continue
                    }
                    frontier.add(next)
                }
            }
            return
        }

        val avenueStreet = street as? Avenue
        if (avenueStreet != null) {
            if (target.street != null && target.street === street) {
                searchNode.totalCost += abs(searchNode.position - target.position)
                if (searchNode.totalCost > bestCost + 15f) {
                    return
                }
                if (searchNode.totalCost < bestCost) {
                    bestCost = searchNode.totalCost
                }
                candidates.add(searchNode)
                return
            }

            val currentPos = searchNode.position
            val streets = avenueStreet.connections
            for (index in 0 until streets.size) {
                val connector = streets[index]
                val nextStreet = map.streets[connector.streetId] as Street
                // Barrier streets and streets already on this path are not entered.
                if (nextStreet is Barrier || isVisited(searchNode.parent, nextStreet)) {
                    continue
                }
                val crossing = nextStreet.position
                val next = SearchNode(searchNode)
                next.street = nextStreet
                // The cost grows by the distance along the avenue; for example, from position 10
                // to a street at 25 adds 15. The child's position is where the avenue crosses the
                // new street.
                next.totalCost = searchNode.totalCost + abs(crossing - currentPos)
                next.position = avenueStreet.crossingPosition(nextStreet.position)
                if (next.totalCost > bestCost + 15f) {
                    continue
                }
                frontier.add(next)
            }
        }
    }

    companion object {
        /**
         * Follows parent links from start, which may be null, comparing streets by identity. It
         * stops after 100 steps and reports no match.
         */
        private fun isVisited(start: SearchNode?, street: StreetBase): Boolean {
            var node = start
            var guard = 100
            while (node != null) {
                if (node.street === street) {
                    return true
                }
                node = node.parent
                guard -= 1
                if (guard == 0) {
                    severe("too many cycles")
                    break
                }
            }
            return false
        }
    }
}

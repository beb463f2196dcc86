/*
 * Tests StreetRouter.findRoute on small street maps built in StreetLife: streets at a height,
 * avenues at a crossing position, and links made with connect. findRoute returns the ordered route
 * nodes and sets a direction on them: 1 or 2 along a street, 3 or 4 along an avenue. Each test
 * builds its own extra streets and links on top of street a and avenue x, since JUnit makes a new
 * instance for each test.
 */
package town.routing

import landscape.LandscapeContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import roads.Avenue
import roads.RouteEndpoint
import roads.RouteNode
import roads.StreetBase
import roads.Street
import roads.StreetLife
import rs.lib.mp.pixi.Stage
import village.symbols.Barrier

class StreetRouterTest {
    private val map = StreetLife(LandscapeContext(Stage()))

    // Street a at height 0 and street b at height 50, avenue x crossing both at 30.
    private val a = map.addStreet(Street(1, 0f, 100f))
    private val x = map.addAvenue(Avenue(1, 30f))

    /**
     * A node on an avenue keeps its place in avenuePos and a node on a street in startPos.
     */
    private fun node(street: StreetBase, pos: Float) = RouteNode().also {
        it.street = street
        if (street is Avenue) it.avenuePos = pos else it.startPos = pos
    }

    /**
     * A fresh router is made for each route, so no search state carries over between calls.
     */
    private fun route(from: RouteNode, to: RouteNode) = StreetRouter(map).findRoute(from, to)

    @Test
    fun routeOnOneStreetHeadsByPosition() {
        val from = node(a, 10f)
        val to = node(a, 80f)
        assertEquals(listOf(from, to), route(from, to))
        // 80 lies past 10 along a, so the start heads forward with 2; the reverse trip gives 1.
        assertEquals(2, from.direction)
        route(to, from)
        assertEquals(1, to.direction)
        val up = node(x, 5f)
        route(up, node(x, 40f))
        // The same node is routed twice; each search overwrites its direction: 3 towards 40 and 4
        // towards 1.
        assertEquals(3, up.direction)
        route(up, node(x, 1f))
        assertEquals(4, up.direction)
    }

    @Test
    fun routeTurnsOntoAvenueAndBackWithDirections() {
        val b = map.addStreet(Street(2, 50f, 100f))
        map.connect(a, x)
        map.connect(b, x)
        val from = node(a, 10f)
        val to = node(b, 80f)
        val found = route(from, to)
        // Four nodes: the start, the turn onto x, the turn onto b and the target.
        assertEquals(4, found.size)
        assertSame(from, found[0])
        assertEquals(listOf<StreetBase?>(a, x, b, b), found.map { it.street })
        // Forward along a to the avenue, then up the avenue to b.
        assertEquals(listOf(2, 3), found.take(2).map { it.direction })
    }

    @Test
    fun routeEndingOnAvenueHeadsToTarget() {
        map.connect(a, x)
        val found = route(node(a, 80f), node(x, -20f))
        assertEquals(listOf<StreetBase?>(a, x, x), found.map { it.street })
        // From 80, avenue x at 30 lies back along a, so direction 1; then -20 is below a's height
        // 0, so 4.
        assertEquals(listOf(1, 4), found.take(2).map { it.direction })
    }

    @Test
    fun endpointsArePutBackAtTheEnds() {
        val start = RouteEndpoint(a)
        val finish = RouteEndpoint(a, 60f)
        val found = route(start, finish)
        // The endpoints come back as the same objects at both ends, with two inner nodes between
        // them.
        assertEquals(4, found.size)
        assertSame(start, found.first())
        assertSame(finish, found.last())
        assertEquals(2, found[1].direction)
    }

    @Test
    fun startEndpointKeepsItsPlaceOnTheStreet() {
        val found = route(RouteEndpoint(a, 80f), RouteEndpoint(a, 60f))
        // The first inner node copies the start's place 80 on a and heads back towards 60 with 1.
        assertEquals(80f, found[1].position)
        assertEquals(1, found[1].direction)
    }

    @Test
    fun cheapestRouteWinsOverCostlierOnesFoundBefore() {
        // Via far avenue y: 80 + 100 + 60. Via x, b and z: 20 + 50 + 5 + 50 + 5; b also meets w.
        val b = map.addStreet(Street(2, 50f, 100f))
        val c = map.addStreet(Street(3, 100f, 100f))
        val y = map.addAvenue(Avenue(2, 90f))
        val w = map.addAvenue(Avenue(3, 300f))
        val z = map.addAvenue(Avenue(4, 35f))
        map.connect(a, y)
        map.connect(a, x)
        map.connect(c, y)
        map.connect(b, x)
        map.connect(b, w)
        map.connect(b, z)
        map.connect(c, z)
        // The search is repeated 20 times and must give the cheaper route, 130 against 240, every
        // time.
        repeat(20) {
            assertEquals(listOf<StreetBase?>(a, x, b, z, c, c), route(node(a, 10f), node(c, 30f)).map { it.street })
        }
    }

    @Test
    fun noRouteBetweenUnconnectedStreets() {
        val b = map.addStreet(Street(2, 50f, 100f))
        map.connect(a, x)
        // Street b is never connected, so no route reaches it and the result is empty.
        assertTrue(route(node(a, 10f), node(b, 10f)).isEmpty())
    }

    @Test
    fun barrierIsNeverEntered() {
        val closed = map.addStreet(Barrier(2, 50f, 100f))
        map.connect(a, x)
        map.connect(closed, x)
        // The barrier is connected like a street but still yields no route.
        assertTrue(route(node(a, 10f), node(closed, 10f)).isEmpty())
    }

    @Test
    fun searchStopsAfterHundredLayers() {
        // A ladder of streets, each reached only over the avenue before it: two layers a rung.
        var last = a
        // Each rung adds an avenue linking the street before to a new street at height i.
        for (i in 2..60) {
            val avenue = map.addAvenue(Avenue(i, 0f))
            val street = map.addStreet(Street(i, i.toFloat(), 100f))
            map.connect(last, avenue)
            map.connect(street, avenue)
            last = street
        }
        // The street under key 3 lies two rungs up, a route of six nodes.
        assertEquals(6, route(node(a, 0f), node(map.streets[3]!!, 0f)).size)
        // The last street is 59 rungs up, about 118 layers, past the hundred the search allows.
        assertTrue(route(node(a, 0f), node(last, 0f)).isEmpty())
    }
}

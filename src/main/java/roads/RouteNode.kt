package roads

/** A point of a route: a place on a street or an avenue, with the heading taken from it. */
open class RouteNode {
    /**
     * With a Street or no street, position reads startPos; only an Avenue uses avenuePos.
     */
    var street: StreetBase? = null

    /** Where the node lies along a street. */
    var startPos = 0f

    /** Where the node lies along an avenue. */
    var avenuePos = 0f

    /**
     * The heading from this node to the next: along a street 1 back, 2 forward; along an avenue
     * 3 up, 4 down; 0 when none is set.
     */
    var direction = 0

    /** Where the node lies along its own street or avenue. */
    val position: Float
        get() = if (street is Avenue) avenuePos else startPos
}

/**
 * A place beside a street (a door, a stop) where a route starts or ends. The router plans the
 * route on its street and puts the endpoint back at the route's end.
 */
class RouteEndpoint(street: Street, startPos: Float = 0f) : RouteNode() {
    init {
        // Set in init, because street and startPos belong to RouteNode.
        this.street = street
        this.startPos = startPos
    }
}

/** A step of the route search: the way reached, where on it, and the distance so far. */
class SearchNode(val parent: SearchNode?) {
    var street: StreetBase? = null
    var position = 0f
    /**
     * Summed along the parent chain; the first step has no parent.
     */
    var totalCost = 0f
}

package app.character

import yo.nativeland.village.VillageLandscape

/**
 * Keeps what the village computes once from its landscape and shares: the path network that every
 * character walks on, and the routes built from it.
 */
class CacheController(private val landscape: VillageLandscape) {
    /**
     * Null until first asked for.
     */
    private var paths: PathSet? = null

    /**
     * The network is built on first use and then kept, so every caller shares one network.
     */
    fun getPathSet(): PathSet = paths ?: PathSet.of(NODES, JOINS).also { paths = it }

    /** Builds the network again, as after the landscape changed. */
    fun refresh() {
        // Callers that kept the earlier set keep it; only later getPathSet calls see the new one.
        paths = PathSet.of(NODES, JOINS)
    }

    /** A path set through the given nodes, in the order given. */
    fun buildPath(route: List<*>): PathSet = getPathSet().select(route.map { (it as Number).toInt() })

    /**
     * Each node's index equals its place in NODES, 0 to 43, and every join names two of those
     * indices. refresh reads both lists again.
     */
    companion object {
        /** The village's path nodes: index, x, z (depth, growing away from the viewer). Node 2 is the house's door; the road (24 to 22) runs in front of it. */
        private val NODES = listOf(
            Triple(0, 520f, 300f), Triple(1, 760f, 300f), Triple(2, 640f, 455f), Triple(3, 640f, 400f),
            Triple(4, 400f, 600f), Triple(5, 300f, 300f), Triple(6, 200f, 800f), Triple(7, 100f, 900f),
            Triple(8, 980f, 820f), Triple(9, 860f, 600f), Triple(10, 1100f, 650f), Triple(11, 1180f, 760f),
            Triple(12, 1000f, 520f), Triple(13, 1200f, 560f), Triple(14, 1100f, 480f), Triple(15, 1220f, 640f),
            Triple(16, 300f, 520f), Triple(17, 180f, 560f), Triple(18, 1000f, 1000f), Triple(19, 1150f, 1050f),
            Triple(20, 880f, 920f), Triple(21, 900f, 300f), Triple(22, 1260f, 300f), Triple(23, 640f, 300f),
            Triple(24, 40f, 300f), Triple(25, 1240f, 900f), Triple(26, 160f, 1000f), Triple(27, 300f, 1050f),
            Triple(28, 420f, 980f), Triple(29, 1050f, 1150f), Triple(30, 1120f, 1180f), Triple(31, 1190f, 1120f),
            Triple(32, 980f, 1200f), Triple(33, 820f, 520f), Triple(34, 380f, 1150f), Triple(35, 760f, 500f),
            Triple(36, 560f, 980f), Triple(37, 700f, 1100f), Triple(38, 800f, 1150f), Triple(39, 900f, 1100f),
            Triple(40, 460f, 880f), Triple(41, 620f, 880f), Triple(42, 1060f, 1060f), Triple(43, 760f, 1020f),
        )

        /** The paths between nodes; the road runs 24, 5, 0, 23, 1, 21, 22. */
        private val JOINS = listOf(
            24 to 5, 5 to 0, 0 to 23, 23 to 1, 1 to 21, 21 to 22,
            2 to 3, 3 to 0, 3 to 1, 3 to 4, 4 to 5, 4 to 16, 16 to 17, 17 to 5, 3 to 33, 33 to 9, 9 to 1,
            33 to 35, 35 to 12, 12 to 14, 14 to 13, 13 to 15, 15 to 11, 11 to 22, 10 to 11, 10 to 12, 9 to 10,
            5 to 6, 6 to 7, 7 to 26, 6 to 26, 26 to 27, 27 to 28, 28 to 40, 40 to 0, 40 to 41, 41 to 23,
            41 to 36, 36 to 28, 36 to 37, 37 to 38, 38 to 39, 39 to 18, 18 to 42, 42 to 19, 19 to 31,
            31 to 30, 30 to 29, 29 to 32, 32 to 38, 34 to 27, 34 to 37, 21 to 8, 8 to 20, 20 to 43,
            43 to 41, 43 to 39, 8 to 18, 11 to 25, 25 to 19, 25 to 31, 20 to 18,
        )
    }
}

// Stand-in for the landscape host application: the host's part, as one short example. It builds
// the stand-in landscape from its arguments (name=value), creates the village's life part,
// preloads and attaches it, runs its frames, hands it the scripts, key codes and taps given, pauses
// and resumes it if asked, then detaches and disposes it; it prints each script and command that
// starts or ends and each animation set on a track. It also runs the street router, a swaying group
// and the school bus symbol on the input given for them.
package host

import app.character.VillageLifePart
import app.landscape.sway.SwayingGroup
import context.LandscapeContextDelta
import landscape.LandscapeContext
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.spine.SpineAnimationState
import roads.Avenue
import roads.RouteNode
import roads.Street
import roads.StreetLife
import scripting.Script
import town.routing.StreetRouter
import village.symbols.SchoolBusSymbol
import yo.nativeland.village.VillageLandscape
import yo.nativeland.village.VillageLocale

private const val FRAME_MS = 33L

fun main(args: Array<String>) {
    val input = args.associate { it.substringBefore('=') to it.substringAfter('=', "") }
    val stage = Stage()
    val context = LandscapeContext(stage)
    context.season.value = input["season"] ?: "summer"
    context.windSpeed = input["wind"]?.toFloat() ?: 0f
    context.moment.localTime = ((input["time"]?.toFloat() ?: 12f) * 3_600_000f).toLong()
    context.light.isNight = context.moment.localTime !in 6 * 3_600_000L..21 * 3_600_000L
    val landscape = VillageLandscape(context)
    landscape.locale.region = if (input["region"] == "west") VillageLocale.Region.WEST else VillageLocale.Region.EAST
    Script.trace = ::println
    SpineAnimationState.trace = ::println

    val part = VillageLifePart(landscape, "village")
    part.preload()
    part.attach()
    println("attached")
    if (input["rain"] == "yes") context.weather.setRaining(true)
    fun frames(ms: Long) = repeat((ms / FRAME_MS).toInt()) { stage.ticker.advance(FRAME_MS) }

    frames(1000)
    for (name in list(input["run"])) {
        println("run $name: ${part.runScript(name)}")
        frames(1000)
    }
    for (code in list(input["key"])) part.quickMessage(KeyEvent(0, code.toInt()))
    for (who in list(input["tap"])) {
        val actor = when (who) {
            "horse" -> part.horseActor
            "grandpa" -> part.grandpaActor
            else -> part.grandmaActor
        }
        actor.onTap.dispatch(PointerEvent(actor.worldX, actor.worldY))
        println("tap $who: skin ${actor.spineObject.getSkeleton().skin}")
    }
    input["pause"]?.let { seconds ->
        val tree = part.treeActor.spineObject.getState()
        fun time() = tree.getCurrent(0)?.let { "${it.animationName} at ${it.trackTime} s" }
        println("pause $seconds s: tree ${time()}")
        part.setPaused(true)
        frames(seconds.toLong() * 1000L)
        println("paused: tree ${time()}")
        part.setPaused(false)
        frames(1000)
        println("resumed 1 s: tree ${time()}")
    }
    frames((input["seconds"]?.toLong() ?: 60L) * 1000L)
    part.detach()
    part.dispose()
    println("disposed")

    input["route"]?.let { route(it) }
    input["sway"]?.let { sway(it.toFloat()) }
    input["bus"]?.let { bus(it.toInt()) }
}

private fun list(value: String?): List<String> = value?.split(',')?.filter { it.isNotEmpty() } ?: emptyList()

/** A route on a small map: streets a (at 0) and b (at 50), 100 long, joined by avenue x at 30. Nodes are street:position. */
private fun route(nodes: String) {
    val map = StreetLife(LandscapeContext(Stage()))
    val a = map.addStreet(Street(1, 0f, 100f))
    val b = map.addStreet(Street(2, 50f, 100f))
    val x = map.addAvenue(Avenue(1, 30f))
    map.connect(a, x)
    map.connect(b, x)
    val ends = nodes.split(',').map { spec ->
        val street = when (spec.substringBefore(':')) {
            "a" -> a
            "b" -> b
            else -> x
        }
        val position = spec.substringAfter(':').toFloat()
        RouteNode().also {
            it.street = street
            if (street is Avenue) it.avenuePos = position else it.startPos = position
        }
    }
    val found = StreetRouter(map).findRoute(ends[0], ends[1])
    println("route: " + found.joinToString(" -> ") { "${it.street?.javaClass?.simpleName}${it.street?.id}@${it.position} dir ${it.direction}" })
}

/** A group with a block and two branches, swaying for a few frames in the wind given. */
private fun sway(wind: Float) {
    val context = LandscapeContext(Stage())
    val group = Container()
    val block = Container().also { it.name = "block_mc"; group.addChild(it) }
    val branches = List(2) { i -> DisplayObject().also { it.name = "branch$i"; group.addChild(it) } }
    val sway = SwayingGroup(context, group, 1f)
    context.windSpeed = wind
    sway.update(LandscapeContextDelta(false, false, true))
    repeat(5) {
        sway.animate()
        println("sway: block ${block.rotation} branches ${branches.map { it.rotation }}")
    }
}

/** The school bus with its status, reacting with a sound. */
private fun bus(status: Int) {
    val streetLife = StreetLife(LandscapeContext(Stage()))
    streetLife.symbolLibrary["SchoolBusSymbol"] = {
        val kids = DisplayObjectContainer().also { it.name = "kids" }
        for (i in 1..7) kids.addChild(DisplayObject().also { it.name = "k$i" })
        val cabin = DisplayObjectContainer().also { it.name = "cabin" }
        cabin.addChild(DisplayObject().also { it.name = "body" })
        cabin.addChild(kids)
        DisplayObjectContainer().also { it.addChild(cabin) }
    }
    val symbol = SchoolBusSymbol(streetLife)
    symbol.updateLight()
    symbol.status = status
    symbol.playReaction()
    println("bus: status $status plays ${symbol.reactionSound?.name}")
}

// Stand-in for the maker's core library (rs.core): an event that carries what changed.
package rs.core.event

open class DeltaEvent(val delta: Any?)

package village.symbols

import roads.Street

/** A street closed by a road barrier: routes never turn into it. */
class Barrier(id: Int, position: Float, length: Float) : Street(id, position, length)

package app.character

/** The owners of the house, whom the dog visits while they sit on the bench. */
enum class HouseOwner {
    /**
     * The declaration order fixes each owner's ordinal and the order of entries(); reordering
     * changes both.
     */
    GRANDPA,
    GRANDMA,
}

package hashing

/** The hashes of display object names, under the name the scenes use. */
typealias NameHashUtil = hash.NameHash

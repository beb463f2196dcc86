// Stand-in for the maker's core library (rs.core): log functions that print to standard output.
package rs.core

fun p(message: String) = println(message)

fun log(message: String) = println(message)

fun logInfo(message: String) = println(message)

fun mpLog(message: String) = println(message)

fun severe(message: String) = System.err.println("SEVERE: $message")

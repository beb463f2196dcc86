package yo.nativeland.village

/** Reads the conditions of every scene from the data file shipped beside this class. */
object ScriptConditionsRegistry {
    private const val FILE = "script_conditions.csv"

    /**
     * The conditions by scene name. The file has a header and one line a scene, fields split by
     * ';': name; seasons and cloud ids split by ',' (empty for any clouds); minimum and maximum
     * temperature; minimum and maximum felt temperature; first and last hour; whether an upset
     * mood, fog and rain are allowed (yes/no).
     */
    fun load(): Map<String, ScriptConditions> {
        // The relative name is looked up in this class's package; a missing file fails here with a
        // clear message.
        val stream = checkNotNull(ScriptConditionsRegistry::class.java.getResourceAsStream(FILE)) { "$FILE is missing" }
        // useLines closes the reader once the map is built, and also when a line fails.
        return stream.bufferedReader().useLines { lines ->
            lines.drop(1).filter { it.isNotBlank() }.associate { line ->
                val f = line.split(';').map { it.trim() }
                // A wrong field count throws IllegalArgumentException naming the line; a number
                // that does not parse throws NumberFormatException.
                require(f.size == 12) { "$FILE: expected 12 fields in '$line'" }
                // A later line with the same name replaces the earlier one. Only exactly "yes"
                // allows a flag, so "Yes" reads as no.
                f[0] to ScriptConditions(
                    seasons = f[1].split(',').filter { it.isNotEmpty() },
                    cloudIds = f[2].split(',').filter { it.isNotEmpty() },
                    temperatureRange = ScriptConditions.Range(f[3].toFloat(), f[4].toFloat()),
                    feelsLikeRange = ScriptConditions.Range(f[5].toFloat(), f[6].toFloat()),
                    hours = f[7].toInt()..f[8].toInt(),
                    upsetAllowed = f[9] == "yes",
                    fogAllowed = f[10] == "yes",
                    rainAllowed = f[11] == "yes",
                )
            }
        }
    }
}

/*
 * Cellular generations 2G to 5G, plus unknown and not applicable, as wire strings.
 */
package com.solvilix.lib.networkexperience

enum class CellularGeneration(val wireValue: String) {
    G2("g2"),
    G3("g3"),
    G4("g4"),
    G5("g5"),
    UNKNOWN("unknown"),
    NOT_APPLICABLE("not_applicable")
}

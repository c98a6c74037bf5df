/*
 * Enumerates the two comparison modes, each with an integer argument.
 */
package app.dorsano.models

enum class CompareMode(mode: Int) {
    OLYMPIC_MODE(0),
    SWISS_MODE(1)
}

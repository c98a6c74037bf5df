/*
 * Three outcomes of one comparison: left vote, right vote, skip.
 */
package app.dorsano.models

enum class CompareViewState {
    VOTE_LEFT,
    VOTE_RIGHT,
    SKIP
}

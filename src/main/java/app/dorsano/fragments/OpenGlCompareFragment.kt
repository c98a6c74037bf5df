package app.dorsano.fragments

/**
 * Sender and receiver must use these same string values.
 */
const val VOTE_BROADCAST: String = "vote"
const val COMPARISON: String = "comparison"
const val SHOW_SLIDER_ACTION_BROADCAST = "show slider action"
const val HIDE_SLIDER_BROADCAST = "hide slider"
const val COMPARISON_MODE = "comparison_mode"
const val TRANSITION_TIME: Long = 500

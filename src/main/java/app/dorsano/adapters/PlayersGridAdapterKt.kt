package app.dorsano.adapters

/**
 * Player row view types; the header uses 4, so these must stay distinct from it.
 */
const val WINNER_TYPE = 0
const val OTHER_TYPE = 1

package app.dorsano.fragments

/**
 * Bundle keys for the players list and the winner's rating.
 */
private const val PLAYERS = "players"

private const val WINNER_RATING = "winner_rating"

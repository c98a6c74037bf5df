package app.dorsano.voting.elo

/**
 * A 400-point gap gives the higher-rated side 1 / (1 + 10^-1) ≈ 0.91 expected score.
 */
const val DENOMINATOR = 400

const val WIN_SCORE = 1.0

const val DRAW_SCORE = 0.5

const val LOOSE_SCORE = 0.0

const val DEFAULT_RATING = 1400

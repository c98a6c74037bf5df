package app.dorsano.activities

/**
 * 60.toLong() makes the rest Long; 100 days = 8,640,000,000 ms, beyond Int.
 */
const val MAX_DAYS = 100 * 24 * 60 * 60.toLong() * 1000
const val DAY = 24 * 60 * 60 * 1000
const val HOUR = 60 * 60 * 1000
const val MINUTE = 60 * 1000
const val SECOND = 1000

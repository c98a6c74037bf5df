/*
 * Process-wide mutable highest and lowest ratings, shared by any code that imports them; both are
 * zero until assigned.
 */
package app.dorsano.room

var maxRating: Int = 0
var minRating: Int = 0

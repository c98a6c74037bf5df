package app.dorsano.voting

import app.dorsano.models.ImageItem
import app.dorsano.voting.elo.EloImageCalc
import app.dorsano.voting.tournament.GameStatus
import app.dorsano.voting.tournament.GameStatus.READY
import app.dorsano.voting.tournament.GameStatus.TIE
import app.dorsano.voting.tournament.GameStatus.WINNER1
import app.dorsano.voting.tournament.GameStatus.WINNER2
import app.dorsano.voting.tournament.OlympicTournamentSystem
import app.dorsano.voting.tournament.SwissTournamentSystem
import app.dorsano.voting.tournament.Tour
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Elo updates and the Olympic and Swiss tournament rules. Expected values are worked by hand. */
@RunWith(RobolectricTestRunner::class)
class VotingRulesTest {

    private fun img(id: String, rating: Int = 1400, matches: Int = 0) =
        ImageItem(id, 0L, "/sdcard/DCIM/$id.jpg", false, matches, 0, 0, 1L).also { it.rating = rating }

    private fun images(ids: String) = ids.map { img(it.toString()) }

    private fun Tour.pairs() = mGames.map {
        "${it.player1.imageItem.id.ifEmpty { "bye" }}-${it.player2.imageItem.id.ifEmpty { "bye" }}"
    }

    private fun Tour.play(vararg results: GameStatus) = results.forEachIndexed { i, s -> mGames[i].setStatus(s) }

    private fun elo(r1: Int, m1: Int, r2: Int, m2: Int, status: GameStatus): Pair<Int, Int> {
        val first = img("1", r1, m1)
        val second = img("2", r2, m2)
        EloImageCalc().calcNewRating(first, second, status)
        return first.rating to second.rating
    }

    // --- Elo ---------------------------------------------------------------------------------
    // For 1600 vs 1400: E1 = 1 / (1 + 10^(-200/400)) = 0.7597, E2 = 0.2403.

    @Test
    fun eloWinLossAndTieMoveBothRatings() {
        // Equal ratings: E = 0.5 each, K = 30 -> +-15.
        assertEquals(1415 to 1385, elo(1400, 0, 1400, 0, WINNER1))
        // Upset: 1600 - 30 * 0.7597 = 1577.2, 1400 + 30 * 0.7597 = 1422.8.
        assertEquals(1577 to 1423, elo(1600, 0, 1400, 0, WINNER2))
        // Tie: 1600 + 30 * (0.5 - 0.7597) = 1592.2, 1400 + 30 * (0.5 - 0.2403) = 1407.8.
        assertEquals(1592 to 1408, elo(1600, 0, 1400, 0, TIE))
    }

    @Test
    fun eloKFactorComesFromEachPlayersOwnMatchCount() {
        // First (1600) beats second (1400): first gains K1 * 0.2403, second loses K2 * 0.2403.
        // K 30 -> 7.2, K 15 -> 3.6, K 10 -> 2.4.
        assertEquals(1607 to 1396, elo(1600, 30, 1400, 31, WINNER1))
        assertEquals(1607 to 1396, elo(1600, 0, 1400, 2400, WINNER1))
        assertEquals(1604 to 1398, elo(1600, 2400, 1400, 2401, WINNER1))
        assertEquals(1602 to 1393, elo(1600, 2401, 1400, 30, WINNER1))
    }

    // --- Olympic -----------------------------------------------------------------------------

    @Test
    fun olympicPadsToPowerOfTwoWithByesThatTheRealImageWinsAtOnce() {
        val items = images("ABCDE")
        val olympic = OlympicTournamentSystem(5)
        val first = olympic.startTournament(items)

        assertEquals(listOf("A-bye", "B-bye", "C-bye", "D-E"), first.pairs())
        assertEquals(listOf(WINNER1, WINNER1, WINNER1, READY), first.mGames.map { it.getGameStatus() })
        assertEquals(1.0, first.mGames[0].player1.scope, 0.0)
        assertEquals(1, items[0].totalWins)
        assertEquals(4, olympic.maxGames())
        assertTrue(olympic.hasNextTour())
    }

    @Test
    fun olympicWinnersMeetInOrderUntilTheFinal() {
        val olympic = OlympicTournamentSystem(5)
        val round1 = olympic.startTournament(images("ABCDE"))
        round1.mGames[3].setStatus(WINNER2) // E beats D

        val round2 = olympic.nextTour(round1)
        assertEquals(listOf("A-B", "C-E"), round2.pairs())
        assertTrue(olympic.hasNextTour())
        round2.play(WINNER2, WINNER1) // B, C

        val final = olympic.nextTour(round2)
        assertEquals(listOf("B-C"), final.pairs())
        assertFalse(olympic.hasNextTour())
        final.play(WINNER1)

        assertEquals("B", olympic.getWinner()!!.imageItem.id)
        // Scores B 3, C 2, A 1, E 1, D 0; equal scores keep the latest-round-first order.
        assertEquals(listOf("B", "C", "A", "E", "D"), olympic.getPlayers().map { it.imageItem.id })
        assertTrue(olympic.nextTour(final).mGames.isEmpty())
    }

    @Test
    fun olympicTieSendsOneOfTheTwoForward() {
        val olympic = OlympicTournamentSystem(4)
        val round1 = olympic.startTournament(images("ABCD"))
        round1.play(TIE, WINNER1) // A and B tie, C beats D

        val final = olympic.nextTour(round1)
        assertEquals(1, final.mGames.size)
        assertTrue(final.pairs()[0] in setOf("A-C", "B-C"))
    }

    // --- Swiss -------------------------------------------------------------------------------

    @Test
    fun swissRoundsAreRoundedLog2AndGamesSkipTheBye() {
        assertEquals(3 * 4, SwissTournamentSystem(8).maxGames())   // log2 8 = 3
        assertEquals(3 * 5, SwissTournamentSystem(10).maxGames())  // log2 10 = 3.32 -> 3
        assertEquals(4 * 6, SwissTournamentSystem(12).maxGames())  // log2 12 = 3.58 -> 4
        assertEquals(3 * 4, SwissTournamentSystem(9).maxGames())   // 9 -> 3 rounds of 4 games
    }

    @Test
    fun swissPairsHalvesThenScoreGroupsSortedByScore() {
        val swiss = SwissTournamentSystem(8)
        val round1 = swiss.startTournament(images("ABCDEFGH"))
        assertEquals(listOf("A-E", "B-F", "C-G", "D-H"), round1.pairs())
        round1.play(WINNER1, WINNER2, TIE, TIE)

        // Winners [A, F], losers [E, B], ties [C, G, D, H].
        val round2 = swiss.nextTour(round1)
        assertEquals(listOf("A-F", "E-B", "C-D", "G-H"), round2.pairs())
        assertTrue(swiss.hasNextTour())
        round2.play(WINNER1, WINNER1, TIE, TIE)

        // Winners A (2), E (1); losers F (1), B (0); ties C, D, G, H (1 each); each group low to high.
        val round3 = swiss.nextTour(round2)
        assertEquals(listOf("E-A", "B-F", "C-G", "D-H"), round3.pairs())
        assertFalse(swiss.hasNextTour())
        assertTrue(swiss.nextTour(round3).mGames.isEmpty())
    }

    @Test
    fun swissOddFieldGivesTheLastPlayerThenTheLastLoserABye() {
        val swiss = SwissTournamentSystem(5)
        val round1 = swiss.startTournament(images("ABCDE"))
        assertEquals(listOf("E-bye", "A-C", "B-D"), round1.pairs())
        assertEquals(WINNER1, round1.mGames[0].getGameStatus())
        round1.mGames[1].setStatus(WINNER1) // A beats C
        round1.mGames[2].setStatus(WINNER2) // D beats B

        // Losers are [C, B]: the bye goes to B, the last of them.
        val round2 = swiss.nextTour(round1)
        assertEquals(3, round2.mGames.size)
        assertEquals("B-bye", round2.pairs()[0])
        assertEquals(WINNER1, round2.mGames[0].getGameStatus())
        assertEquals(1, round2.pairs().count { it.contains("B") })
    }

    @Test
    fun swissTiedLeadersAreSplitByTheScoresOfOpponentsTheyBeat() {
        val swiss = SwissTournamentSystem(4)
        val round1 = swiss.startTournament(images("ABCD"))
        round1.play(WINNER1, WINNER1) // A beats C, B beats D
        assertTrue(swiss.hasNextTour())
        val round2 = swiss.nextTour(round1)
        assertEquals(listOf("A-B", "C-D"), round2.pairs())
        round2.play(TIE, WINNER1)
        assertFalse(swiss.hasNextTour())

        // A and B both have 1.5; A beat C (1 point), B beat D (0 points), so A wins.
        assertEquals("A", swiss.getWinner()!!.imageItem.id)
    }

    @Test
    fun swissTiedLeadersWithoutAPositiveSumAreStillSplitBySum() {
        val swiss = SwissTournamentSystem(12)
        var tour = swiss.startTournament(images("ABCDEFGHIJKL"))
        tour.play(WINNER1, WINNER1, TIE, TIE, WINNER1, WINNER2)
        tour = swiss.nextTour(tour)
        tour.play(WINNER1, WINNER1, WINNER1, WINNER2, WINNER1, WINNER2)
        tour = swiss.nextTour(tour)
        tour.play(TIE, TIE, WINNER1, WINNER2, WINNER2, WINNER2)
        tour = swiss.nextTour(tour)
        assertEquals(listOf("I-L", "E-C", "K-D", "H-B", "G-J", "F-A"), tour.pairs())
        tour.play(WINNER1, WINNER1, WINNER2, WINNER2, TIE, WINNER1)
        assertFalse(swiss.hasNextTour())

        // B and E lead with 3. B beat H (0) twice and L (2) and lost to C (2.5): -0.5. E beat K (0),
        // H (0) and C (2.5) and lost to A (2.5): 0. E has the higher sum.
        assertEquals("E", swiss.getWinner()!!.imageItem.id)
    }
}

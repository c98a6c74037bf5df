/*
 * Checks the gallery rules through their entry points. CategoryUtil maps a rating between a
 * minimum and a maximum to a category from 1 to 5, and the whole part of that category picks an
 * emoji. ScoreConverter turns tournament points into stars. Each sort test loads ImageItems into a
 * fresh FolderViewModel, sets a sort code, calls useSort and flattens galleryItems into labels, so
 * an expected list shows headers and images in display order. Codes 1/2 group by local day, 3/4 by
 * rating and 5/6 by emoji, the first of each pair highest or newest first and unrated images last
 * in both.
 */
package app.dorsano.view_models

import android.os.Parcel
import app.dorsano.idleUntil
import app.dorsano.models.DateHeaderItem
import app.dorsano.models.EmojiHeaderItem
import app.dorsano.models.GalleryItem
import app.dorsano.models.ImageItem
import app.dorsano.models.RateHeaderItem
import app.dorsano.room.maxRating
import app.dorsano.room.minRating
import app.dorsano.schedulers.DefaultSchedulersProvider
import app.dorsano.utils.CategoryUtil
import app.dorsano.utils.ScoreConverter
import io.reactivex.Completable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.util.Calendar

/** Rating categories, their emoji, tournament stars, and the gallery's date/rate/emoji sections. */
@RunWith(RobolectricTestRunner::class)
class GalleryRulesTest {

    /**
     * The rating is assigned after construction, and the default matches of 0 is what the rate and
     * emoji tests expect to mark an image as not rated.
     */
    private fun img(id: String, rating: Int = 1400, matches: Int = 0, date: Long = 0L) =
        ImageItem(id, date, "/sdcard/DCIM/$id.jpg", false, matches, 0, 0, 1L).also { it.rating = rating }

    /**
     * Reads back the code point that an EmojiHeaderItem derives from floatCategory, so the test
     * sees the header's own choice.
     */
    private fun emoji(category: Float) = EmojiHeaderItem().apply { floatCategory = category }.emojiCategory

    /**
     * clear() zeroes minutes, seconds and milliseconds, so two calls with the same arguments give
     * the same instant in the default time zone. The month is zero-based, as in Calendar.MARCH.
     */
    private fun localTime(year: Int, month: Int, day: Int, hour: Int): Long =
        Calendar.getInstance().apply { clear(); set(year, month, day, hour, 0) }.timeInMillis

    /** Runs the sort on the main thread (the Robolectric test thread) and names each item. */
    private fun sections(sort: Int, vararg items: ImageItem): List<String> {
        val viewModel = FolderViewModel()
        // Each call starts from a new view model, so one sort never sees the output of another.
        viewModel.imageItems = arrayListOf(*items)
        // 1/2 date, 3/4 rate and 5/6 emoji, as the expected lists below show.
        viewModel.sort = sort
        viewModel.useSort()
        // If useSort leaves galleryItems without a value, !! throws here and the test fails.
        return viewModel.galleryItems.value!!.map { it.label() }
    }

    /**
     * Emoji headers print as uppercase hex, so 0x1F929 becomes "emoji 1F929". Any other
     * GalleryItem type fails the test through error().
     */
    private fun GalleryItem.label(): String = when (this) {
        is ImageItem -> id
        is DateHeaderItem -> "date $date"
        is RateHeaderItem -> if (isNotRated) "rate: not rated" else "rate $rate"
        is EmojiHeaderItem -> if (isNotRated) "emoji: not rated" else "emoji %X".format(emojiCategory)
        else -> error("unexpected $this")
    }

    @Test
    fun categoryRunsFromOneAtMinToFiveAtMaxAndPicksItsEmoji() {
        // The expected values fit 1 + 4 * (rating - 1000) / 1000: 1500 gives 1 + 2 = 3, and 1900
        // gives 1 + 3.6 = 4.6.
        val category = CategoryUtil(1000f, 2000f)
        assertEquals(1f, category.ratingToCategory(1000f), 1e-4f)
        assertEquals(3f, category.ratingToCategory(1500f), 1e-4f)
        assertEquals(4.6f, category.ratingToCategory(1900f), 1e-4f)
        assertEquals(5f, category.ratingToCategory(2000f), 1e-4f)

        // The whole part picks the emoji; anything outside 1..5 is "not rated" (U+1F634).
        assertEquals(
            listOf(0x1F631, 0x1F622, 0x1F642, 0x1F60E, 0x1F60E, 0x1F929, 0x1F634, 0x1F634),
            listOf(1f, 2.9f, 3f, 4f, 4.99f, 5f, 0.9f, 6f).map { emoji(it) }
        )
    }

    @Test
    fun starsScaleTheScoreAgainstTheWinnersScore() {
        // Winner 3 points: 1 -> 1 + 4/3 = 2.33 -> 2; 2 -> 3.67 -> 4.
        val stars = ScoreConverter(3f)
        // The expected values follow 1 + 4 * score / 3, rounded: 0 gives 1, 1.5 gives exactly 3,
        // and 3 gives 5.
        assertEquals(listOf(1f, 2f, 3f, 4f, 5f), listOf(0f, 1f, 1.5f, 2f, 3f).map { stars.scoreToStars(it) })
        // A winner without points gives everybody the top mark.
        assertEquals(5f, ScoreConverter(0f).scoreToStars(0f))
    }

    @Test
    fun dateSortsOpenAHeaderForEachLocalDay() {
        val morning = img("morning", date = localTime(2023, Calendar.MARCH, 5, 10))
        val evening = img("evening", date = localTime(2023, Calendar.MARCH, 5, 18))
        val dayBefore = img("dayBefore", date = localTime(2023, Calendar.MARCH, 4, 12))
        val yearBefore = img("yearBefore", date = localTime(2022, Calendar.MARCH, 5, 10)) // same day of year

        // Code 1 puts newest first. Each day's header carries the creationDate of that day's first
        // image, so evening (18:00) leads March 5 ahead of morning. Because yearBefore gets its
        // own header, the grouping uses the year as well as the day.
        assertEquals(
            listOf("date ${evening.creationDate}", "evening", "morning",
                "date ${dayBefore.creationDate}", "dayBefore",
                "date ${yearBefore.creationDate}", "yearBefore"),
            sections(1, dayBefore, morning, yearBefore, evening)
        )
        // Code 2 reverses the order, so the March 5 header now carries morning's date.
        assertEquals(
            listOf("date ${yearBefore.creationDate}", "yearBefore",
                "date ${dayBefore.creationDate}", "dayBefore",
                "date ${morning.creationDate}", "morning", "evening"),
            sections(2, dayBefore, morning, yearBefore, evening)
        )
    }

    @Test
    fun rateSortsGroupByRatingWithUnratedImagesLast() {
        // new1 and new2 keep the default 1400 but have no matches, while played1400 has the same
        // rating and 3 matches. This shows that a rating is only shown once an image has matches.
        val items = arrayOf(
            img("new1"), img("low", 1300, 1), img("top1", 1500, 2),
            img("played1400", 1400, 3), img("new2"), img("top2", 1500, 1)
        )
        // top1 and top2 share 1500 and stay in input order in both directions. The "not rated"
        // group comes last under code 3 and also under code 4.
        assertEquals(
            listOf("rate 1500", "top1", "top2", "rate 1400", "played1400", "rate 1300", "low",
                "rate: not rated", "new1", "new2"),
            sections(3, *items)
        )
        assertEquals(
            listOf("rate 1300", "low", "rate 1400", "played1400", "rate 1500", "top1", "top2",
                "rate: not rated", "new1", "new2"),
            sections(4, *items)
        )
        // An unrated image reports the "not rated" emoji, not the one its 1400 rating would map
        // to.
        assertEquals(0x1F634, items[0].emojiUnicode)
    }

    @Test
    fun emojiSortsGroupByCategoryOfTheSessionRange() {
        // minRating and maxRating are top-level properties. The values set here stay in place for
        // anything that runs later in the same process.
        minRating = 1000
        maxRating = 2000
        // Categories: 2000 -> 5, 1900 -> 4.6, 1760 -> 4.04, 1500 -> 3, 1000 -> 1.
        val items = arrayOf(
            img("c3", 1500, 2), img("unrated"), img("c5", 2000, 4), img("c1", 1000, 4),
            img("c4a", 1900, 3), img("c4b", 1760, 3)
        )
        // c4a (4.6) and c4b (4.04) share 1F60E. Within that group the higher rating comes first
        // under code 5 and last under code 6. unrated stays at the end under both codes.
        assertEquals(
            listOf("emoji 1F929", "c5", "emoji 1F60E", "c4a", "c4b", "emoji 1F642", "c3",
                "emoji 1F631", "c1", "emoji: not rated", "unrated"),
            sections(5, *items)
        )
        assertEquals(
            listOf("emoji 1F631", "c1", "emoji 1F642", "c3", "emoji 1F60E", "c4b", "c4a",
                "emoji 1F929", "c5", "emoji: not rated", "unrated"),
            sections(6, *items)
        )
        // These are in input order. unrated has rating 1400, which maps to 2.6, but it still gets
        // 1F634 because it has no matches.
        assertEquals(
            listOf(0x1F642, 0x1F634, 0x1F929, 0x1F631, 0x1F60E, 0x1F60E),
            items.map { it.emojiUnicode }
        )
    }

    @Test
    fun failedBackgroundWriteIsReportedAsAnError() {
        val viewModel = FolderViewModel()
        // The condition expects errorMessage to hold the exception's message text, "disk full".
        viewModel.completeOnBackground(Completable.error(IOException("disk full")), DefaultSchedulersProvider())
        idleUntil("error") { viewModel.errorMessage.value == "disk full" }
    }

    @Test
    fun imageKeepsItsRatingThroughAParcel() {
        // Photos opened from the results travel in a broadcast, which the system parcels.
        val item = ImageItem("7", 5L, "/sdcard/DCIM/a.jpg", true, 2, 1, 0, 9L).apply { rating = 1432 }
        val parcel = Parcel.obtain()
        item.writeToParcel(parcel, 0)
        // Rewinds the parcel to its start. Without this, createFromParcel would read from the end
        // of the data just written.
        parcel.setDataPosition(0)
        val back = ImageItem.CREATOR.createFromParcel(parcel)
        assertEquals(item, back)
        // rating is assigned outside the constructor, so it is checked on its own as well as
        // through equals.
        assertEquals(1432, back.rating)
    }
}

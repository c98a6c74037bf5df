package app.dorsano.activities

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import app.dorsano.R
import app.dorsano.utils.AnalyticUtil
import app.dorsano.view_models.PriceViewModel

/**
 * 60.toLong() makes the rest Long; 100 days = 8,640,000,000 ms, beyond Int.
 */
const val MAX_DAYS = 100 * 24 * 60 * 60.toLong() * 1000
const val DAY = 24 * 60 * 60 * 1000
const val HOUR = 60 * 60 * 1000
const val MINUTE = 60 * 1000
const val SECOND = 1000

/**
 * The go-premium screen: the price of the no-ads item, the current discount and the time left
 * until the offer ends. The buy button starts the purchase flow.
 */
class SpecialPriceActivity : BillingActivity(), BillingActivity.BillingListener {

    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_special_price)
        billingListener = this
        AnalyticUtil(this).openedSpecialPriceActivity()

        premiumDetails.observe(this, Observer { skuDetails ->
            findViewById<TextView>(R.id.priceText).text = skuDetails.price
        })
        val priceViewModel = ViewModelProvider(this).get(PriceViewModel::class.java)
        priceViewModel.discountPrice.observe(this, Observer { percent ->
            findViewById<TextView>(R.id.discountText).text =
                getString(R.string.special_price_discount, percent.toInt())
        })
        priceViewModel.endDate.observe(this, Observer { endDate ->
            startTimer(endDate.timeInMillis - System.currentTimeMillis())
        })
        findViewById<View>(R.id.buyButton).setOnClickListener { buy() }
    }

    /**
     * Counts down to the offer's end, at most MAX_DAYS ahead; a past end shows zero.
     */
    private fun startTimer(millisLeft: Long) {
        timer?.cancel()
        val timeLeftText = findViewById<TextView>(R.id.timeLeftText)
        timer = object : CountDownTimer(millisLeft.coerceIn(0, MAX_DAYS), SECOND.toLong()) {
            override fun onTick(millisUntilFinished: Long) {
                timeLeftText.text = getString(
                    R.string.special_price_time_left,
                    millisUntilFinished / DAY,
                    millisUntilFinished % DAY / HOUR,
                    millisUntilFinished % HOUR / MINUTE,
                    millisUntilFinished % MINUTE / SECOND
                )
            }

            override fun onFinish() = onTick(0)
        }.start()
    }

    override fun onBought(isBought: Boolean) {
        // Premium is stored by BillingActivity; the offer is no longer needed.
        if (isBought) finish()
    }

    override fun billingBegin() {}

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }
}

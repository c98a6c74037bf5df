/*
 * Blends each ARGB channel between a primary and a secondary colour read from integer resources.
 * iToPrimaryColor runs from the secondary colour at 0 percent to the primary at 100.
 * iToSecondaryColor runs the other way. Both compute each of the four channels through valCounter.
 */
package app.dorsano.utils

import android.content.Context
import android.graphics.Color

import app.dorsano.R

private const val ONE_HUNDRED_PERCENT = 100.0f

class ColorUtil(context: Context) {

    /**
     * All eight channel values are read once, at construction; Color.argb expects each to lie in
     * 0..255.
     */
    private var primaryTrans: Int = context.resources.getInteger(R.integer.primaryTrans)
    private var primaryR: Int = context.resources.getInteger(R.integer.primaryR)
    private var primaryG: Int = context.resources.getInteger(R.integer.primaryG)
    private var primaryB: Int = context.resources.getInteger(R.integer.primaryB)

    private var secondaryTrans: Int = context.resources.getInteger(R.integer.secondaryTrans)
    private var secondaryR: Int = context.resources.getInteger(R.integer.secondaryR)
    private var secondaryG: Int = context.resources.getInteger(R.integer.secondaryG)
    private var secondaryB: Int = context.resources.getInteger(R.integer.secondaryB)

    fun iToPrimaryColor(percent: Int): Int {
        return Color.argb(
            valCounter(secondaryTrans, primaryTrans, percent),
            valCounter(secondaryR, primaryR, percent),
            valCounter(secondaryG, primaryG, percent),
            valCounter(secondaryB, primaryB, percent)
        )
    }

    fun iToSecondaryColor(percent: Int): Int {
        return Color.argb(
            valCounter(primaryTrans, secondaryTrans, percent),
            valCounter(primaryR, secondaryR, percent),
            valCounter(primaryG, secondaryG, percent),
            valCounter(primaryB, secondaryB, percent)
        )
    }

    // Moves fromValue towards toValue by the given percent
    private fun valCounter(fromValue: Int, toValue: Int, percent: Int): Int {
        // Example: from 200 to 100 at 30 percent gives 200 - (100 / 100 * 30) = 170. toInt
        // truncates toward zero, and a percent outside 0..100 goes past either end.
        return fromValue - ((fromValue - toValue) / ONE_HUNDRED_PERCENT * percent).toInt()
    }
}

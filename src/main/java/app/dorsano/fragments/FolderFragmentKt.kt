package app.dorsano.fragments

/**
 * Broadcast action strings, which senders and receivers must match exactly.
 */
const val CLICK_COMPARE_BROADCAST = "click_compare"

const val PUSH_COMPARE_BROADCAST = "push_compare"

const val PUSH_BEGIN_BROADCAST = "push_begin"

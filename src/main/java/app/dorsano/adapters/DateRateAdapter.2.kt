package app.dorsano.adapters

const val DATE_ITEM_TYPE  = 0
const val IMAGE_ITEM_TYPE = 1
const val RATE_ITEM_TYPE = 2
const val EMOJI_ITEM_TYPE = 3
const val HEADER_TYPE = 4
/**
 * FOOTER_TYPE and IMAGE_TYPE reuse 1 and 0, so each is unique only within one adapter's types.
 */
const val FOOTER_TYPE=1
const val IMAGE_TYPE=0

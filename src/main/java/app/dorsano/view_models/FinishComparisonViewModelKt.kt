@file:JvmName("FinishComparisonViewModelKt")

package app.dorsano.view_models

/**
 * Plain int state codes, and each state needs a distinct value.
 */
const val SELECTED_STATE = 4

const val REPLAY_STATE = 5

@file:JvmName("CompareViewModelKt")

package app.dorsano.view_models

/**
 * start() sets up only while progress equals this; later calls are ignored.
 */
const val NOT_INITIALIZED = 0

package app.dorsano.fragments

/**
 * Same key string that CompareSystemDialogFragment writes and reads as a literal.
 */
private const val IMAGES_COUNT = "images_count"

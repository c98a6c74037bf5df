package app.dorsano.fragments

/**
 * Same key that FullDialogFragment uses as a literal for the image url.
 */
private const val URL_KEY = "param1"

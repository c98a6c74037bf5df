package app.dorsano.fragments

/**
 * Action of the in-app broadcast that opens the image screen.
 */
const val OPEN_IMAGE_BROADCAST = "open_image"
